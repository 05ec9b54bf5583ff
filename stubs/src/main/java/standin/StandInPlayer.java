// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;

// A player and its client view, which only delivered packets (and block changes) update.
final class StandInPlayer extends StandInEntity implements Player {
    static final int VIEW = 2;
    final StandInServer server;
    final String name;
    volatile boolean online = true;
    volatile Inventory open;
    final Map<Long, Column> chunks = new ConcurrentHashMap<>();
    final Set<Integer> entities = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Set<Plugin>> hidden = new ConcurrentHashMap<>();

    StandInPlayer(StandInServer server, String name, int id, Location loc) {
        super(id, uuid(name), loc);
        this.server = server;
        this.name = name;
    }

    // Offline-mode UUID; a name starting with '.' is a Bedrock player (Floodgate style: the UUID starts with zeros).
    static UUID uuid(String name) {
        UUID u = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return name.startsWith(".") ? new UUID(0, u.getLeastSignificantBits()) : u;
    }

    void deliver(PacketWrapper<?> w) {
        if (w instanceof WrapperPlayServerChunkData c && c.getColumn() != null) chunks.put(StandInWorld.key(c.getColumn().getX(), c.getColumn().getZ()), c.getColumn());
        else if (w instanceof WrapperPlayServerUnloadChunk u) chunks.remove(StandInWorld.key(u.getChunkX(), u.getChunkZ()));
        else if (w instanceof WrapperPlayServerSpawnEntity s) entities.add(s.getEntityId());
        else if (w instanceof WrapperPlayServerDestroyEntities d) for (int i : d.getEntityIds()) entities.remove(i);
    }

    // The section the client holds at block y of a chunk it holds, or null.
    BaseChunk section(int x, int y, int z) {
        Column c = chunks.get(StandInWorld.key(x >> 4, z >> 4));
        int i = (y - StandInWorld.MIN) >> 4;
        return c == null || c.getChunks() == null || y < StandInWorld.MIN || i >= c.getChunks().length ? null : c.getChunks()[i];
    }

    boolean hidden(Entity e) { return hidden.containsKey(e.getEntityId()); }

    void spawn(Entity e) {
        Location l = e.getLocation();
        server.send(this, new WrapperPlayServerSpawnEntity(e.getEntityId(), new Vector3d(l.getX(), l.getY(), l.getZ())));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public int getClientViewDistance() { return VIEW; }
    /**
     * Only an exact match in the set edited by the perm console command counts. Operator status,
     * permission defaults and child nodes play no part, as they would in Bukkit.
     */
    @Override public boolean hasPermission(String node) { return server.perms(name).contains(node); }
    @Override public void sendMessage(Component message) { server.out("[" + name + "] " + StandInServer.plain(message)); }

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        // Writes straight into the section the client view holds, with no packet, so PacketEvents
        // listeners never see it, and a block in a chunk not held is dropped. Paper sends a block
        // update packet instead.
        BaseChunk s = section(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (s != null) s.set(loc.getBlockX() & 15, loc.getBlockY() & 15, loc.getBlockZ() & 15, StandInWorld.id(block.getMaterial()));
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hidden.computeIfAbsent(entity.getEntityId(), k -> ConcurrentHashMap.newKeySet());
        boolean first = by.isEmpty();
        if (by.add(plugin) && first) server.send(this, new WrapperPlayServerDestroyEntities(entity.getEntityId()));
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hidden.get(entity.getEntityId());
        if (by == null || !by.remove(plugin) || !by.isEmpty()) return;
        hidden.remove(entity.getEntityId());
        if (entity.getWorld() == getWorld()) spawn(entity);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        open = inventory;
        server.print(this, inventory);
        return new InventoryView() {};
    }
}
