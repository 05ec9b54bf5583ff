/*
 * Keeps a ClientProbe for each online player, keyed by UUID, alongside a map of the Player
 * objects. Construction and joins create the probe and take a first snapshot; moves, teleports and
 * world changes update it; a quit drops both entries and clears that player's state in ChunkPush
 * and in the chunk wire filter. Each snapshot first shifts the last world, chunk and block Y into
 * the previous fields, then writes the new ones and refreshes the mask depth, the clear depth and
 * the bypass flag. The static helpers pack chunk keys, test a probe against the clear depth and
 * bound the reveal radius.
 */
package px86.phantom.track;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.ChunkPush;
import px86.phantom.wire.ChunkWireFilter;

/** Keeps a {@link ClientProbe} per online player, its snapshot current as the player moves. */
public final class PresenceHub implements Listener {

    private final Phantom plugin;
    /**
     * ConcurrentHashMaps let callers iterate onlinePlayers() while join and quit events add or
     * remove entries, without a ConcurrentModificationException.
     */
    private final Map<UUID, ClientProbe> probes = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    public PresenceHub(Phantom plugin) {
        this.plugin = plugin;
        // Players who are already online when the hub is built fire no join event, so they are
        // tracked here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            track(player);
        }
    }

    public ClientProbe state(Player player) {
        return player == null ? null : state(player.getUniqueId());
    }

    public ClientProbe state(UUID playerId) {
        return playerId == null ? null : probes.get(playerId);
    }

    public Set<Map.Entry<UUID, Player>> onlinePlayers() {
        // Returns the map's live entry-set view rather than a copy, so it reflects later joins and
        // quits.
        return players.entrySet();
    }

    public Player onlinePlayer(UUID playerId) {
        return players.get(playerId);
    }

    public void stop() {
        // Once the maps are cleared, state() gives null, so snapshots do nothing until a player is
        // tracked again.
        probes.clear();
        players.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        track(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        moved(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        moved(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // The event carries no destination location, so the player's current location is used.
        snapshot(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        probes.remove(playerId);
        players.remove(playerId);
        ChunkPush.clear(playerId);
        ChunkWireFilter filter = plugin.getChunkWireFilter();
        // The filter can be null, so forgetting the player there is skipped in that case.
        if (filter != null) {
            filter.forget(playerId);
        }
    }

    private void track(Player player) {
        players.put(player.getUniqueId(), player);
        // putIfAbsent keeps an existing probe when the same player is tracked twice, for example
        // by both the constructor and a join. The snapshot still runs either way.
        probes.putIfAbsent(player.getUniqueId(), new ClientProbe());
        snapshot(player, player.getLocation());
    }

    private void moved(Player player, Location from, Location to) {
        Options options = plugin.options();
        // A null destination or not-yet-loaded options ends the update with nothing changed.
        if (to == null || options == null) {
            return;
        }
        // Optimized movement: only a change of block (or world) is worth a new snapshot.
        if (options.movementOptimized() && from != null && from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            // Worlds are compared by reference, so a world change always gets a snapshot even when
            // the block coordinates match.
            return;
        }
        snapshot(player, to);
    }

    private void snapshot(Player player, Location location) {
        ClientProbe probe = state(player);
        Options options = plugin.options();
        // Players without a probe, a missing options model or a location with no world leave the
        // probe as it was.
        if (probe == null || options == null || location.getWorld() == null) {
            return;
        }
        // The last values must be copied into the previous fields before they are overwritten. For
        // example, a move from chunk (3,5) to (4,5) leaves previous=(3,5) and last=(4,5).
        probe.previousWorld = probe.lastWorld;
        probe.previousChunkX = probe.lastChunkX;
        probe.previousChunkZ = probe.lastChunkZ;
        probe.previousBlockY = probe.lastBlockY;
        probe.lastWorld = location.getWorld().getName();
        // The arithmetic shift floors toward negative infinity. Block X 17 gives chunk 1, and
        // block X -1 gives chunk -1 rather than 0.
        probe.lastChunkX = location.getBlockX() >> 4;
        probe.lastChunkZ = location.getBlockZ() >> 4;
        probe.lastBlockY = location.getBlockY();
        // Both depths are asked for again on every snapshot, so a per-player change takes effect
        // on the player's next block move.
        probe.appliedMaskY = plugin.getApi().maskDepthFor(player);
        probe.appliedClearY = plugin.getApi().clearDepthFor(player);
        // Bypass needs both the option and the permission, and it is re-evaluated on each
        // snapshot, so a revoked permission takes effect on the next move.
        probe.bypass = options.bypassAllowed() && player.hasPermission("phantom.bypass");
    }

    /** True while the player's block Y is at or above {@code clearY}. */
    public static boolean hideByDepth(ClientProbe probe, int clearY) {
        // An unset lastBlockY (Integer.MIN_VALUE) never hides. With clearY 40, a Y of 64 or 40
        // gives true and a Y of 39 gives false.
        return probe != null && probe.lastBlockY != Integer.MIN_VALUE && probe.lastBlockY >= clearY;
    }

    /** Packs X in the high 32 bits and Z in the low 32 bits. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // Masking Z stops its sign extension from overwriting X's bits. For example, (1, -1) gives
        // 0x00000001FFFFFFFF; without the mask the result would be -1.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** {@code reveal.max-chunk-radius}, lowered to the client's view distance plus the extra radius. */
    public static int revealRadiusChunks(Player player, Options options) {
        // For example, with a maximum of 12 and an extra radius of 2, a view distance of 10 gives
        // 12 and a view distance of 8 gives 10.
        return Math.min(options.maxChunkRadius(), player.getClientViewDistance() + options.extraChunkRadius());
    }
}
