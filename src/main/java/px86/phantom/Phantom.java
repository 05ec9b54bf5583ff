/*
 * Main Bukkit plugin class that builds and owns the terrain-masking components and answers
 * per-player masking queries through TerrainAccess. onLoad and onEnable make sure PacketEvents is
 * present, and onEnable then loads and validates the config before scheduling startPlugin.
 * startPlugin creates the worker pool, PresenceHub, ChunkWireFilter, TerrainPulse, admin menu and
 * command handler, in that order. onDisable stops them and nulls every reference. The volatile
 * settings snapshot is shared state: reloads and the world sync replace it whole, and it is null
 * outside the enabled lifetime.
 */
package px86.phantom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

import px86.phantom.access.TerrainAccess;
import px86.phantom.admin.AdminCommands;
import px86.phantom.admin.AdminMenu;
import org.bstats.bukkit.Metrics;
import px86.phantom.conf.Options;
import px86.phantom.conf.OptionsIO;
import px86.phantom.conf.RulesCheck;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.PeBootstrap;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.pulse.TerrainPulse;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;
import px86.phantom.wire.ChunkWireFilter;

public final class Phantom extends JavaPlugin implements TerrainAccess {

    /**
     * Null before the first successful load and after disable, and every query method falls back
     * to a default or "not masked" when it is null.
     */
    private volatile Options settings;
    /**
     * Master switch. isClientMasked returns false whenever this is false, regardless of config.
     */
    private volatile boolean armed = false;
    private PresenceHub presence;
    private ChunkWireFilter wireFilter;
    private TerrainPulse pulse;
    private AdminMenu menu;
    private ExecutorService pool;
    /**
     * Optional external resolvers for per-player depths. A null resolver, or a null result from
     * one, falls back to the configured base value.
     */
    private Function<Player, Integer> clearDepthHook;
    private Function<Player, Integer> maskDepthHook;

    @Override
    public void onLoad() {
        // Failure here is only logged. onEnable checks availability again and disables the plugin
        // if PacketEvents is still missing.
        if (!PeBootstrap.ensure(this)) {
            getLogger().severe("Phantom requires PacketEvents 2.11.2. Autodownload failed; place the jar in plugins/ and restart.");
        }
    }

