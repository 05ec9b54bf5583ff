// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import static standin.StandInServer.lower;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(lower(name)); }
    @Override public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public void callEvent(Event event) { event.getHandlers().call(event); }

    synchronized void add(JavaPlugin p, File dataFolder, ClassLoader loader, PluginDescriptionFile d) {
        p.init(server, d, dataFolder, loader);
        plugins.put(lower(d.getName()), p);
    }

    // A jar or a class folder holding plugin.yml (name, version, main, commands with permission, usage, aliases).
    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        URLClassLoader loader;
        Map<?, ?> y;
        try {
            loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
            URL u = loader.findResource("plugin.yml");
            if (u == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
            try (InputStream in = u.openStream()) { y = new Yaml().load(in) instanceof Map<?, ?> m ? m : Map.of(); }
        } catch (IOException | RuntimeException e) {
            throw new InvalidDescriptionException(e);
        }
        // Only name, version, main and commands are read. Depend, softdepend and loadbefore are
        // ignored, so plug-ins load in the order they are given, whereas Bukkit orders them by
        // those entries.
        if (!(y.get("name") instanceof String name) || !(y.get("main") instanceof String main)) throw new InvalidDescriptionException("name or main is not defined in " + file);
        if (getPlugin(name) != null) throw new InvalidPluginException("Ambiguous plugin name '" + name + "'");
        JavaPlugin p;
        try {
            p = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            throw new InvalidPluginException(e);
        }
        add(p, server.folder.resolve("plugins").resolve(name).toFile(), loader, new PluginDescriptionFile(name, String.valueOf(y.get("version"))));
        if (y.get("commands") instanceof Map<?, ?> cmds) cmds.forEach((k, v) -> {
            Map<?, ?> m = v instanceof Map<?, ?> x ? x : Map.of();
            PluginCommand c = new PluginCommand(String.valueOf(k), p);
            c.setPermission(m.get("permission") instanceof String s ? s : null);
            if (m.get("usage") instanceof String s) c.setUsage(s);
            Object a = m.get("aliases");
            for (Object label : a instanceof List<?> l ? l : a == null ? List.of() : List.of(a)) server.commands.putIfAbsent(lower(String.valueOf(label)), c);
            server.commands.put(lower(String.valueOf(k)), c);
            server.commands.put(lower(name + ":" + k), c);
        });
        return p;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            StandInServer.LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            StandInServer.LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException with this
        // message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        HandlerList.register(listener, plugin);
    }
}
