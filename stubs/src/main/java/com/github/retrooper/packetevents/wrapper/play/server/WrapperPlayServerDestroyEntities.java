// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    /**
     * Final with no setter, unlike PacketEvents, which has setEntityIds.
     */
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        this(((WrapperPlayServerDestroyEntities) event.getLastUsedWrapper()).entityIds.clone());
        event.setLastUsedWrapper(this);
    }

    public int[] getEntityIds() { return entityIds; }
}
