// Replacement for PacketEvents 2.11.2 (own code, same names and signatures): not PacketEvents' code.
package com.github.retrooper.packetevents.protocol.world.states.type;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Declares only 21 types, one state each, with the global id in declaration order (air 0);
 * PacketEvents takes ids from version mappings.
 */
public class StateTypes {
    private static final Map<String, StateType> BY_NAME = new LinkedHashMap<>(); // insertion order = global id

    public static final StateType AIR = t("air"), STONE = t("stone"), GRANITE = t("granite"), DIORITE = t("diorite"),
            ANDESITE = t("andesite"), DEEPSLATE = t("deepslate"), TUFF = t("tuff"), CALCITE = t("calcite"),
            DRIPSTONE_BLOCK = t("dripstone_block"), DIRT = t("dirt"), COARSE_DIRT = t("coarse_dirt"),
            GRASS_BLOCK = t("grass_block"), GRAVEL = t("gravel"), BEDROCK = t("bedrock"), COBBLESTONE = t("cobblestone"),
            MOSSY_COBBLESTONE = t("mossy_cobblestone"), SPAWNER = t("spawner"), CHEST = t("chest"),
            TRAPPED_CHEST = t("trapped_chest"), COBWEB = t("cobweb"), DIAMOND_ORE = t("diamond_ore");

    private static StateType t(String name) {
        StateType type = new StateType(name, BY_NAME.size());
        BY_NAME.put(name, type);
        return type;
    }

    public static StateType getByName(String name) {
        if (name == null) return null;
        String key = name.toLowerCase(Locale.ROOT);
        return BY_NAME.get(key.startsWith("minecraft:") ? key.substring(10) : key);
    }
}
