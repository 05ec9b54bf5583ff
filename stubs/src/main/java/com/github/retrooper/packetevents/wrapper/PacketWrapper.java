// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

// No bytes: a wrapper carries its fields. Subclasses built from an event copy the fields of the
// event's last used wrapper, then become it.
public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) { this.packetType = packetType; }

    public PacketTypeCommon getPacketType() { return packetType; }
}
