/*
 * Decides on a timer, for each online player, whether terrain below a depth should be masked, and
 * asks the client to reload nearby chunks when that decision flips or the player moves. A
 * repeating async timer fans out to one entity-scheduled task per player, deduplicated through
 * scheduledPlayerTicks. tickPlayer compares the new decision with the stored ClientProbe state,
 * fires a TerrainVisibilityEvent on a change, resyncs chunks in rings, follows movement while
 * revealed and drains a per-tick budget of pending chunk refreshes. refreshPlayer and the
 * staggered bulk refresh force the same resync outside the timer; Integer.MIN_VALUE in ClientProbe
 * marks an unknown chunk position or anchor.
 */
package px86.phantom.pulse;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import px86.phantom.Phantom;
import px86.phantom.access.TerrainVisibilityEvent;
import px86.phantom.conf.Options;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;

public final class TerrainPulse {

    /**
     * Period of the bulk refresh timer; each run releases at most one queued player, so N players
     * take about 2N ticks.
     */
    private static final long BULK_REFRESH_INTERVAL_TICKS = 2L;

    private final Phantom plugin;
    private final PresenceHub tracker;
    private final Queue<UUID> bulkRefreshQueue = new ConcurrentLinkedQueue<>();
    /**
     * Ids whose entity task is queued but not finished; a failed add means the player is skipped
     * this pulse so slow tasks never stack up.
     */
    private final Set<UUID> scheduledPlayerTicks = ConcurrentHashMap.newKeySet();

    private Sched.Cancellable pulseTask;
    /**
     * Volatile because timer threads read it; finishBulkRefreshJob compares it by identity to
     * ignore jobs that are no longer current.
     */
    private volatile Sched.Cancellable bulkRefreshJob;

    /**
     * Runs once when the current bulk refresh ends; cancelling a job drops it without running it.
     */
    private volatile Runnable bulkRefreshCompleteCallback;

