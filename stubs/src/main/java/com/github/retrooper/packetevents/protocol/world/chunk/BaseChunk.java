// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.chunk;

public interface BaseChunk {
    int getBlockId(int x, int y, int z);

    void set(int x, int y, int z, int combinedID);

    boolean isEmpty();
}
