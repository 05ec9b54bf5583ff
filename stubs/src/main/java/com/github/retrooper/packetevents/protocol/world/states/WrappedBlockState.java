// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import java.util.ArrayList;
import java.util.List;

public class WrappedBlockState {
    private static final List<WrappedBlockState> BY_ID = new ArrayList<>(); // filled while StateTypes initialises
    private final StateType type;
    private final int globalId;

    // Only StateType calls this (one state per block type, global id = registry index).
    public WrappedBlockState(StateType type, int globalId) {
        this.type = type;
        this.globalId = globalId;
        if (globalId == BY_ID.size()) BY_ID.add(this);
    }

    public static WrappedBlockState getByString(String string) {
        int i = string.indexOf('[');
        StateType t = StateTypes.getByName(i < 0 ? string.trim() : string.substring(0, i).trim());
        return (t == null ? StateTypes.AIR : t).createBlockState();
    }

    public static WrappedBlockState getByGlobalId(int globalId) {
        StateType air = StateTypes.AIR; // makes sure the registry is filled
        return globalId > 0 && globalId < BY_ID.size() ? BY_ID.get(globalId) : air.createBlockState();
    }

    public int getGlobalId() { return globalId; }

    public StateType getType() { return type; }
}
