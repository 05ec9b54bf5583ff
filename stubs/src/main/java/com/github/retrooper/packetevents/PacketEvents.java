// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api;

    public static PacketEventsAPI<?> getAPI() { return api; }

    public static void setAPI(PacketEventsAPI<?> api) { PacketEvents.api = api; }
}
