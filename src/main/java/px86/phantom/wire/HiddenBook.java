/*
 * Keeps per-viewer records for what has been hidden from each player, with all data keyed by the
 * viewer's UUID. It stores a set of hidden entity ids and a cache of each entity's last Y. That
 * cache is capped in size and trimmed oldest-first, but entries still in the hidden set are kept.
 * It also holds two region maps, one for dungeons and one for mineshafts, that map a packed chunk
 * key to an immutable list of chunk-local regions. Regions are merged in (split across chunk
 * borders and de-duplicated), replaced, or cleared per chunk. pullNearbyAndDrop removes whole
 * structures, matched by seed, once the player comes within range, and emptied per-viewer maps are
 * removed.
 */
package px86.phantom.wire;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * In-memory bookkeeping for what each player has had hidden, kept separate from {@link StructureHider}'s
 * packet logic: hidden entity ids (plus a bounded, insertion-ordered cache of their last-known Y), the
 * dungeon and mineshaft region maps per chunk, and the proximity math over those regions.
 *
 * <p>All maps are concurrent.
 */
final class HiddenBook {

    /**
     * Target size of each viewer's Y cache; pruning can leave it larger when the surplus entries
     * are all still hidden.
     */
    private static final int MAX_TRACKED_ENTITY_Y = 2048;

    private final ConcurrentHashMap<UUID, Set<Integer>> hiddenEntities = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Integer, Double>> entityY = new ConcurrentHashMap<>();
    /**
     * Holds each id once per first insertion into entityY, oldest at the head; pruning uses it to
     * pick eviction candidates.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedQueue<Integer>> entityOrder = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> dungeons =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> mineshafts =
            new ConcurrentHashMap<>();

    /** Forgets everything tracked for a player. */
    void clearPlayer(UUID viewer) {
        if (viewer == null) return;
        hiddenEntities.remove(viewer);
        entityY.remove(viewer);
        entityOrder.remove(viewer);
        dungeons.remove(viewer);
        mineshafts.remove(viewer);
    }

    /** Forgets everything for everyone. */
    void clearAll() {
        hiddenEntities.clear();
        entityY.clear();
        entityOrder.clear();
        dungeons.clear();
        mineshafts.clear();
    }

    /** Drops specific entity ids from a viewer's hidden set and Y cache. */
    void forgetEntities(UUID viewer, int[] entityIds) {
        if (viewer == null || entityIds == null || entityIds.length == 0) return;
        Set<Integer> hidden = hiddenEntities.get(viewer);
        ConcurrentHashMap<Integer, Double> ys = entityY.get(viewer);
        if (hidden == null && ys == null) return;
        ConcurrentLinkedQueue<Integer> order = entityOrder.get(viewer);
        for (int id : entityIds) {
            if (hidden != null) hidden.remove(id);
            // The queue entry is removed only if the Y map actually held the id, keeping queue and
            // map in step.
            if (ys != null && ys.remove(id) != null && order != null) order.remove(id);
        }
    }

    /** Clears all per-viewer state and returns the set of entity ids that were hidden from the viewer. */
    Set<Integer> removeHiddenEntities(UUID viewer) {
        // Same effect as clearPlayer, but hands back the removed set, which is null if nothing was
        // ever hidden.
        entityY.remove(viewer);
        entityOrder.remove(viewer);
        dungeons.remove(viewer);
        mineshafts.remove(viewer);
        return hiddenEntities.remove(viewer);
    }

    Set<Integer> hiddenEntities(UUID viewer) {
        return hiddenEntities.get(viewer);
    }

    /** Get-or-create mutable hidden set. */
    Set<Integer> hiddenEntitiesMutable(UUID viewer) {
        return hiddenEntities.computeIfAbsent(viewer, k -> ConcurrentHashMap.newKeySet());
    }

    void rememberEntityY(UUID viewer, int entityId, double y) {
        ConcurrentHashMap<Integer, Double> ys = entityY.computeIfAbsent(viewer, k -> new ConcurrentHashMap<>());
        // put returns null only for a new id, so updating a known entity's Y neither re-queues it
        // nor triggers pruning.
        if (ys.put(entityId, y) == null) {
            entityOrder.computeIfAbsent(viewer, k -> new ConcurrentLinkedQueue<>()).add(entityId);
            pruneEntityY(viewer, ys);
        }
    }

