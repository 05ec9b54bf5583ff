// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    public PacketListenerCommon(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketSend(PacketSendEvent event) {}
}
