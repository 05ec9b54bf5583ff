// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Keeps only entity id and position, with no setters; PacketEvents also carries UUID, type,
 * rotation, data and velocity.
 */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private final int entityId;
    private final Vector3d position;

    public WrapperPlayServerSpawnEntity(int entityId, Vector3d position) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.position = position;
    }

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        this(((WrapperPlayServerSpawnEntity) event.getLastUsedWrapper()).entityId, ((WrapperPlayServerSpawnEntity) event.getLastUsedWrapper()).position);
        event.setLastUsedWrapper(this);
    }

    public int getEntityId() { return entityId; }

    public Vector3d getPosition() { return position; }
}
