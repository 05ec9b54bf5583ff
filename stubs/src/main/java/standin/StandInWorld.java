// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.*;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

// Flat world: edits (chunk key -> local index -> material) over the layer generator; every chunk counts as loaded.
final class StandInWorld implements World {
    static final int MIN = -64, MAX = 320;
    private static final int[] IDS = new int[Material.values().length];
    final String name;
    final StandInServer server;
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, Map<Integer, Material>> edits = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    static long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    static int id(Material m) {
        int i = IDS[m.ordinal()];
        if (i == 0 && m != Material.AIR) IDS[m.ordinal()] = i = StateTypes.getByName(m.getKey().getKey()).createBlockState().getGlobalId();
        return i;
    }

    static Material base(int y) {
        return y < MIN || y >= MAX ? Material.AIR : y == MIN ? Material.BEDROCK : y < 0 ? Material.DEEPSLATE
            : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    Material type(int x, int y, int z) {
        Map<Integer, Material> e = edits.get(key(x >> 4, z >> 4));
        Material m = e == null || y < MIN || y >= MAX ? null : e.get((y - MIN) << 8 | (z & 15) << 4 | (x & 15));
        return m != null ? m : base(y);
    }

    void set(int x, int y, int z, Material m) {
        if (y >= MIN && y < MAX) edits.computeIfAbsent(key(x >> 4, z >> 4), k -> new ConcurrentHashMap<>()).put((y - MIN) << 8 | (z & 15) << 4 | (x & 15), m);
    }

    // A fresh column per send: 24 sections of global ids, a tile entity per chest, trapped chest and spawner.
    Column column(int cx, int cz) {
        BaseChunk[] s = new BaseChunk[(MAX - MIN) >> 4];
        for (int i = 0; i < s.length; i++) {
            Chunk_v1_18 c = new Chunk_v1_18();
            s[i] = c;
            for (int ly = 0; ly < 16; ly++) {
                int id = id(base(MIN + (i << 4) + ly));
                if (id != 0) for (int j = 0; j < 256; j++) c.set(j & 15, ly, j >> 4, id);
            }
        }
        List<TileEntity> tiles = new ArrayList<>();
        Map<Integer, Material> e = edits.get(key(cx, cz));
        if (e != null) e.forEach((k, m) -> {
            int lx = k & 15, lz = k >> 4 & 15, y = k >> 8;
            s[y >> 4].set(lx, y & 15, lz, id(m));
            if (m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.SPAWNER) tiles.add(new TileEntity((byte) (lx << 4 | lz), (short) (y + MIN), 0, new NBTCompound()));
        });
        return new Column(cx, cz, true, s, tiles.toArray(new TileEntity[0]), new NBTCompound());
    }

    @Override public String getName() { return name; }
    /**
     * The returned block keeps the material read at this call, so later edits don't show through
     * it, unlike Paper's blocks, which read the world each time.
     */
    @Override public Block getBlockAt(int x, int y, int z) { Material m = type(x, y, z); return () -> m; }
    /**
     * Every chunk reports as loaded in this stub, unlike Bukkit, where isChunkLoaded is true only
     * for chunks the server currently holds.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    /**
     * The minimum height is fixed at -64 here, while Paper takes it from the world's dimension.
     */
    @Override public int getMinHeight() { return MIN; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public boolean refreshChunk(int x, int z) {
        for (StandInPlayer p : server.players.values()) {
            if (p.getWorld() == this && p.chunks.containsKey(key(x, z))) server.send(p, new WrapperPlayServerChunkData(column(x, z)));
        }
        return true;
    }
}
