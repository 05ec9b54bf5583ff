// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;

/**
 * Stores plain 4096 ids with no palette or block count, unlike PacketEvents.
 */
public class Chunk_v1_18 implements BaseChunk {
    private final int[] ids = new int[4096];

    @Override
    public int getBlockId(int x, int y, int z) { return ids[y << 8 | z << 4 | x]; }

    @Override
    public void set(int x, int y, int z, int combinedID) { ids[y << 8 | z << 4 | x] = combinedID; }

    @Override
    public boolean isEmpty() {
        for (int id : ids) if (id != 0) return false;
        return true;
    }
}