    Double entityY(UUID viewer, int entityId) {
        ConcurrentHashMap<Integer, Double> ys = entityY.get(viewer);
        return ys == null ? null : ys.get(entityId);
    }

    /**
     * Returns the live inner map (or null), not a copy.
     */
    Map<Integer, Double> entityYMap(UUID viewer) {
        return entityY.get(viewer);
    }

    private void pruneEntityY(UUID viewer, ConcurrentHashMap<Integer, Double> ys) {
        if (ys.size() <= MAX_TRACKED_ENTITY_Y) return;
        ConcurrentLinkedQueue<Integer> order = entityOrder.get(viewer);
        if (order == null) return;
        Set<Integer> hidden = hiddenEntities.get(viewer);
        // Limits the loop to one pass over the queue, since hidden ids are moved to the tail and
        // would otherwise cycle forever. Example: with 2049 entries and a hidden head, the head
        // moves to the tail, the next id is removed, and the size reaches 2048, so the loop stops.
        int scanned = order.size();
        while (ys.size() > MAX_TRACKED_ENTITY_Y && scanned-- > 0) {
            Integer oldest = order.poll();
            if (oldest == null) break;
            if (hidden != null && hidden.contains(oldest)) {
                order.add(oldest); // still hidden; keep its Y
                continue;
            }
            ys.remove(oldest);
        }
    }

    /**
     * Exposes the live maps so callers can pass one as the source to pullNearbyAndDrop.
     */
    ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> dungeonMap() {
        return dungeons;
    }

    ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> mineshaftMap() {
        return mineshafts;
    }

    List<StructureHider.Region> dungeonRegions(UUID viewer, int cx, int cz) {
        return regionsAt(dungeons, viewer, cx, cz);
    }

    List<StructureHider.Region> mineshaftRegions(UUID viewer, int cx, int cz) {
        return regionsAt(mineshafts, viewer, cx, cz);
    }

    private static List<StructureHider.Region> regionsAt(
            ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> map,
            UUID viewer, int cx, int cz) {
        ConcurrentHashMap<Long, List<StructureHider.Region>> chunks = map.get(viewer);
        // Null means no regions are recorded for that viewer or chunk.
        return chunks == null ? null : chunks.get(chunkKey(cx, cz));
    }

    void addDungeonRegions(UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        mergeInto(dungeons, viewer, cx, cz, regions);
    }

    void replaceDungeonRegions(UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        replaceAt(dungeons, viewer, cx, cz, regions);
    }

    void clearDungeonRegions(UUID viewer, int cx, int cz) {
        clearAt(dungeons, viewer, cx, cz);
    }

    void addMineshaftRegions(UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        mergeInto(mineshafts, viewer, cx, cz, regions);
    }

    void replaceMineshaftRegions(UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        replaceAt(mineshafts, viewer, cx, cz, regions);
    }

    void clearMineshaftRegions(UUID viewer, int cx, int cz) {
        clearAt(mineshafts, viewer, cx, cz);
    }

    private static void mergeInto(
            ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> map,
            UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        if (viewer == null || regions == null || regions.isEmpty()) return;
        // compute on the viewer key creates the inner map and merges into it as one step for that
        // viewer.
        map.compute(viewer, (k, chunks) -> {
            if (chunks == null) chunks = new ConcurrentHashMap<>();
            for (StructureHider.Region region : regions) {
                // Incoming regions are relative to chunk cx,cz but may reach past 0..15; each
                // piece is filed under the chunk it actually falls in.
                for (Split split : splitAcrossChunks(cx, cz, region)) {
                    // Appends to any list already stored for that chunk, skipping regions equal to
                    // one already present.
                    chunks.merge(split.key(), List.of(split.region()), HiddenBook::mergeLists);
                }
            }
            return chunks;
        });
    }

    private static void replaceAt(
            ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> map,
            UUID viewer, int cx, int cz, List<StructureHider.Region> regions) {
        if (viewer == null) return;
        // Replacing with nothing is treated as clearing that chunk.
        if (regions == null || regions.isEmpty()) {
            clearAt(map, viewer, cx, cz);
            return;
        }
        map.compute(viewer, (k, chunks) -> {
            if (chunks == null) chunks = new ConcurrentHashMap<>();
            // Unlike merging, replace stores the list as given under chunk cx,cz without
            // splitting, as an immutable copy.
            chunks.put(chunkKey(cx, cz), List.copyOf(regions));
            return chunks;
        });
    }

