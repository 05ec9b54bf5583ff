// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerChunkData extends PacketWrapper<WrapperPlayServerChunkData> {
    private Column column;

    public WrapperPlayServerChunkData(Column column) {
        super(PacketType.Play.Server.CHUNK_DATA);
        this.column = column;
    }

    // Like a fresh decode: the listener gets its own sections, so in-place edits stay off the sent
    // packet unless it is re-encoded.
    public WrapperPlayServerChunkData(PacketSendEvent event) {
        this(copy(((WrapperPlayServerChunkData) event.getLastUsedWrapper()).column));
        event.setLastUsedWrapper(this);
    }

    public Column getColumn() { return column; }

    public void setColumn(Column column) { this.column = column; }

    /**
     * Every section comes back as a Chunk_v1_18, whatever its type, and the heightmaps are passed
     * on shared, not copied, whereas a decode from bytes builds every object afresh.
     */
    private static Column copy(Column c) {
        if (c == null) return null;
        BaseChunk[] s = c.getChunks() == null ? null : c.getChunks().clone();
        for (int i = 0; s != null && i < s.length; i++) {
            if (s[i] == null) continue;
            Chunk_v1_18 n = new Chunk_v1_18();
            for (int j = 0; j < 4096; j++) n.set(j & 15, j >> 8, (j >> 4) & 15, s[i].getBlockId(j & 15, j >> 8, (j >> 4) & 15));
            s[i] = n;
        }
        TileEntity[] t = c.getTileEntities() == null ? null : c.getTileEntities().clone();
        int x = c.getX(), z = c.getZ();
        boolean f = c.isFullChunk();
        if (c.getBiomeDataInts() != null) return new Column(x, z, f, s, t, c.getHeightMaps(), c.getBiomeDataInts().clone());
        if (c.getBiomeDataBytes() != null) return new Column(x, z, f, s, t, c.getHeightMaps(), c.getBiomeDataBytes().clone());
        if (c.getHeightmaps() != null) return new Column(x, z, f, s, t, c.getHeightmaps());
        return c.hasHeightMaps() ? new Column(x, z, f, s, t, c.getHeightMaps()) : new Column(x, z, f, s, t);
    }
}
