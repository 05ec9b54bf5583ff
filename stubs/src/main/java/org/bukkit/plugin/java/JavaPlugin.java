// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    // Host side: called by the stand-in server right after the main class is instantiated.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.loader = loader;
        configFile = new File(dataFolder, "config.yml");
        logger = new Logger(description.getName(), null) {};
        logger.setParent(Logger.getLogger(""));
    }

    // Public here (protected in Bukkit) so that the host can call it: runs onEnable/onDisable on a change.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /**
     * Unlike Bukkit, this stub gives null as soon as the plain label is missing or belongs to
     * another plug-in. Bukkit retries with the plug-in's own name as a prefix (name:label).
     */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return c != null && c.getPlugin() == this ? c : null;
    }

    public InputStream getResource(String filename) {
        try {
            URL url = loader instanceof URLClassLoader u ? u.findResource(filename) : loader.getResource(filename);
            if (url == null) return null;
            var con = url.openConnection();
            con.setUseCaches(false);
            return con.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        FileConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration d = new YamlConfiguration();
                d.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String k : d.getKeys(false)) c.addDefault(k, d.get(k));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml", e);
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
}
