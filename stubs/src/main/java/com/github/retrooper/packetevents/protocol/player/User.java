// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class User {
    private final UUID uuid;

    public User(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
}
