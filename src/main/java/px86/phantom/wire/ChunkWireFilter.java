/*
 * Intercepts packets the server sends and changes what each viewer receives. Chunk data first
 * updates the viewer's open and pending chunk sets. Then, when masking applies, dungeon and
 * mineshaft rooms farther than their reveal distance are recorded in the HiddenBook and painted
 * over, and, for a masked client, every block below the mask depth is filled. Entity spawns below
 * that depth are dropped and remembered, while unloads and entity removals clear these records.
 * The reveal methods later use the records to send chunks and entities again.
 */
package px86.phantom.wire;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.RealmFilter;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;

/** PacketEvents send listener: masks chunk data, paints over spawner rooms and hides deep entities. */
public final class ChunkWireFilter implements PacketListener {

    private final Phantom plugin;
    private final PresenceHub presence;
    /**
     * Resolves the configured fill block to a state id; clearFillCache empties it so the next
     * chunk resolves it again from the current options.
     */
    private final FillCache fill = new FillCache();
    /**
     * Per-viewer records of the painted rooms for each chunk and of the hidden entity ids and
     * their Y values.
     */
    private final HiddenBook book = new HiddenBook();
    /**
     * Handle returned by registerListener and needed to unregister; null while not registered.
     */
    private volatile PacketListenerCommon registration;

    public ChunkWireFilter(Phantom plugin, PresenceHub presence) {
        this.plugin = plugin;
        this.presence = presence;
    }