    private static void clearAt(
            ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> map,
            UUID viewer, int cx, int cz) {
        if (viewer == null) return;
        ConcurrentHashMap<Long, List<StructureHider.Region>> chunks = map.get(viewer);
        if (chunks == null) return;
        chunks.remove(chunkKey(cx, cz));
        // Emptiness is re-checked inside computeIfPresent, so the viewer's map is removed only if
        // it is still empty at that moment.
        if (chunks.isEmpty()) map.computeIfPresent(viewer, (k, c) -> c.isEmpty() ? null : c);
    }

    /**
     * Collects the seeds of every region within {@code distance} of the player, strips those seeds from
     * every chunk of the viewer's map so all parts of a structure go together, and returns the keys of the
     * chunks that changed; chunks whose lists empty are dropped.
     */
    Set<Long> pullNearbyAndDrop(UUID viewer, org.bukkit.Location player,
                                ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> source, int distance) {
        ConcurrentHashMap<Long, List<StructureHider.Region>> chunks = source.get(viewer);
        Set<Long> changed = new HashSet<>();
        if (chunks == null || chunks.isEmpty()) return changed;

        Set<Integer> pulledSeeds = new HashSet<>();
        for (var e : chunks.entrySet()) {
            int cx = chunkX(e.getKey());
            int cz = chunkZ(e.getKey());
            for (StructureHider.Region r : e.getValue()) {
                // The first pass only collects seeds; a structure is pulled if any one of its
                // pieces is within range.
                if (withinDistance(player, cx, cz, r, distance)) pulledSeeds.add(r.seed());
            }
        }
        if (pulledSeeds.isEmpty()) return changed;

        for (var e : chunks.entrySet()) {
            // withoutSeeds returns the same list when nothing matches, so an unchanged size means
            // the chunk is skipped.
            List<StructureHider.Region> kept = withoutSeeds(e.getValue(), pulledSeeds);
            if (kept.size() == e.getValue().size()) continue;
            if (kept.isEmpty()) {
                // Both remove and replace are conditional on the list read above still being
                // stored, so a list swapped in concurrently is left alone. The chunk is still
                // reported as changed.
                chunks.remove(e.getKey(), e.getValue());
            } else {
                chunks.replace(e.getKey(), e.getValue(), List.copyOf(kept));
            }
            changed.add(e.getKey());
        }
        if (chunks.isEmpty()) source.computeIfPresent(viewer, (k, c) -> c.isEmpty() ? null : c);
        return changed;
    }

    static List<StructureHider.Region> outsideDistance(org.bukkit.Location player, int cx, int cz,
                                                       List<StructureHider.Region> regions, int distance) {
        // Returns an empty immutable list on missing input, otherwise a new mutable list.
        if (regions == null || regions.isEmpty() || player == null) return List.of();
        ArrayList<StructureHider.Region> kept = new ArrayList<>(regions.size());
        for (StructureHider.Region region : regions) {
            if (!withinDistance(player, cx, cz, region, distance)) kept.add(region);
        }
        return kept;
    }

    static boolean containsPosition(Map<Long, List<StructureHider.Region>> regionsByChunk, int x, int y, int z) {
        if (regionsByChunk == null || regionsByChunk.isEmpty()) return false;
        // Shifting and masking give floor division for negatives: x = -1 maps to chunk -1, local
        // 15.
        List<StructureHider.Region> regions = regionsByChunk.get(chunkKey(x >> 4, z >> 4));
        if (regions == null || regions.isEmpty()) return false;
        int localX = x & 15;
        int localZ = z & 15;
        for (StructureHider.Region region : regions) {
            if (region.contains(localX, y, localZ)) return true;
        }
        return false;
    }