    @Override
    public void onEnable() {
        // Set before the checks below. If they fail, disablePlugin leads to onDisable, which
        // resets it to false.
        this.armed = true;

        // A second download attempt, for the case where onLoad failed but the jar became available
        // later.
        if (!PeBootstrap.isAvailable() && !PeBootstrap.ensure(this)) {
            getLogger().severe("Phantom cannot enable without PacketEvents 2.11.2");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        saveDefaultConfig();
        // On first enable settings is still null, so an invalid file leaves nothing to run with
        // and the plugin disables itself.
        if (!reloadConfigModel()) {
            getLogger().severe("Phantom cannot start with an invalid configuration");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        new Metrics(this, 28305);
        // The components are built in a scheduled task rather than inline. Until that task runs,
        // every component getter returns null and isClientMasked returns false.
        Sched.runTask(this, this::startPlugin);
    }

    private void startPlugin() {
        // The world sync may rewrite worlds.enabled and replace settings, so it runs before any
        // component is built.
        syncWorldLists();

        // An existing live pool is reused. A new one has workerThreads daemon threads named
        // Phantom-Worker-1, Phantom-Worker-2 and so on, so they never keep the JVM alive.
        if (pool == null || pool.isShutdown()) {
            ThreadFactory tf = Thread.ofPlatform().daemon(true).name("Phantom-Worker-", 1).factory();
            pool = Executors.newFixedThreadPool(settings.workerThreads(), tf);
        }

        // PresenceHub must exist first because both the wire filter and the pulse take it in their
        // constructors.
        presence = new PresenceHub(this);
        getServer().getPluginManager().registerEvents(presence, this);

        wireFilter = new ChunkWireFilter(this, presence);
        wireFilter.register();

        pulse = new TerrainPulse(this, presence);
        pulse.start();

        menu = new AdminMenu(this);
        getServer().getPluginManager().registerEvents(menu, this);

        AdminCommands controller = new AdminCommands(this, menu);
        // getCommand returns null when plugin.yml does not declare the command, and this check
        // avoids a NullPointerException in that case.
        if (getCommand("phantom") != null) {
            getCommand("phantom").setExecutor(controller);
            getCommand("phantom").setTabCompleter(controller);
        }

    }

    @Override
    public void onDisable() {
        // Cleared first so masking queries made during teardown report false.
        this.armed = false;

        // The packet filter is unregistered before the pulse and presence are stopped, so no new
        // packets are processed against state that is being torn down.
        if (wireFilter != null) {
            wireFilter.unregister();
            wireFilter = null;
        }
        if (pulse != null) {
            pulse.stop();
            pulse = null;
        }
        if (presence != null) {
            presence.stop();
            presence = null;
        }
        ChunkPush.shutdown(this);
        // Removes the PresenceHub and AdminMenu listeners registered in startPlugin.
        HandlerList.unregisterAll(this);
        menu = null;

        // Waits up to 3 seconds for queued tasks, then interrupts them. If this thread is
        // interrupted, its flag is restored and the pool is forced down.
        if (pool != null) {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(3, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                pool.shutdownNow();
            }
            pool = null;
        }
        clearDepthHook = null;
        maskDepthHook = null;
        settings = null;
    }

    public Options options() { return settings; }

    public boolean isArmed() { return armed; }
    public void setArmed(boolean armed) { this.armed = armed; }

    public ExecutorService getWorkerPool() { return pool; }

    public ChunkWireFilter getChunkWireFilter() { return wireFilter; }

    public TerrainPulse getTerrainPulse() { return pulse; }

    public PresenceHub getPresenceHub() { return presence; }

    public TerrainAccess getApi() { return this; }

    @Override
    public boolean isClientMasked(Player player) {
        if (presence == null || player == null) return false;
        ClientProbe s = presence.state(player);
        if (s == null) return false;

        Options cfg = options();
        if (cfg == null || !isArmed() || !cfg.enabled()) return false;

        if (isExcludedPlayer(player, cfg)) return false;
        if (cfg.bypassAllowed() && s.bypass) return false;

        if (!RealmFilter.allows(s.lastWorld, cfg.protectedWorlds(),
            cfg.excludedWorlds())) {
            return false;
        }

        // Integer.MAX_VALUE is the "no per-player value applied" marker. For example, with
        // appliedClearY at MAX_VALUE and clearY at 0, depth 0 is passed to hideByDepth.
        int effectiveClear = s.appliedClearY != Integer.MAX_VALUE
            ? s.appliedClearY : cfg.clearY();
        return PresenceHub.hideByDepth(s, effectiveClear);
    }

    @Override
    public int baseClearDepth() {
        Options cfg = options();
        // Returns 0 when no settings are loaded.
        return cfg != null ? cfg.clearY() : 0;
    }

    @Override
    public int clearDepthFor(Player player) {
        if (clearDepthHook != null) {
            Integer custom = clearDepthHook.apply(player);
            if (custom != null) return custom;
        }
        return baseClearDepth();
    }

    @Override
    public void hookClearDepth(Function<Player, Integer> resolver) {
        this.clearDepthHook = resolver;
    }

    @Override
    public void clearClearDepthHook() {
        this.clearDepthHook = null;
    }

    @Override
    public int baseMaskDepth() {
        Options cfg = options();
        // Returns 255 when no settings are loaded.
        return cfg != null ? cfg.maskY() : 255;
    }

    @Override
    public int maskDepthFor(Player player) {
        if (maskDepthHook != null) {
            Integer custom = maskDepthHook.apply(player);
            if (custom != null) return custom;
        }
        return baseMaskDepth();
    }

    @Override
    public void hookMaskDepth(Function<Player, Integer> resolver) {
        this.maskDepthHook = resolver;
    }

    @Override
    public void clearMaskDepthHook() {
        this.maskDepthHook = null;
    }

    /**
     * Re-reads the file from disk. On a validation failure the previous snapshot stays in place,
     * which is null during onEnable, and the method returns false.
     */
    public boolean reloadConfigModel() {
        reloadConfig();
        if (OptionsIO.usesLegacySchema(getConfig())) {
            getLogger().info("Detected original Phantom config keys; applying compatibility aliases.");
        }
        Options nextSettings = OptionsIO.load(getConfig());
        if (!RulesCheck.validate(nextSettings, getLogger()).isValid()) {
            getLogger().severe("Failed to reload settings due to validation errors. Keeping previous settings.");
            return false;
        }

        settings = nextSettings;
        // Cached fill data was built from the old snapshot, so it is dropped. Start is called
        // again on an existing pulse, so it runs with the new settings.
        if (wireFilter != null) {
            wireFilter.clearFillCache();
        }
        if (pulse != null) {
            pulse.start();
        }
        getLogger().info("Options reloaded successfully");
        return true;
    }

    public int refreshOnlinePlayers() {
        // Returns 0 before startPlugin has run or after disable. Otherwise it returns whatever
        // count the pulse reports.
        if (pulse == null) return 0;

        return pulse.refreshAllPlayersStaggered();
    }

    public int refreshOnlinePlayers(Runnable onComplete) {
        if (pulse == null) return 0;

        return pulse.refreshAllPlayersStaggered(onComplete);
    }

    public boolean isExcludedPlayer(Player player, Options cfg) {
        if (player == null || cfg == null) return false;
        // Players are excluded only when skipBedrock is on and the UUID passes the prefix check
        // below.
        if (!cfg.skipBedrock()) return false;

        return isBedrockPlayerUuid(player.getUniqueId());
    }

    // Bedrock player UUIDs begin with a run of zeros.
    public static boolean isBedrockPlayerUuid(UUID uuid) {
        if (uuid == null) return false;
        // Tests the first six hex digits of the textual form. For example,
        // "00000000-0000-0000-0009-..." matches, while a random UUID starting "3f2a..." does not.
        return uuid.toString().startsWith("000000");
    }

    /**
     * Removes from the enabled list any world that is also on the disabled list and currently
     * loaded. Exceptions are logged and swallowed so startup continues.
     */
    public void syncWorldLists() {
        Options config = options();
        if (config == null) {
            getLogger().warning("Options not loaded, skipping world scan");
            return;
        }

        Set<String> disabledWorlds = config.excludedWorlds();
        Set<String> enabledWorlds = config.protectedWorlds();

        if (disabledWorlds == null || disabledWorlds.isEmpty()) {
            getLogger().info("No worlds in disabled list, skipping world scan");
            return;
        }

        getLogger().info("Starting world scan for disabled-world filtering...");

        try {
            WorldAudit audit = scanLoadedWorlds(disabledWorlds);

            if (audit.liveExcluded.isEmpty()) {
                getLogger().info("No disabled worlds are currently loaded (scanned " + audit.scannedCount + " worlds)");
                return;
            }

            getLogger().info("Found " + audit.liveExcluded.size() + " disabled world(s): " +
                String.join(", ", audit.liveExcluded));

            boolean configUpdated = persistProtectedWorlds(enabledWorlds, audit.liveExcluded);
            if (configUpdated) {
                getLogger().info("World scan completed successfully");
            } else {
                getLogger().info("No changes needed to enabled-worlds configuration");
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during world scan", e);
        }
    }

    /**
     * Names are lower-cased with Locale.ROOT and trimmed. For example, a loaded "World_Nether"
     * matches a disabled entry " world_nether". scannedCount counts distinct normalized names, so
     * worlds that differ only by case count once.
     */
    private WorldAudit scanLoadedWorlds(Set<String> disabledWorlds) {
        Set<String> allWorldNames = new HashSet<>();
        Set<String> disabledLive = new HashSet<>();

        for (World world : Bukkit.getWorlds()) {
            if (world == null || world.getName() == null) continue;

            String normalizedName = world.getName().toLowerCase(Locale.ROOT).trim();
            allWorldNames.add(normalizedName);

            for (String disabled : disabledWorlds) {
                if (disabled != null && disabled.toLowerCase(Locale.ROOT).trim().equals(normalizedName)) {
                    disabledLive.add(normalizedName);
                    break;
                }
            }
        }

        return new WorldAudit(allWorldNames.size(), disabledLive);
    }

    /**
     * Entries keep their original spelling, and null or blank entries are dropped. With enabled
     * {"World","lobby"} and live disabled {"world"}, "World" is removed, worlds.enabled becomes
     * ["lobby"], the file is saved and settings are reloaded from it. Nothing is written unless at
     * least one entry matched.
     */
    private boolean persistProtectedWorlds(Set<String> protectedWorlds, Set<String> disabledLive) {
        Set<String> filteredWorlds = new HashSet<>();
        boolean configUpdated = false;

        for (String protectedWorld : protectedWorlds) {
            if (protectedWorld == null || protectedWorld.trim().isEmpty()) continue;

            String normalizedProtected = protectedWorld.toLowerCase(Locale.ROOT).trim();
            if (disabledLive.contains(normalizedProtected)) {
                getLogger().warning("Removing disabled world '" + protectedWorld + "' from enabled worlds");
                configUpdated = true;
            } else {
                filteredWorlds.add(protectedWorld);
            }
        }

        if (configUpdated) {
            try {
                // filteredWorlds is a HashSet, so the written list order is not preserved.
                getConfig().set("worlds.enabled", new ArrayList<>(filteredWorlds));
                saveConfig();
                this.settings = OptionsIO.load(getConfig());
                getLogger().info("Enabled worlds updated: " + (filteredWorlds.isEmpty() ? "none" : String.join(", ", filteredWorlds)));
                return true;
            } catch (Exception e) {
                getLogger().severe("Failed to save updated world list: " + e.getMessage());
                return false;
            }
        }

        return false;
    }

    /**
     * Result of scanLoadedWorlds: the number of distinct loaded world names and the normalized
     * names that are also disabled.
     */
    private static class WorldAudit {
        final int scannedCount;
        final Set<String> liveExcluded;

        WorldAudit(int scannedCount, Set<String> liveExcluded) {
            this.scannedCount = scannedCount;
            this.liveExcluded = liveExcluded;
        }
    }
}
