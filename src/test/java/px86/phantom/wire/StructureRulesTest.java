/*
 * Checks room detection on a hand-built 24-section column. The column is filled with stone up to y
 * 59, with a room placed at y 29 to 31 around a spawner at 8, 30, 8. The tests cover the
 * thresholds for dungeons and mineshafts and how applyRegions repaints the room and drops its tile
 * entities. They also check the distance filter in HiddenBook and how it records and pulls a room
 * that spans two chunks.
 */
package px86.phantom.wire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** StructureHider's room detection and HiddenBook's distance and chunk-split rules. */
class StructureRulesTest {

    /**
     * With 24 sections this gives world Y from -64 to 255.
     */
    private static final int MIN_Y = -64;

    private final BaseChunk[] sections = new BaseChunk[24];

    private Column stoneColumn(TileEntity... tiles) {
        // Fresh sections are made for each column, so no blocks from an earlier test remain.
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new Chunk_v1_18();
        }
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    set(x, y, z, StateTypes.STONE);
                }
            }
        }
        return new Column(0, 0, true, sections, tiles);
    }

    private void set(int x, int y, int z, StateType type) {
        // World Y to section and row. For y 30, (30 + 64) >> 4 = 5 and (30 + 64) & 15 = 14.
        sections[(y - MIN_Y) >> 4].set(x, (y - MIN_Y) & 15, z, type.createBlockState().getGlobalId());
    }

    private void room(StateType floor, int floorCount, StateType extra, int extraCount) {
        // Floor blocks fill rows of 8 starting at x 4, so 20 blocks cover z 4 to 6. Extra blocks
        // go in a line along x at y 31.
        for (int i = 0; i < floorCount; i++) set(4 + i % 8, 29, 4 + i / 8, floor);
        for (int i = 0; i < extraCount; i++) set(4 + i, 31, 4, extra);
        set(8, 30, 8, StateTypes.SPAWNER);
    }

    private String blockAt(Column column, int x, int y, int z) {
        int id = column.getChunks()[(y - MIN_Y) >> 4].getBlockId(x, (y - MIN_Y) & 15, z);
        return WrappedBlockState.getByGlobalId(id).getType().getName();
    }

    @Test
    void dungeonNeedsCobblestoneAndMossOrAChest() {
        Column column = stoneColumn();
        room(StateTypes.COBBLESTONE, 20, StateTypes.MOSSY_COBBLESTONE, 1);
        // One mossy block is below the minimum of 2, so no room is found; the chest then counts in
        // place of the moss.
        assertTrue(StructureHider.findDungeonRegions(column, MIN_Y, 5, 2).isEmpty());
        set(9, 30, 8, StateTypes.CHEST);
        List<StructureHider.Region> regions = StructureHider.findDungeonRegions(column, MIN_Y, 5, 2);
        assertEquals(1, regions.size());
        assertEquals(30, regions.get(0).centerY());
    }

    @Test
    void mineshaftNeedsEnoughCobwebs() {
        Column column = stoneColumn();
        room(StateTypes.STONE, 1, StateTypes.COBWEB, 5);
        // Five cobwebs are below the minimum of six, and the sixth makes the room count.
        assertTrue(StructureHider.findMineshaftRegions(column, MIN_Y, 6).isEmpty());
        set(4, 32, 4, StateTypes.COBWEB);
        assertEquals(1, StructureHider.findMineshaftRegions(column, MIN_Y, 6).size());
    }

    @Test
    void paintingUsesTheSurroundingStoneAndDropsTileEntitiesInside() {
        // The packed byte holds x 9 in the high nibble and z 8 in the low nibble; with y 30 this
        // is the block next to the spawner.
        TileEntity chest = new TileEntity((byte) ((9 << 4) | 8), (short) 30, 0, new NBTCompound());
        Column column = stoneColumn(chest);
        room(StateTypes.COBBLESTONE, 20, StateTypes.MOSSY_COBBLESTONE, 2);
        int fill = StateTypes.DEEPSLATE.createBlockState().getGlobalId();
        StructureHider.Result result = StructureHider.applyRegions(column, MIN_Y, fill,
                StructureHider.findDungeonRegions(column, MIN_Y, 5, 2));
        assertTrue(result.columnReplaced());
        assertEquals(0, result.column().getTileEntities().length);
        // The room is painted with the surrounding stone, not with the deepslate passed as fill.
        assertEquals("stone", blockAt(result.column(), 8, 30, 8));
        assertEquals("stone", blockAt(result.column(), 6, 29, 6));
    }

    @Test
    void distanceRulesAndChunkSplits() {
        // A spawner at x 14 gives a room that extends past x 15 into chunk 1, 0.
        StructureHider.Region room = StructureHider.Region.aroundSpawner(0, 0, 14, 30, 8);
        // A player six blocks above the room is near, so the room is left out; a player at y 70 is
        // far, so it is kept.
        assertEquals(List.of(), HiddenBook.outsideDistance(new Location(null, 14, 36, 8), 0, 0, List.of(room), 6));
        assertEquals(List.of(room), HiddenBook.outsideDistance(new Location(null, 14, 70, 8), 0, 0, List.of(room), 6));

        HiddenBook book = new HiddenBook();
        UUID viewer = UUID.randomUUID();
        book.addDungeonRegions(viewer, 0, 0, List.of(room));
        // The room is recorded under both chunks it touches.
        assertNotNull(book.dungeonRegions(viewer, 0, 0));
        assertNotNull(book.dungeonRegions(viewer, 1, 0));
        assertEquals(Set.of(), book.pullNearbyAndDrop(viewer, new Location(null, 14, 70, 8), book.dungeonMap(), 6));
        // Once the player is near, both chunk keys are returned and the room is removed from every
        // chunk.
        Set<Long> landed = book.pullNearbyAndDrop(viewer, new Location(null, 20, 33, 8), book.dungeonMap(), 6);
        assertEquals(Set.of(HiddenBook.chunkKey(0, 0), HiddenBook.chunkKey(1, 0)), landed);
        assertNull(book.dungeonRegions(viewer, 1, 0));
        assertTrue(book.dungeonMap().isEmpty());
    }
}