    static boolean withinDistance(org.bukkit.Location player, int cx, int cz, StructureHider.Region region, int distance) {
        if (player == null || region == null || distance < 0) return false;
        // Builds the region's world-space box with exclusive upper bounds. Example: cx = 2, minX =
        // 3, maxX = 5 gives x in 35..38. A player at x = 40 is then dx = 2 from it.
        double minX = (cx << 4) + region.minX();
        double maxX = (cx << 4) + region.maxX() + 1D;
        double minY = region.minY();
        double maxY = region.maxY() + 1D;
        double minZ = (cz << 4) + region.minZ();
        double maxZ = (cz << 4) + region.maxZ() + 1D;

        double dx = distanceToRange(player.getX(), minX, maxX);
        double dy = distanceToRange(player.getY(), minY, maxY);
        double dz = distanceToRange(player.getZ(), minZ, maxZ);
        // Compares squared Euclidean distance from the player's point to the nearest point of the
        // box. A point inside the box counts as distance 0. A negative distance never matches.
        return dx * dx + dy * dy + dz * dz <= (double) distance * distance;
    }

    private static double distanceToRange(double value, double min, double maxExclusive) {
        if (value < min) return min - value;
        if (value > maxExclusive) return value - maxExclusive;
        return 0D;
    }

    private static List<StructureHider.Region> withoutSeeds(List<StructureHider.Region> regions, Set<Integer> pulledSeeds) {
        if (regions == null || regions.isEmpty() || pulledSeeds == null || pulledSeeds.isEmpty()) return regions == null ? List.of() : regions;
        ArrayList<StructureHider.Region> kept = new ArrayList<>(regions.size());
        for (StructureHider.Region region : regions) {
            if (!pulledSeeds.contains(region.seed())) kept.add(region);
        }
        return kept;
    }

    private static List<StructureHider.Region> mergeLists(List<StructureHider.Region> a, List<StructureHider.Region> b) {
        // Keeps existing entries first, in order, then adds new ones not equal to any already
        // present.
        ArrayList<StructureHider.Region> merged = new ArrayList<>(a.size() + b.size());
        merged.addAll(a);
        for (StructureHider.Region region : b) {
            if (!merged.contains(region)) merged.add(region);
        }
        return List.copyOf(merged);
    }

    /** Splits a region that may span chunk boundaries into chunk-local pieces. */
    private static List<Split> splitAcrossChunks(int cx, int cz, StructureHider.Region region) {
        ArrayList<Split> out = new ArrayList<>(4);
        // floorDiv turns local block bounds into chunk offsets from cx,cz. Example: minX 14, maxX
        // 18 gives offsets 0 and 1. The pieces are then 14..15 in offset 0 and 0..2 in offset 1.
        int minChunkX = Math.floorDiv(region.minX(), 16);
        int maxChunkX = Math.floorDiv(region.maxX(), 16);
        int minChunkZ = Math.floorDiv(region.minZ(), 16);
        int maxChunkZ = Math.floorDiv(region.maxZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                int minX = Math.max(0, region.minX() - (chunkX << 4));
                int maxX = Math.min(15, region.maxX() - (chunkX << 4));
                int minZ = Math.max(0, region.minZ() - (chunkZ << 4));
                int maxZ = Math.min(15, region.maxZ() - (chunkZ << 4));
                if (minX > maxX || minZ > maxZ) continue;
                // Each piece's center is shifted into its own chunk's frame while Y is unchanged.
                // Seed and cuboid carry over, so all pieces of one structure share a seed.
                StructureHider.Region local = new StructureHider.Region(
                        minX, maxX, region.minY(), region.maxY(), minZ, maxZ,
                        region.centerX() - (chunkX << 4),
                        region.centerY(),
                        region.centerZ() - (chunkZ << 4),
                        region.seed(), region.cuboid()
                );
                out.add(new Split(chunkKey(cx + chunkX, cz + chunkZ), local));
            }
        }
        return out;
    }

    private record Split(long key, StructureHider.Region region) {
    }

    static long chunkKey(int cx, int cz) {
        // cx goes in the high 32 bits and cz in the low 32 bits; masking stops a negative cz from
        // sign-extending over cx. Example: cx = -1, cz = 2 gives 0xFFFFFFFF00000002.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    static int chunkX(long key) {
        // An arithmetic shift restores cx's sign, and truncating to int recovers cz.
        return (int) (key >> 32);
    }

    static int chunkZ(long key) {
        return (int) key;
    }
}
