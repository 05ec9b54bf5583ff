// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

public class TileEntity {
    private final byte packedByte;
    private final short y;

    public TileEntity(byte packedByte, short y, int type, NBTCompound data) { // type and data: not needed here
        this.packedByte = packedByte;
        this.y = y;
    }

    public int getX() { return (packedByte >> 4) & 15; }

    public int getY() { return y; }

    public int getZ() { return packedByte & 15; }
}
