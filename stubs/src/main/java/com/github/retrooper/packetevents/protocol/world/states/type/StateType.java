// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.states.type;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

public class StateType {
    private final String name;
    private final WrappedBlockState state;

    StateType(String name, int id) {
        this.name = name;
        this.state = new WrappedBlockState(this, id);
    }

    public String getName() { return name; }

    /**
     * Only global id 0 counts as air here, while PacketEvents also treats cave and void air as
     * air.
     */
    public boolean isAir() { return state.getGlobalId() == 0; }

    public WrappedBlockState createBlockState() { return state; }
}
