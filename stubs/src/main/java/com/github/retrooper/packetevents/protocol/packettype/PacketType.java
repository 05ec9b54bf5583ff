// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    public static final class Play {
        /**
         * Four types only; real PacketEvents lists every packet type.
         */
        public enum Server implements PacketTypeCommon { CHUNK_DATA, UNLOAD_CHUNK, SPAWN_ENTITY, DESTROY_ENTITIES }
    }
}
