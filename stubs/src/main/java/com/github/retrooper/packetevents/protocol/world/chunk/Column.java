// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import java.util.Map;

public class Column {
    private final int x, z;
    private final boolean fullChunk;
    private final BaseChunk[] chunks;
    private final TileEntity[] tileEntities;
    private boolean hasHeightMaps, hasBiomeData;
    private NBTCompound heightMaps;
    private Map<HeightmapType, long[]> heightmaps;
    private int[] biomeDataInts;
    private byte[] biomeData;

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities) {
        this.x = x;
        this.z = z;
        this.fullChunk = fullChunk;
        this.chunks = chunks;
        this.tileEntities = tileEntities;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities, NBTCompound heightMaps) {
        this(x, z, fullChunk, chunks, tileEntities);
        this.heightMaps = heightMaps;
        hasHeightMaps = true;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities, NBTCompound heightMaps, int[] biomeDataInts) {
        this(x, z, fullChunk, chunks, tileEntities, heightMaps);
        this.biomeDataInts = biomeDataInts;
        hasBiomeData = true;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities, NBTCompound heightMaps, byte[] biomeData) {
        this(x, z, fullChunk, chunks, tileEntities, heightMaps);
        this.biomeData = biomeData;
        hasBiomeData = true;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities, Map<HeightmapType, long[]> heightmaps) {
        this(x, z, fullChunk, chunks, tileEntities);
        this.heightmaps = heightmaps;
        hasHeightMaps = true;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isFullChunk() { return fullChunk; }

    public BaseChunk[] getChunks() { return chunks; }

    public TileEntity[] getTileEntities() { return tileEntities; }

    public boolean hasHeightMaps() { return hasHeightMaps; }

    public NBTCompound getHeightMaps() { return heightMaps; }

    public Map<HeightmapType, long[]> getHeightmaps() { return heightmaps; }

    public boolean hasBiomeData() { return hasBiomeData; }

    public int[] getBiomeDataInts() { return biomeDataInts; }

    public byte[] getBiomeDataBytes() { return biomeData; }
}
