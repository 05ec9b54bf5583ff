// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * Holds only the listed constants, so matchMaterial gives null for any other material name that
 * Paper knows.
 */
public enum Material {
    AIR, STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE, TUFF, CALCITE, DRIPSTONE_BLOCK, DIRT, COARSE_DIRT,
    GRASS_BLOCK, GRAVEL, BEDROCK, COBBLESTONE, MOSSY_COBBLESTONE, SPAWNER, CHEST, TRAPPED_CHEST, COBWEB,
    DIAMOND_ORE,
    DIAMOND, LIME_DYE, GRAY_DYE, BOOK, COMPASS;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    public boolean isBlock() { return ordinal() < DIAMOND.ordinal(); }
    public boolean isAir() { return this == AIR; }
    public NamespacedKey getKey() { return key; }
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block: " + this);
        return () -> this;
    }
    public static Material matchMaterial(String name) {
        String n = name.toLowerCase(Locale.ROOT).startsWith("minecraft:") ? name.substring(10) : name;
        // Unlike Bukkit's matchMaterial, non-word characters are not stripped here, and the prefix
        // check ignores case.
        try { return valueOf(n.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_")); } catch (IllegalArgumentException e) { return null; }
    }
}
