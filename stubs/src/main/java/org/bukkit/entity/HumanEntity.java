// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {
    String getName();
    InventoryView openInventory(Inventory inventory);
}