    /**
     * Must run before any packet is filtered, because until then onPacketSend is not called.
     */
    public void register() {
        registration = PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.NORMAL);
    }

    public void unregister() {
        // The field is read once and then cleared, so a second unregister call finds null and does
        // nothing.
        PacketListenerCommon current = registration;
        registration = null;
        if (current != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(current);
        }
        // Cleared after unregistering, so chunk sends that are no longer filtered cannot add new
        // records afterwards.
        book.clearAll();
    }

    public void clearFillCache() {
        fill.clear();
    }

    /** Forgets everything recorded for a player who left. */
    public void forget(UUID playerId) {
        book.clearPlayer(playerId);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        UUID viewer = event.getUser().getUUID();
        ClientProbe probe = presence.state(viewer);
        Player player = event.getPlayer();
        PacketTypeCommon type = event.getPacketType();
        // Each branch handles one packet type; packets of any other type go out unchanged.
        if (type == PacketType.Play.Server.CHUNK_DATA) {
            onChunkData(event, viewer, probe, player);
        } else if (type == PacketType.Play.Server.UNLOAD_CHUNK) {
            WrapperPlayServerUnloadChunk unload = new WrapperPlayServerUnloadChunk(event);
            // The chunk goes from both sets, so it no longer counts as held by the client or as
            // waiting to be sent again.
            long key = PresenceHub.chunkKey(unload.getChunkX(), unload.getChunkZ());
            if (probe != null) {
                probe.openChunks.remove(key);
                probe.pendingOpenChunks.remove(key);
            }
            // Rooms recorded for an unloaded chunk are dropped, because the client no longer has
            // anything to reveal there.
            book.clearDungeonRegions(viewer, unload.getChunkX(), unload.getChunkZ());
            book.clearMineshaftRegions(viewer, unload.getChunkX(), unload.getChunkZ());
        } else if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(event);
            double y = spawn.getPosition().getY();
            // A spawn is cancelled only for a masked client and only below the mask depth. For
            // example, with depth 16 an entity at y 5 is hidden and one at y 16 is not.
            if (player != null && plugin.isClientMasked(player) && y < maskY(probe, plugin.options())) {
                event.setCancelled(true);
                // The id and Y are kept so that revealAllHiddenEntities can show the entity later
                // and a destroy packet can clear it.
                book.hiddenEntitiesMutable(viewer).add(spawn.getEntityId());
                book.rememberEntityY(viewer, spawn.getEntityId(), y);
            }
        } else if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            book.forgetEntities(viewer, new WrapperPlayServerDestroyEntities(event).getEntityIds());
        }
    }

    private void onChunkData(PacketSendEvent event, UUID viewer, ClientProbe probe, Player player) {
        WrapperPlayServerChunkData packet = new WrapperPlayServerChunkData(event);
        Column column = packet.getColumn();
        int cx = column.getX();
        int cz = column.getZ();
        // Tracking runs before the isActive check, so the sets follow every chunk the client
        // receives, even while masking is off.
        if (probe != null) {
            long key = PresenceHub.chunkKey(cx, cz);
            probe.openChunks.add(key);
            probe.pendingOpenChunks.remove(key);
        }
        Options options = plugin.options();
        // In all of these cases the packet goes out as it arrived.
        if (player == null || options == null || !isActive(player, probe, options)) return;

        int minY = player.getWorld().getMinHeight();
        int fillId = fill.stateId(options, plugin.getLogger());
        Location at = player.getLocation();
        // Rooms are found in the column, and then only those farther than the reveal distance from
        // the player are kept. With masking off the list is empty, so the record for this chunk is
        // replaced by an empty one.
        List<StructureHider.Region> dungeons = !options.dungeonMasking() ? List.of() : HiddenBook.outsideDistance(at, cx, cz,
                StructureHider.findDungeonRegions(column, minY, options.dungeonMinCobble(), options.dungeonMinMossy()),
                options.dungeonRevealDistance());
        List<StructureHider.Region> mineshafts = !options.mineshaftMasking() ? List.of() : HiddenBook.outsideDistance(at, cx, cz,
                StructureHider.findMineshaftRegions(column, minY, options.mineshaftMinCobwebs()),
                options.mineshaftRevealDistance());
        // Replacing rather than adding stops a chunk that is sent again from piling up stale
        // regions.
        book.replaceDungeonRegions(viewer, cx, cz, dungeons);
        book.replaceMineshaftRegions(viewer, cx, cz, mineshafts);

        boolean changed = false;
        // Dungeons are painted first and mineshafts second. Each pass takes the column returned by
        // the previous one, so both paintings end up in the column that is sent.
        for (List<StructureHider.Region> regions : List.of(dungeons, mineshafts)) {
            StructureHider.Result result = StructureHider.applyRegions(column, minY, fillId, regions);
            column = result.column();
            changed |= result.hasRegions();
        }
        // For a masked client the packet always counts as changed, even when no section lies below
        // the depth.
        if (plugin.isClientMasked(player)) {
            fillBelow(column.getChunks(), minY, maskY(probe, options), fillId);
            changed = true;
        }
        // Only a changed column is written back and marked for re-encoding; otherwise the original
        // bytes are sent.
        if (changed) {
            packet.setColumn(column);
            event.markForReEncode(true);
        }
    }

    /** Enabled, armed, a protected world, not bypassed and not a skipped Bedrock player. */
    private boolean isActive(Player player, ClientProbe probe, Options options) {
        // The bypass flag counts only when the options allow bypassing.
        return plugin.isArmed() && options.enabled()
                && RealmFilter.allows(player.getWorld().getName(), options.protectedWorlds(), options.excludedWorlds())
                && !plugin.isExcludedPlayer(player, options)
                && !(options.bypassAllowed() && probe != null && probe.bypass);
    }

    private static int maskY(ClientProbe probe, Options options) {
        // Integer.MAX_VALUE in the probe means no per-player depth has been applied, so the
        // configured depth is used.
        return probe != null && probe.appliedMaskY != Integer.MAX_VALUE ? probe.appliedMaskY : options.maskY();
    }

    private static void fillBelow(BaseChunk[] sections, int minY, int maskY, int fillId) {
        for (int index = 0; index < sections.length; index++) {
            // Section index to world Y. With minY -64, index 4 starts at 0 and index 5 at 16. With
            // maskY 16, index 4 fills world 0 to 15 and index 5 is skipped. With maskY 20, only y
            // 0 to 3 of index 5 are filled, which is world 16 to 19.
            int sectionMinY = minY + (index << 4);
            if (sections[index] == null || sectionMinY >= maskY) continue;
            for (int y = 0; y < 16 && sectionMinY + y < maskY; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        sections[index].set(x, y, z, fillId);
                    }
                }
            }
        }
    }

    /** Drops the rooms the player came near and sends their chunks again. */
    public void revealNearbyDungeons(Player player) {
        Options options = plugin.options();
        if (player == null || options == null) return;
        UUID viewer = player.getUniqueId();
        Location at = player.getLocation();
        // Keys from both maps are merged into one set, so a chunk that holds both kinds of room is
        // refreshed once.
        Set<Long> changed = new HashSet<>(book.pullNearbyAndDrop(viewer, at, book.dungeonMap(), options.dungeonRevealDistance()));
        changed.addAll(book.pullNearbyAndDrop(viewer, at, book.mineshaftMap(), options.mineshaftRevealDistance()));
        for (long key : changed) {
            // The chunk sent again passes through onChunkData, where the room is now within reveal
            // distance and is no longer painted.
            ChunkPush.refresh(plugin, player, HiddenBook.chunkX(key), HiddenBook.chunkZ(key));
        }
    }

    /** Shows the player every entity hidden from them that is still in their world. */
    public void revealAllHiddenEntities(Player player) {
        if (player == null) return;
        // The set is taken out of the book, so ids that are not found in the current world are
        // forgotten as well.
        Set<Integer> hidden = book.removeHiddenEntities(player.getUniqueId());
        if (hidden == null || hidden.isEmpty()) return;
        for (Entity entity : player.getWorld().getEntities()) {
            if (hidden.contains(entity.getEntityId())) {
                // Hiding first is needed because showEntity does nothing for an entity the server
                // still counts as shown to the player; the pair makes the server send the spawn
                // again.
                player.hideEntity(plugin, entity);
                player.showEntity(plugin, entity);
            }
        }
    }
}
