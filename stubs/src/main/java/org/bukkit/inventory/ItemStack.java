// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.inventory;

import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Component name;
    public ItemStack(Material type) { this.type = type; }
    public Material getType() { return type; }
    public ItemMeta getItemMeta() { Meta m = new Meta(); m.name = name; return m; }
    /**
     * Always returns true here, even for AIR. In Paper, AIR has no meta, so editMeta returns false
     * for it.
     */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) { Meta m = (Meta) getItemMeta(); consumer.accept(m); name = m.name; return true; }

    private static final class Meta implements ItemMeta {
        Component name;
        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
    }
}
