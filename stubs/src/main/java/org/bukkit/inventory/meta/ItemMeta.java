// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
}
