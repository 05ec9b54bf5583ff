// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent {
    private final User user;
    private final Object player;
    final PacketWrapper<?> original;
    private PacketWrapper<?> lastUsed;
    private boolean cancelled, reEncode;

    /**
     * Built from an already decoded wrapper; PacketEvents builds the event from the raw packet
     * buffer instead.
     */
    public PacketSendEvent(User user, Object player, PacketWrapper<?> packet) {
        this.user = user;
        this.player = player;
        this.original = this.lastUsed = packet;
    }

    public PacketTypeCommon getPacketType() { return original.getPacketType(); }

    public User getUser() { return user; }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public void markForReEncode(boolean reEncode) { this.reEncode = reEncode; }

    public boolean needsReEncode() { return reEncode; }

    public PacketWrapper<?> getLastUsedWrapper() { return lastUsed; }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) { this.lastUsed = wrapper; }
}
