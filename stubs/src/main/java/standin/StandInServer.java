// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import com.github.retrooper.packetevents.*;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.*;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

// The stand-in Paper server: flat worlds, plug-ins, players with client views; driven by console lines.
public final class StandInServer implements Server {
    static final Logger LOG = Logger.getLogger("");
    private static volatile StandInServer current;
    private static final String USAGE = "as <player> <command> [args]|tab <command> [args]|join <player> <x> <y> <z> [world]"
        + "|move <player> <x> <y> <z> [world]|quit <player>|perm <player> <node> [true|false]|block <world> <x> <y> <z> <MATERIAL>"
        + "|fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <MATERIAL>|spawn <world> <x> <y> <z>|see <player> <x> <y> <z>"
        + "|entities <player>|click <player> <slot>|tick [n]";
    final Path folder;
    final StandInPluginManager plugins = new StandInPluginManager(this);
    final StandInScheduler scheduler = new StandInScheduler();
    final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    final Map<String, StandInPlayer> players = new ConcurrentSkipListMap<>();
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> perms = new ConcurrentHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger(), playerIds = new AtomicInteger(1_000_000);
    private final Object lock = new Object();
    private StringBuilder capture;
    private boolean stopped;
    private String[] a;
    private String use;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) { out(plain(message)); }
    };

    public StandInServer(Path folder) { this.folder = folder; }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Path.of("").toAbsolutePath());
        s.start(args.length == 0 ? List.of("world") : List.of(args), List.of());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !s.stopped && (line = in.readLine()) != null; ) s.console(line);
        s.stop();
        System.exit(0);
    }

    // extraPlugins: jars or class folders holding plugin.yml, loaded after the jars in plugins/.
    public void start(List<String> worldNames, List<File> extraPlugins) {
        current = this;
        Bukkit.setServer(this);
        for (Handler h : LOG.getHandlers()) if (!(h instanceof Out)) LOG.removeHandler(h);
        if (LOG.getHandlers().length == 0) LOG.addHandler(new Out());
        HandlerList.unregisterAll();
        for (String w : worldNames) worlds.put(lower(w), new StandInWorld(this, w));
        PlayerManager pm = (player, wrapper) -> { if (player instanceof StandInPlayer p) send(p, wrapper); };
        PacketEvents.setAPI(new PacketEventsAPI<Object>() {
            @Override public PlayerManager getPlayerManager() { return pm; }
        });
        JavaPlugin pe = new JavaPlugin() {};
        plugins.add(pe, folder.resolve("plugins/packetevents").toFile(), getClass().getClassLoader(), new PluginDescriptionFile("packetevents", "2.11.2"));
        plugins.enablePlugin(pe);
        List<File> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(folder.resolve("plugins"))) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(p -> files.add(p.toFile()));
        } catch (IOException e) {
            // no plugins folder
        }
        files.addAll(extraPlugins);
        for (File f : files) {
            try {
                plugins.loadPlugin(f);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load '" + f + "' in folder '" + folder.resolve("plugins") + "'", e);
            }
        }
        for (Plugin p : plugins.getPlugins()) {
            if (p == pe) continue;
            p.getLogger().info("Loading " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                p.onLoad();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error initializing plugin '" + p.getName() + "'", t);
            }
        }
        for (Plugin p : plugins.getPlugins()) plugins.enablePlugin(p);
        scheduler.tick();
    }

    // Disables the plug-ins in reverse load order (onDisable, tasks cancelled, listeners unregistered).
    public void stop() {
        if (stopped) return;
        stopped = true;
        Plugin[] ps = plugins.getPlugins();
        for (int i = ps.length - 1; i >= 0; i--) plugins.disablePlugin(ps[i]);
    }

    // Runs one console line; returns all text printed meanwhile (also echoed to System.out).
    public String console(String line) {
        StringBuilder sb = new StringBuilder();
        synchronized (lock) { capture = sb; }
        try {
            run(line);
        } catch (Usage u) {
            out(u.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error running '" + line + "'", t);
        } finally {
            synchronized (lock) { capture = null; }
        }
        return sb.toString();
    }

    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message, null, false, false); }
    }

    private String s(int i) {
        if (i >= a.length) throw new Usage("Usage: " + use);
        return a[i];
    }

    private double d(int i) {
        try {
            return Double.parseDouble(s(i));
        } catch (NumberFormatException e) {
            throw new Usage("Usage: " + use);
        }
    }

    private int n(int i) { return (int) Math.floor(d(i)); }

    private <T> T get(Map<String, T> m, int i, String what) {
        T t = m.get(lower(s(i)));
        if (t == null) throw new Usage("Unknown " + what + ": " + a[i]);
        return t;
    }

    private StandInPlayer player(int i) { return get(players, i, "player"); }

    private StandInWorld world(int i) { return get(worlds, i, "world"); }

    private Location at(World w) { return new Location(a.length > 5 ? world(5) : w, d(2), d(3), d(4)); }

    private Material block(int i) {
        Material m = Material.matchMaterial(s(i));
        if (m == null || !m.isBlock()) throw new Usage("Unknown block: " + a[i]);
        return m;
    }

    private void run(String line) {
        a = line.trim().split("\\s+");
        String c = lower(a[0]);
        use = Arrays.stream(USAGE.split("\\|")).filter(u -> u.startsWith(c + " ")).findFirst().orElse(c);
        switch (c) {
            case "" -> { }
            case "stop" -> stop();
            case "tick" -> { for (int i = a.length > 1 ? n(1) : 1; i > 0; i--) scheduler.tick(); }
            case "as" -> { StandInPlayer p = player(1); s(2); dispatch(p, Arrays.copyOfRange(a, 2, a.length)); }
            case "tab" -> tab(line);
            case "perm" -> { if (a.length < 4 || Boolean.parseBoolean(a[3])) perms(s(1)).add(s(2)); else perms(a[1]).remove(a[2]); }
            case "join" -> {
                String name = s(1);
                Location to = at(worlds.values().iterator().next());
                if (players.containsKey(lower(name))) throw new Usage(name + " is already online");
                StandInPlayer p = new StandInPlayer(this, name, playerIds.incrementAndGet(), to);
                players.put(lower(name), p);
                // Only PlayerJoinEvent is fired; the login events a real server raises before it
                // are not.
                plugins.callEvent(new PlayerJoinEvent(p));
                sendView(p);
            }
            case "move" -> { StandInPlayer p = player(1); move(p, at(p.getWorld())); }
            case "quit" -> {
                StandInPlayer p = player(1);
                plugins.callEvent(new PlayerQuitEvent(p));
                players.remove(lower(p.name));
                p.online = false;
            }
            case "block" -> world(1).set(n(2), n(3), n(4), block(5));
            case "fill" -> {
                StandInWorld w = world(1);
                Material m = block(8);
                int x1 = n(2), y1 = n(3), z1 = n(4), x2 = n(5), y2 = n(6), z2 = n(7);
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.max(Math.min(y1, y2), StandInWorld.MIN); y <= Math.min(Math.max(y1, y2), StandInWorld.MAX - 1); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) w.set(x, y, z, m);
            }
            case "spawn" -> {
                StandInWorld w = world(1);
                Location l = new Location(w, d(2), d(3), d(4));
                int id = entityIds.incrementAndGet();
                StandInEntity e = new StandInEntity(id, UUID.nameUUIDFromBytes(("Entity:" + id).getBytes()), l);
                w.entities.add(e);
                for (StandInPlayer p : players.values()) if (p.getWorld() == w) p.spawn(e);
                out("spawned " + id);
            }
            case "see" -> {
                StandInPlayer p = player(1);
                int x = n(2), y = n(3), z = n(4);
                BaseChunk s = p.section(x, y, z);
                out(s == null ? "none" : WrappedBlockState.getByGlobalId(s.getBlockId(x & 15, y & 15, z & 15)).getType().getName());
            }
            case "entities" -> out(new TreeSet<>(player(1).entities).toString());
            case "click" -> {
                StandInPlayer p = player(1);
                int slot = n(2);
                if (p.open == null) throw new Usage(p.name + " has no inventory open");
                InventoryClickEvent e = new InventoryClickEvent(p, p.open, slot);
                plugins.callEvent(e);
                out("[" + p.name + "] clicked " + slot + (e.isCancelled() ? " (cancelled)" : ""));
                if (p.open != null) print(p, p.open);
            }
            default -> dispatch(console, a);
        }
    }

    /**
     * The label is looked up directly, and no PlayerCommandPreprocessEvent or ServerCommandEvent
     * is fired first, as Bukkit does for commands typed by a player or the console.
     */
    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0], msg = null;
        PluginCommand c = commands.get(lower(label));
        if (c == null) msg = "Unknown command: " + label;
        else if (!c.getPlugin().isEnabled()) msg = "Cannot execute command '" + label + "' in plugin " + c.getPlugin().getName() + " - plugin is disabled.";
        else if (c.getPermission() != null && Arrays.stream(c.getPermission().split(";")).noneMatch(sender::hasPermission))
            msg = "I'm sorry, but you do not have permission to perform this command.";
        else try {
            if (c.getExecutor() == null || !c.getExecutor().onCommand(sender, c, label, Arrays.copyOfRange(words, 1, words.length))) msg = c.getUsage().replace("<command>", label);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + c.getPlugin().getName(), t);
        }
        if (msg != null && !msg.isEmpty()) sender.sendMessage(Component.text(msg));
    }

    // tab <command> [args]: a trailing space (or no argument) completes an empty last argument.
    private void tab(String line) {
        String[] w = line.stripLeading().split(" +", -1);
        String label = s(1);
        PluginCommand c = commands.get(lower(label));
        if (c == null) throw new Usage("Unknown command: " + label);
        TabCompleter t = c.getTabCompleter();
        List<String> r = t == null ? null : t.onTabComplete(console, c, label, w.length > 2 ? Arrays.copyOfRange(w, 2, w.length) : new String[] {""});
        // With no completer, or one that returns null, this prints an empty list. Bukkit then
        // offers the names of online players matching the last argument.
        out(String.valueOf(r == null ? List.of() : r));
    }

    // Same world: move event; chunks leaving the view unloaded, entering sent. Other world: teleport and
    // changed-world events, all old chunks unloaded, entity ids cleared, the new view sent.
    private void move(StandInPlayer p, Location to) {
        Location from = p.loc;
        int ox = from.getBlockX() >> 4, oz = from.getBlockZ() >> 4, nx = to.getBlockX() >> 4, nz = to.getBlockZ() >> 4, r = StandInPlayer.VIEW;
        boolean same = from.getWorld() == to.getWorld();
        PlayerMoveEvent e = same ? new PlayerMoveEvent(p, from, to) : new PlayerTeleportEvent(p, from, to);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        // Takes the original target even if a listener changed the event's destination, which
        // Bukkit would honour.
        p.loc = to;
        if (!same) plugins.callEvent(new PlayerChangedWorldEvent(p, from.getWorld()));
        for (int x = ox - r; x <= ox + r; x++)
            for (int z = oz - r; z <= oz + r; z++)
                if (!same || Math.abs(x - nx) > r || Math.abs(z - nz) > r) send(p, new WrapperPlayServerUnloadChunk(x, z));
        if (!same) {
            p.entities.clear();
            sendView(p);
        } else for (int x = nx - r; x <= nx + r; x++)
            for (int z = nz - r; z <= nz + r; z++)
                if (Math.abs(x - ox) > r || Math.abs(z - oz) > r) send(p, new WrapperPlayServerChunkData(((StandInWorld) to.getWorld()).column(x, z)));
    }

    // The chunks within the view radius of the player's chunk, then the world's entities not hidden from it.
    private void sendView(StandInPlayer p) {
        StandInWorld w = (StandInWorld) p.getWorld();
        int cx = p.loc.getBlockX() >> 4, cz = p.loc.getBlockZ() >> 4, r = StandInPlayer.VIEW;
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++) send(p, new WrapperPlayServerChunkData(w.column(x, z)));
        for (Entity e : w.entities) if (!p.hidden(e)) p.spawn(e);
    }

    // Through the PacketEvents listeners on the calling thread; what is not cancelled reaches the client view.
    void send(StandInPlayer p, PacketWrapper<?> w) {
        PacketSendEvent e = new PacketSendEvent(new User(p.uuid), p, w);
        PacketEvents.getAPI().getEventManager().callEvent(e);
        if (!e.isCancelled()) p.deliver(e.getLastUsedWrapper());
    }

    Set<String> perms(String player) { return perms.computeIfAbsent(lower(player), k -> ConcurrentHashMap.newKeySet()); }

    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    void print(StandInPlayer p, Inventory inv) {
        out("[" + p.name + "] inventory \"" + (inv instanceof Inv s ? s.title : "") + "\"");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && !it.getType().isAir()) out("  " + i + ": " + it.getType() + " \"" + plain(it.getItemMeta().displayName()) + "\"");
        }
    }

    void out(String text) {
        synchronized (lock) {
            System.out.println(text);
            if (capture != null) capture.append(text).append('\n');
        }
    }

    // Log records print as "[LEVEL] [logger name] message" (+ stack trace) through the current server's output.
    private static final class Out extends Handler {
        @Override
        public void publish(LogRecord r) {
            if (!isLoggable(r)) return;
            String n = r.getLoggerName(), t = "[" + r.getLevel().getName() + "] " + (n == null || n.isEmpty() ? "" : "[" + n + "] ") + new SimpleFormatter().formatMessage(r);
            if (r.getThrown() != null) {
                StringWriter w = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(w));
                t += "\n" + w.toString().stripTrailing();
            }
            if (current != null) current.out(t); else System.out.println(t);
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    @Override public StandInPluginManager getPluginManager() { return plugins; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(lower(name)); }
    /**
     * A snapshot copy, where Paper returns a live unmodifiable view that changes as players join
     * and quit.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public String getVersion() { return "stand-in (MC: 1.21.1)"; }
    @Override public String getName() { return "StandIn"; }
    /**
     * Fixed to false, matching the offline-mode UUIDs that StandInPlayer builds from names.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }
    @Override public Player getPlayer(UUID id) { return players.values().stream().filter(p -> p.uuid.equals(id)).findFirst().orElse(null); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inv(owner, size, plain(title)); }

    static final class Inv implements Inventory {
        final InventoryHolder holder;
        final ItemStack[] items;
        final String title;

        Inv(InventoryHolder holder, int size, String title) {
            if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
            this.holder = holder; items = new ItemStack[size]; this.title = title;
        }
        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int index) { return items[index]; }
        @Override public void setItem(int index, ItemStack item) { items[index] = item; }
        @Override public InventoryHolder getHolder() { return holder; }
    }
}
