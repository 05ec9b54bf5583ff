/*
 * Finds spawner rooms in a chunk column, overwrites them in place with blocks sampled from the
 * natural terrain around them, and drops the tile entities inside them. Detection walks every
 * block of each non-empty section for a spawner, then counts cobblestone, mossy cobblestone,
 * chests or cobwebs in a fixed box around it; each match becomes a Region whose X/Z are
 * column-local and whose Y is world height. applyRegions builds a TerrainPalette per region from
 * blocks just outside it, paints the region's jittered shape into the column's own section
 * objects, then filters tile entities, copying the Column only if one was removed. maskColumn uses
 * dungeon detection only; mineshaft regions reach painting only through applyRegions. Shape jitter
 * and palette choice both come from the same coordinate hash, so masking the same column twice
 * gives the same blocks.
 */
package px86.phantom.wire;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StructureHider {
    /**
     * The SCAN values size the detection box: 11 by 11 in X/Z and 6 blocks tall, from 2 below to 3
     * above the spawner. The MASK values size each Region's bounding box the same way but are kept
     * separate.
     */
    private static final int SCAN_RADIUS_XZ = 5;
    private static final int SCAN_Y_BELOW = 2;
    private static final int SCAN_Y_ABOVE = 3;
    private static final int MASK_RADIUS_XZ = 5;
    private static final int MASK_Y_BELOW = 2;
    private static final int MASK_Y_ABOVE = 3;

    private StructureHider() {}

    /**
     * When nothing matches, the original column, even null, comes back in an empty Result. When
     * regions are found, the sections of the passed column are changed in place whether or not a
     * copy is returned.
     */
    static Result maskColumn(Column column, int minBlockY, int fillStateId, int dungeonMinCobble, int dungeonMinMossy) {
        if (column == null) {
            return Result.empty(column);
        }
        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) {
            return Result.empty(column);
        }
        List<Region> regions = findDungeonRegions(column.getX(), column.getZ(), sections, minBlockY, dungeonMinCobble, dungeonMinMossy);
        if (regions.isEmpty()) {
            return Result.empty(column);
        }
        return applyRegions(column, minBlockY, fillStateId, regions);
    }

    static List<Region> findDungeonRegions(Column column, int minBlockY, int dungeonMinCobble, int dungeonMinMossy) {
        if (column == null) {
            return List.of();
        }
        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) {
            return List.of();
        }
        return findDungeonRegions(column.getX(), column.getZ(), sections, minBlockY, dungeonMinCobble, dungeonMinMossy);
    }

    /**
     * Same guards as findDungeonRegions, with the cobweb test in place of the cobblestone test.
     */
    static List<Region> findMineshaftRegions(Column column, int minBlockY, int minCobwebs) {
        if (column == null) {
            return List.of();
        }
        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) {
            return List.of();
        }
        return findMineshaftRegions(column.getX(), column.getZ(), sections, minBlockY, minCobwebs);
    }

    /**
     * Regions are painted in list order, so where two overlap the later region's palette wins.
     * columnReplaced is an identity test: it is true only when tile entities were removed and
     * copyColumn built a new Column.
     */
    static Result applyRegions(Column column, int minBlockY, int fillStateId, List<Region> regions) {
        if (column == null || regions == null || regions.isEmpty()) {
            return Result.empty(column);
        }
        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) {
            return Result.empty(column);
        }
        for (Region region : regions) {
            // The palette for each region is sampled after earlier regions are already painted, so
            // fill from an earlier overlapping region can be counted as natural terrain.
            TerrainPalette palette = TerrainPalette.from(sections, minBlockY, region, fillStateId);
            paintRegion(sections, minBlockY, region, palette);
        }
        Column maskedColumn = stripMaskedTileEntities(column, regions);
        return new Result(maskedColumn, List.copyOf(regions), maskedColumn != column);
    }

    private static List<Region> findDungeonRegions(
            int columnX,
            int columnZ,
            BaseChunk[] sections,
            int minBlockY,
            int dungeonMinCobble,
            int dungeonMinMossy
    ) {
        List<Region> regions = new ArrayList<>();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            BaseChunk section = sections[sectionIndex];
            if (section == null || section.isEmpty()) {
                continue;
            }
            // Section 0 starts at minBlockY. With minBlockY -64, section 5 starts at -64 + 80 =
            // 16.
            int sectionMinY = minBlockY + (sectionIndex << 4);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        int stateId = section.getBlockId(x, y, z);
                        if (!isSpawner(stateId)) {
                            continue;
                        }
                        int worldY = sectionMinY + y;
                        // The room test reads only this column, so for a spawner near a column
                        // edge, blocks across the border are never counted.
                        if (!matchesDungeonRoom(sections, minBlockY, x, worldY, z, dungeonMinCobble, dungeonMinMossy)) {
                            continue;
                        }
                        // Every matching spawner adds its own region; two spawners in one room
                        // give two overlapping regions.
                        regions.add(Region.aroundSpawner(columnX, columnZ, x, worldY, z));
                    }
                }
            }
        }
        return regions;
    }

    private static List<Region> findMineshaftRegions(
            int columnX,
            int columnZ,
            BaseChunk[] sections,
            int minBlockY,
            int minCobwebs
    ) {
        List<Region> regions = new ArrayList<>();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            BaseChunk section = sections[sectionIndex];
            if (section == null || section.isEmpty()) {
                continue;
            }
            int sectionMinY = minBlockY + (sectionIndex << 4);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        int stateId = section.getBlockId(x, y, z);
                        if (!isSpawner(stateId)) {
                            continue;
                        }
                        int worldY = sectionMinY + y;
                        if (!matchesMineshaftRoom(sections, minBlockY, x, worldY, z, minCobwebs)) {
                            continue;
                        }
                        regions.add(Region.aroundSpawner(columnX, columnZ, x, worldY, z));
                    }
                }
            }
        }
        return regions;
    }

    private static boolean matchesDungeonRoom(
            BaseChunk[] sections,
            int minBlockY,
            int localX,
            int spawnerY,
            int localZ,
            int requiredCobble,
            int requiredMossy
    ) {
        int cobbleCount = 0;
        int mossyCount = 0;
        int chestCount = 0;

        // The box holds 6 × 11 × 11 = 726 positions; any that fall outside the column read as -1
        // and count as nothing.
        for (int worldY = spawnerY - SCAN_Y_BELOW; worldY <= spawnerY + SCAN_Y_ABOVE; worldY++) {
            for (int z = localZ - SCAN_RADIUS_XZ; z <= localZ + SCAN_RADIUS_XZ; z++) {
                for (int x = localX - SCAN_RADIUS_XZ; x <= localX + SCAN_RADIUS_XZ; x++) {
                    int stateId = getBlockId(sections, minBlockY, x, worldY, z);
                    if (isCobblestone(stateId)) {
                        cobbleCount++;
                    } else if (isMossyCobblestone(stateId)) {
                        cobbleCount++;
                        mossyCount++;
                    } else if (isChest(stateId)) {
                        chestCount++;
                    }
                }
            }
        }

        // Either there is enough cobblestone together with enough mossy (at least one when
        // requiredMossy is not positive) or a chest, or there are at least 8 cobblestone, one
        // mossy and one chest whatever the thresholds. With requiredCobble 20 and counts of 10
        // cobble, 3 mossy and 1 chest, the first test fails and the second passes.
        return (cobbleCount >= requiredCobble && ((requiredMossy > 0 ? mossyCount >= requiredMossy : mossyCount > 0) || chestCount > 0))
                || (cobbleCount >= 8 && mossyCount > 0 && chestCount > 0);
    }

    private static boolean matchesMineshaftRoom(
            BaseChunk[] sections,
            int minBlockY,
            int localX,
            int spawnerY,
            int localZ,
            int requiredCobwebs
    ) {
        int cobwebCount = 0;
        // A non-positive threshold turns mineshaft detection off instead of matching every
        // spawner.
        if (requiredCobwebs <= 0) {
            return false;
        }
        for (int worldY = spawnerY - SCAN_Y_BELOW; worldY <= spawnerY + SCAN_Y_ABOVE; worldY++) {
            for (int z = localZ - SCAN_RADIUS_XZ; z <= localZ + SCAN_RADIUS_XZ; z++) {
                for (int x = localX - SCAN_RADIUS_XZ; x <= localX + SCAN_RADIUS_XZ; x++) {
                    int stateId = getBlockId(sections, minBlockY, x, worldY, z);
                    StateType type = blockType(stateId);
                    if (StateTypes.COBWEB.equals(type)) {
                        cobwebCount++;
                    }
                }
            }
        }
        return cobwebCount >= requiredCobwebs;
    }

    private static boolean isSpawner(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.SPAWNER.equals(type);
    }

    private static boolean isCobblestone(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.COBBLESTONE.equals(type);
    }

    private static boolean isMossyCobblestone(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.MOSSY_COBBLESTONE.equals(type);
    }

    private static boolean isChest(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.CHEST.equals(type) || StateTypes.TRAPPED_CHEST.equals(type);
    }

    /**
     * Negative ids, such as the -1 from getBlockId, give null, and a null type equals none of the
     * StateTypes constants, so every isX test is false for it.
     */
    private static StateType blockType(int stateId) {
        if (stateId < 0) {
            return null;
        }
        WrappedBlockState state = WrappedBlockState.getByGlobalId(stateId);
        return state != null ? state.getType() : null;
    }

    /**
     * Takes column-local X/Z and world Y, and returns -1 for any point outside this column's
     * sections: X or Z outside 0..15, Y below minBlockY or past the last section, or a null
     * section.
     */
    private static int getBlockId(BaseChunk[] sections, int minBlockY, int localX, int worldY, int localZ) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            return -1;
        }
        int sectionIndex = sectionIndexForY(minBlockY, sections.length, worldY);
        if (sectionIndex < 0) {
            return -1;
        }
        BaseChunk section = sections[sectionIndex];
        if (section == null) {
            return -1;
        }
        int localY = worldY - (minBlockY + (sectionIndex << 4));
        if (localY < 0 || localY > 15) {
            return -1;
        }
        return section.getBlockId(localX, localY, localZ);
    }

    /**
     * Every position inside the region's shape gets a palette id, including the room's air and the
     * spawner itself, which lies in the always-filled core.
     */
    private static void paintRegion(BaseChunk[] sections, int minBlockY, Region region, TerrainPalette palette) {
        for (int worldY = region.minY(); worldY <= region.maxY(); worldY++) {
            int sectionIndex = sectionIndexForY(minBlockY, sections.length, worldY);
            if (sectionIndex < 0) {
                continue;
            }
            BaseChunk section = sections[sectionIndex];
            if (section == null) {
                continue;
            }
            int localY = worldY - (minBlockY + (sectionIndex << 4));
            if (localY < 0 || localY > 15) {
                continue;
            }
            // X and Z are clamped to 0..15, so parts of a region that reach past the column edge
            // are left unpainted.
            for (int localZ = Math.max(0, region.minZ()); localZ <= Math.min(15, region.maxZ()); localZ++) {
                for (int localX = Math.max(0, region.minX()); localX <= Math.min(15, region.maxX()); localX++) {
                    if (!region.contains(localX, worldY, localZ)) {
                        continue;
                    }
                    section.set(localX, localY, localZ, palette.stateIdAt(localX, worldY, localZ));
                }
            }
        }
    }

    /**
     * Null entries are kept as they are. Each tile entity's position is tested against the
     * regions' shapes.
     */
    private static Column stripMaskedTileEntities(Column column, List<Region> regions) {
        TileEntity[] tileEntities = column.getTileEntities();
        if (tileEntities == null || tileEntities.length == 0) {
            return column;
        }
        List<TileEntity> kept = new ArrayList<>(tileEntities.length);
        boolean removedAny = false;
        for (TileEntity tileEntity : tileEntities) {
            if (tileEntity == null || !isInsideAnyRegion(regions, tileEntity.getX(), tileEntity.getY(), tileEntity.getZ())) {
                kept.add(tileEntity);
                continue;
            }
            removedAny = true;
        }
        // Returning the same instance lets applyRegions tell by identity that nothing was
        // replaced.
        if (!removedAny) {
            return column;
        }
        return copyColumn(column, kept.toArray(TileEntity[]::new));
    }

    private static boolean isInsideAnyRegion(List<Region> regions, int x, int y, int z) {
        for (Region region : regions) {
            if (region.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The copy shares the already-painted sections array and picks a constructor by which data the
     * column carries: biome ints, then biome bytes (both also carrying height maps), then NBT
     * height maps, then the other height map form, and otherwise neither.
     */
    private static Column copyColumn(Column column, TileEntity[] tileEntities) {
        BaseChunk[] chunks = column.getChunks();
        if (column.hasBiomeData()) {
            int[] biomeInts = column.getBiomeDataInts();
            if (biomeInts != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities, column.getHeightMaps(), biomeInts);
            }
            byte[] biomeBytes = column.getBiomeDataBytes();
            if (biomeBytes != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities, column.getHeightMaps(), biomeBytes);
            }
        }
        if (column.hasHeightMaps()) {
            NBTCompound heightMaps = column.getHeightMaps();
            if (heightMaps != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities, heightMaps);
            }
            var heightmaps = column.getHeightmaps();
            if (heightmaps != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities, heightmaps);
            }
        }
        return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities);
    }

    /**
     * The shift floors the offset into 16-block sections. With minBlockY -64 and 24 sections,
     * worldY 0 gives baseY 64 and index 4, while worldY 320 gives 384 >> 4 = 24, which is out of
     * range and returns -1.
     */
    private static int sectionIndexForY(int minBlockY, int sectionCount, int worldY) {
        int baseY = worldY - minBlockY;
        if (baseY < 0) {
            return -1;
        }
        int sectionIndex = baseY >> 4;
        return sectionIndex >= sectionCount ? -1 : sectionIndex;
    }

    /**
     * Only these block types are counted when choosing fill, so air, ores and the room's own
     * blocks never become part of a palette.
     */
    private static boolean isNaturalFillSample(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.STONE.equals(type)
                || StateTypes.DEEPSLATE.equals(type)
                || StateTypes.TUFF.equals(type)
                || StateTypes.ANDESITE.equals(type)
                || StateTypes.DIORITE.equals(type)
                || StateTypes.GRANITE.equals(type)
                || StateTypes.CALCITE.equals(type)
                || StateTypes.DRIPSTONE_BLOCK.equals(type)
                || StateTypes.DIRT.equals(type)
                || StateTypes.COARSE_DIRT.equals(type)
                || StateTypes.GRAVEL.equals(type);
    }

    /**
     * Mixes the three coordinates and a seed into one int. Arithmetic wraps and the result may be
     * negative, so callers reduce it with floorMod.
     */
    private static int hash(int x, int y, int z, int seed) {
        int hash = seed;
        hash ^= x * 0x45d9f3b;
        hash = Integer.rotateLeft(hash, 13);
        hash ^= y * 0x119de1f3;
        hash = Integer.rotateLeft(hash, 11);
        hash ^= z * 0x344b94b;
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        return hash;
    }

    /**
     * Holds the column to send onward, which is a copy only when columnReplaced is true, and the
     * regions that were painted.
     */
    record Result(Column column, List<Region> regions, boolean columnReplaced) {
        static Result empty(Column column) {
            return new Result(column, List.of(), false);
        }

        boolean hasRegions() {
            return !regions.isEmpty();
        }
    }

    /**
     * Bounds and centre are column-local in X/Z and world-level in Y, so bounds can run from -5 to
     * 20 in X/Z. When cuboid is set, contains accepts the whole box; aroundSpawner always builds
     * the jittered shape.
     */
    record Region(
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ,
            int centerX,
            int centerY,
            int centerZ,
            int seed,
            boolean cuboid
    ) {
        static Region aroundSpawner(int columnX, int columnZ, int centerX, int centerY, int centerZ) {
            // The seed uses global block coordinates, so spawners at the same local position in
            // different columns get different shapes.
            int globalX = (columnX << 4) + centerX;
            int globalZ = (columnZ << 4) + centerZ;
            int seed = hash(globalX, centerY, globalZ, 0x5A17_D00D);
            return new Region(
                    centerX - MASK_RADIUS_XZ,
                    centerX + MASK_RADIUS_XZ,
                    centerY - MASK_Y_BELOW,
                    centerY + MASK_Y_ABOVE,
                    centerZ - MASK_RADIUS_XZ,
                    centerZ + MASK_RADIUS_XZ,
                    centerX,
                    centerY,
                    centerZ,
                    seed,
                    false
            );
        }

        boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
                return false;
            }
            if (cuboid) {
                return true;
            }
            int dx = Math.abs(x - centerX);
            int dy = Math.abs(y - centerY);
            int dz = Math.abs(z - centerZ);
            // The core, 7 by 7 around the centre and from 2 below to 2 above, is always inside, so
            // the room interior is always covered.
            if (dx <= 3 && dz <= 3 && dy <= 2) {
                return true;
            }
            // Jitter from 0 to 3 is taken per 2×2×2 cell, which makes the shape's edge step in
            // blocks rather than single points.
            int jitter = Math.floorMod(StructureHider.hash(x >> 1, y >> 1, z >> 1, seed), 4);
            // Horizontal distance plus height beyond one block from the centre. For dx 4, dz 3, dy
            // 0 the sum is 7, so the point is always inside. For dx 5, dz 4, dy 3 the sum is 5 + 4
            // + 2 = 11, which is over the largest limit of 11 only when equal, so it is inside
            // only when jitter is 3.
            int diamond = dx + dz + Math.max(0, dy - 1);
            return diamond <= 8 + jitter;
        }
    }

    private record TerrainPalette(int primaryStateId, int secondaryStateId, int accentStateId) {
        static TerrainPalette from(BaseChunk[] sections, int minBlockY, Region region, int fallbackStateId) {
            Map<Integer, Integer> counts = new HashMap<>();
            // Samples a shell reaching 2 blocks past the region's box, skipping points inside the
            // shape, so corners of the box that lie outside the shape are counted as well.
            for (int y = region.minY() - 2; y <= region.maxY() + 2; y++) {
                for (int z = region.minZ() - 2; z <= region.maxZ() + 2; z++) {
                    for (int x = region.minX() - 2; x <= region.maxX() + 2; x++) {
                        if (region.contains(x, y, z)) {
                            continue;
                        }
                        int stateId = getBlockId(sections, minBlockY, x, y, z);
                        if (!isNaturalFillSample(stateId)) {
                            continue;
                        }
                        counts.merge(stateId, 1, Integer::sum);
                    }
                }
            }
            // When no natural block is seen, for example when the surroundings are all air or
            // outside the column, all three slots use the caller's fill id.
            if (counts.isEmpty()) {
                return new TerrainPalette(fallbackStateId, fallbackStateId, fallbackStateId);
            }
            List<Map.Entry<Integer, Integer>> ranked = new ArrayList<>(counts.entrySet());
            // Sorted by count, largest first. Ties keep HashMap iteration order, because the list
            // sort is stable.
            ranked.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
            int primary = ranked.get(0).getKey();
            // With fewer than three block types, the missing slots repeat the one ranked above
            // them.
            int secondary = ranked.size() > 1 ? ranked.get(1).getKey() : primary;
            int accent = ranked.size() > 2 ? ranked.get(2).getKey() : secondary;
            return new TerrainPalette(primary, secondary, accent);
        }

        int stateIdAt(int x, int y, int z) {
            // One variant per 2×2×2 cell of local X, world Y and local Z: values 0–67 give the
            // primary block, 68–90 the secondary and 91–99 the accent, about a 68/23/9 split.
            int variant = Math.floorMod(StructureHider.hash(x >> 1, y >> 1, z >> 1, 0x51F1_5EED), 100);
            if (variant < 68) {
                return primaryStateId;
            }
            if (variant < 91) {
                return secondaryStateId;
            }
            return accentStateId;
        }
    }
}
