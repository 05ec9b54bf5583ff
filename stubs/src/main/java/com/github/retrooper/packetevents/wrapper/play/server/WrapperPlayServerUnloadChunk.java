// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerUnloadChunk extends PacketWrapper<WrapperPlayServerUnloadChunk> {
    private final int chunkX, chunkZ;

    public WrapperPlayServerUnloadChunk(int chunkX, int chunkZ) {
        super(PacketType.Play.Server.UNLOAD_CHUNK);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public WrapperPlayServerUnloadChunk(PacketSendEvent event) {
        // Reads only from the event's last used wrapper, so a null wrapper throws here, whereas
        // PacketEvents reads the packet buffer in that case.
        this(((WrapperPlayServerUnloadChunk) event.getLastUsedWrapper()).chunkX, ((WrapperPlayServerUnloadChunk) event.getLastUsedWrapper()).chunkZ);
        event.setLastUsedWrapper(this);
    }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }
}