    public TerrainPulse(Phantom plugin, PresenceHub tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    public void start() {
        // Stopping first lets start be called again without leaving two timers running.
        stop();
        Options options = plugin.options();
        if (options == null) {
            return;
        }
        // Initial delay and period are both visibilityIntervalTicks.
        pulseTask = Sched.runTaskTimerAsync(plugin, this::tick, options.visibilityIntervalTicks(), options.visibilityIntervalTicks());
    }

    public void stop() {
        if (pulseTask != null) {
            pulseTask.cancel();
            pulseTask = null;
        }
        cancelBulkRefreshJob();
        // In-flight tasks still remove their own id in their finally block, so clearing here does
        // not leak entries.
        scheduledPlayerTicks.clear();
    }

    /**
     * Runs on an async thread and only enumerates players; all per-player work is handed to that
     * player's entity scheduler.
     */
    private void tick() {
        Options options = plugin.options();
        if (options == null || !plugin.isArmed() || !options.enabled()) {
            return;
        }
        for (Map.Entry<UUID, Player> entry : tracker.onlinePlayers()) {
            schedulePlayerTick(entry.getKey(), entry.getValue());
        }
    }

    private void schedulePlayerTick(UUID playerId, Player player) {
        if (player == null || !scheduledPlayerTicks.add(playerId)) {
            return;
        }
        Sched.runEntityTask(plugin, player, () -> {
            try {
                tickPlayer(playerId, player);
            } finally {
                scheduledPlayerTicks.remove(playerId);
            }
        });
    }

    private void tickPlayer(UUID playerId, Player player) {
        Options options = plugin.options();
        ClientProbe state = tracker.state(playerId);
        // When the pulse cannot act, the decision is reset to unknown and the anchor cleared, so
        // on the first tick after conditions return the decision is only recorded, with no event
        // or resync.
        if (options == null || !plugin.isArmed() || !options.enabled() || !canRefreshChunks(player, options)
                || !RealmFilter.allows(player.getWorld().getName(), options.protectedWorlds(), options.excludedWorlds())) {
            state.maskingActive = false;
            state.maskStateKnown = false;
            clearRevealRefreshAnchor(state);
            return;
        }

        if (plugin.getChunkWireFilter() != null) {
            plugin.getChunkWireFilter().revealNearbyDungeons(player);
        }

        boolean shouldMask = sessionNeedsMask(playerId, state, options);
        // Only a change from a known earlier decision fires the event and resync.
        if (state.maskStateKnown && state.maskingActive != shouldMask) {
            plugin.getServer().getPluginManager().callEvent(new TerrainVisibilityEvent(player, shouldMask));
            // Reveal hidden entities before resyncing when masking is switched off.
            if (!shouldMask && plugin.getChunkWireFilter() != null) {
                plugin.getChunkWireFilter().revealAllHiddenEntities(player);
            }
            resyncAround(player, state, options);
        }

        if (!shouldMask) {
            // While revealed, if the player's chunk differs from the last anchor, the newly
            // entered band is refreshed: anchor (0,0), now (1,0), radius 2 refreshes x=3 for z
            // -2..2, five chunks.
            if (hasRevealRefreshAnchor(state) && shouldFollowRevealRefresh(state)) {
                openFreshChunks(player, state, options, state.lastResyncChunkX, state.lastResyncChunkZ);
            }
            markRevealRefreshAnchor(state);
        } else {
            // Masking keeps no anchor, so the first revealed tick afterwards is not treated as
            // movement.
            clearRevealRefreshAnchor(state);
        }

        repairGhostFloor(player, state, options, shouldMask);
        flushPendingOpens(player, state, options);

        // Recorded last so the next tick compares against this tick's decision.
        state.maskingActive = shouldMask;
        state.maskStateKnown = true;
    }

    /**
     * True means the refresh was queued, not that it ran; unlike the pulse it runs even when the
     * plugin is not armed.
     */
    public boolean refreshPlayer(Player player) {
        Options options = plugin.options();
        if (player == null || options == null || !plugin.isEnabled()) {
            return false;
        }
        Sched.runEntityTask(plugin, player, () -> refreshPlayerNow(player));
        return true;
    }

    public int refreshAllPlayersStaggered() {
        return refreshAllPlayersStaggered(null);
    }

    /**
     * Any running bulk job is cancelled with its queue and callback, and that old callback never
     * runs; returns the number of queued ids, running the new callback at once when there are
     * none.
     */
    public int refreshAllPlayersStaggered(Runnable onComplete) {
        Options options = plugin.options();
        if (options == null || !plugin.isEnabled()) {
            return 0;
        }
        cancelBulkRefreshJob();
        bulkRefreshCompleteCallback = onComplete;
        for (Map.Entry<UUID, Player> entry : tracker.onlinePlayers()) {
            bulkRefreshQueue.offer(entry.getKey());
        }
        int queued = bulkRefreshQueue.size();
        if (queued == 0) {
            runCompletionCallback();
            return 0;
        }
        // Lets the timer lambda reach its own handle; if a run sees it still null,
        // finishBulkRefreshJob ignores it and a later run on the empty queue finishes the job.
        final AtomicReference<Sched.Cancellable> jobRef = new AtomicReference<>();
        Runnable tick = () -> {
            UUID id = bulkRefreshQueue.poll();
            if (id == null) {
                finishBulkRefreshJob(jobRef.get());
                return;
            }
            Player player = tracker.onlinePlayer(id);
            if (player != null) {
                refreshPlayer(player);
            }
            // Finishing as soon as the last id is taken avoids one more empty timer run before the
            // callback.
            if (bulkRefreshQueue.isEmpty()) {
                finishBulkRefreshJob(jobRef.get());
            }
        };
        Sched.Cancellable job = Sched.runTaskTimerAsync(plugin, tick, 0L, BULK_REFRESH_INTERVAL_TICKS);
        jobRef.set(job);
        bulkRefreshJob = job;
        return queued;
    }

    /**
     * Forces a resync from a fresh snapshot regardless of the stored decision.
     */
    private void refreshPlayerNow(Player player) {
        Options options = plugin.options();
        if (options == null || !canRefreshChunks(player, options)) {
            return;
        }
        ClientProbe state = tracker.state(player);
        syncSessionSnapshot(player, state, options);
        boolean shouldMask = plugin.isArmed() && options.enabled()
                && sessionNeedsMask(player.getUniqueId(), state, options);
        if (!shouldMask && plugin.getChunkWireFilter() != null) {
            plugin.getChunkWireFilter().revealAllHiddenEntities(player);
        }
        resyncAround(player, state, options);
        // Marking the decision unknown makes the next pulse tick record it without firing an event
        // or resyncing again.
        state.maskStateKnown = false;
    }

    private void syncSessionSnapshot(Player player, ClientProbe state, Options options) {
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        state.previousWorld = state.lastWorld;
        state.previousChunkX = state.lastChunkX;
        state.previousChunkZ = state.lastChunkZ;
        state.previousBlockY = state.lastBlockY;
        state.lastWorld = world.getName();
        // The shift floor-divides by 16, so block -1 maps to chunk -1, not 0.
        state.lastChunkX = location.getBlockX() >> 4;
        state.lastChunkZ = location.getBlockZ() >> 4;
        state.lastBlockY = location.getBlockY();
        // Integer.MAX_VALUE in these fields means no per-player depth, and callers fall back to
        // the options values.
        state.appliedMaskY = plugin.getApi().maskDepthFor(player);
        state.appliedClearY = plugin.getApi().clearDepthFor(player);
        state.bypass = options.bypassAllowed() && player.hasPermission("phantom.bypass");
    }

    private boolean sessionNeedsMask(UUID playerId, ClientProbe state, Options options) {
        if (!plugin.isArmed() || !options.enabled()) {
            return false;
        }
        if (!RealmFilter.allows(state.lastWorld, options.protectedWorlds(), options.excludedWorlds())) {
            return false;
        }
        if (options.skipBedrock() && Phantom.isBedrockPlayerUuid(playerId)) {
            return false;
        }
        if (options.bypassAllowed() && state.bypass) {
            return false;
        }
        // Example: appliedClearY MAX_VALUE with options clearY 0 tests the depth against 0.
        int clearY = state.appliedClearY != Integer.MAX_VALUE ? state.appliedClearY : options.clearY();
        return PresenceHub.hideByDepth(state, clearY);
    }

    private void resyncAround(Player player, ClientProbe state, Options options) {
        if (!canRefreshChunks(player, options)) {
            return;
        }
        int centerX = state.lastChunkX;
        int centerZ = state.lastChunkZ;
        // Falls back to the live position when no chunk has been recorded.
        if (centerX == Integer.MIN_VALUE || centerZ == Integer.MIN_VALUE) {
            Location location = player.getLocation();
            centerX = location.getBlockX() >> 4;
            centerZ = location.getBlockZ() >> 4;
        }

        // Every chunk the client has open is queued again so flushPendingOpens re-sends it in
        // budgeted batches.
        state.pendingOpenChunks.clear();
        state.pendingOpenChunks.addAll(state.openChunks);

        // The center goes first with priority and counts as the first refreshed chunk.
        ChunkPush.refreshPriority(plugin, player, centerX, centerZ);

        int radius = refreshRadius(player, options);
        int refreshed = 1;
        int cap = options.continuousResyncCap();
        // Walks square rings outward; ring r holds 8r chunks, so radius 2 covers 8 + 16 plus the
        // center, 25 in all.
        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Skips interior cells already sent by earlier rings; each ring still loops
                    // over (2r+1)^2 cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // The cap counts the center, so cap 10 sends the center, all 8 of ring 1 and
                    // one of ring 2; this early return leaves the anchor unchanged, and a cap of 0
                    // or less means no limit.
                    if (cap > 0 && refreshed >= cap) {
                        return;
                    }
                    ChunkPush.refresh(plugin, player, centerX + dx, centerZ + dz);
                    refreshed++;
                }
            }
        }
        markRevealRefreshAnchor(state);
    }

    /**
     * revealCenterX and revealCenterZ are the previous anchor; the current chunk is the center of
     * the new area.
     */
    private void openFreshChunks(Player player, ClientProbe state, Options options, int revealCenterX, int revealCenterZ) {
        if (!canRefreshChunks(player, options)) {
            return;
        }
        int resumeCenterX = state.lastChunkX;
        int resumeCenterZ = state.lastChunkZ;
        if (resumeCenterX == Integer.MIN_VALUE || resumeCenterZ == Integer.MIN_VALUE) {
            return;
        }

        int radius = refreshRadius(player, options);
        int minX = revealCenterX - radius;
        int maxX = revealCenterX + radius;
        int minZ = revealCenterZ - radius;
        int maxZ = revealCenterZ + radius;

        // Refresh chunks within the current radius that lie outside the area around the previous anchor.
        for (int chunkX = resumeCenterX - radius; chunkX <= resumeCenterX + radius; chunkX++) {
            for (int chunkZ = resumeCenterZ - radius; chunkZ <= resumeCenterZ + radius; chunkZ++) {
                if (chunkX < minX || chunkX > maxX || chunkZ < minZ || chunkZ > maxZ) {
                    long key = PresenceHub.chunkKey(chunkX, chunkZ);
                    // Open chunks in the band are also queued so flushPendingOpens sends them
                    // again.
                    if (state.openChunks.contains(key)) {
                        state.pendingOpenChunks.add(key);
                    }
                    ChunkPush.refresh(plugin, player, chunkX, chunkZ);
                }
            }
        }
    }

    private void repairGhostFloor(Player player, ClientProbe state, Options options, boolean shouldMask) {
        if (!shouldMask || !options.fillEnabled()) {
            return;
        }
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        // Same MAX_VALUE fallback as for clearY.
        int maskY = state.appliedMaskY != Integer.MAX_VALUE ? state.appliedMaskY : options.maskY();
        int feetY = location.getBlockY();
        // Continues only when the block under the feet is at or below maskY: maskY 0 passes at
        // feetY 1 and stops at feetY 2.
        if (feetY - 1 > maskY) {
            return;
        }
        int cx = location.getBlockX();
        int cz = location.getBlockZ();
        // Only repair floor at the player's feet when the server already has a hole.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                Block floor = world.getBlockAt(cx + ox, feetY - 1, cz + oz);
                if (floor.getType().isAir()) {
                    // Resends real air for each of the 3x3 blocks under the player, replacing what
                    // the client was shown there.
                    player.sendBlockChange(new Location(world, cx + ox, feetY - 1, cz + oz), Material.AIR.createBlockData());
                }
            }
        }
    }

    private void flushPendingOpens(Player player, ClientProbe state, Options options) {
        int centerX = state.lastChunkX;
        int centerZ = state.lastChunkZ;
        if (centerX == Integer.MIN_VALUE || centerZ == Integer.MIN_VALUE) {
            return;
        }
        // Drops keys the client no longer has open.
        state.pendingOpenChunks.removeIf(key -> !state.openChunks.contains(key));

        // Clamped to 1..256: a setting of 0 gives 1, 1000 gives 256.
        int budget = Math.max(1, Math.min(256, options.continuousResyncPerTick()));
        long centerKey = PresenceHub.chunkKey(centerX, centerZ);
        // The player's own chunk goes first with priority; with a budget of 1 nothing else is sent
        // this tick.
        if (state.pendingOpenChunks.contains(centerKey)) {
            ChunkPush.refreshPriority(plugin, player, centerX, centerZ);
            budget--;
        }
        if (budget <= 0) {
            return;
        }
        // Sent entries stay in the set; only closed chunks are removed, by the removeIf above.
        for (long key : state.pendingOpenChunks) {
            if (key == centerKey) {
                continue;
            }
            // Chunk keys pack X in the high 32 bits and Z in the low 32 bits.
            ChunkPush.refresh(plugin, player, (int) (key >> 32), (int) key);
            budget--;
            if (budget <= 0) {
                break;
            }
        }
    }

    private int refreshRadius(Player player, Options options) {
        return PresenceHub.revealRadiusChunks(player, options);
    }

    private boolean canRefreshChunks(Player player, Options options) {
        if (player == null || !player.isOnline() || options == null || !plugin.isEnabled()) {
            return false;
        }
        // A player without a world cannot receive chunk refreshes.
        return player.getWorld() != null;
    }

    private boolean shouldFollowRevealRefresh(ClientProbe state) {
        // True once the player's chunk differs from the anchor on either axis.
        return state.lastChunkX != state.lastResyncChunkX || state.lastChunkZ != state.lastResyncChunkZ;
    }

    private boolean hasRevealRefreshAnchor(ClientProbe state) {
        // Integer.MIN_VALUE on either axis means no anchor.
        return state.lastResyncChunkX != Integer.MIN_VALUE && state.lastResyncChunkZ != Integer.MIN_VALUE;
    }

    private void markRevealRefreshAnchor(ClientProbe state) {
        state.lastResyncChunkX = state.lastChunkX;
        state.lastResyncChunkZ = state.lastChunkZ;
    }

    private void clearRevealRefreshAnchor(ClientProbe state) {
        state.lastResyncChunkX = Integer.MIN_VALUE;
        state.lastResyncChunkZ = Integer.MIN_VALUE;
    }

    private void cancelBulkRefreshJob() {
        // Clearing the field before cancelling makes a run already in progress fail the identity
        // check in finishBulkRefreshJob, so it neither clears the new queue nor runs a callback.
        Sched.Cancellable job = bulkRefreshJob;
        bulkRefreshJob = null;
        bulkRefreshQueue.clear();
        bulkRefreshCompleteCallback = null;
        if (job != null) {
            job.cancel();
        }
    }

    private void finishBulkRefreshJob(Sched.Cancellable job) {
        // Only the current job may finish, so its callback runs once even if both finish checks
        // fire.
        if (job == null || bulkRefreshJob != job) {
            return;
        }
        bulkRefreshJob = null;
        bulkRefreshQueue.clear();
        job.cancel();
        runCompletionCallback();
    }

    private void runCompletionCallback() {
        // Taking and nulling the callback first keeps it to one run; it is handed to Sched.runTask
        // rather than run on the async timer thread.
        Runnable callback = bulkRefreshCompleteCallback;
        bulkRefreshCompleteCallback = null;
        if (callback != null) {
            Sched.runTask(plugin, callback);
        }
    }
}
