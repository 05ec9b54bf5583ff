// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity who;
    private final Inventory top;
    private final int slot;
    private boolean cancel;
    /**
     * Takes the top inventory and raw slot; Bukkit's takes an InventoryView, slot type, click and
     * action.
     */
    public InventoryClickEvent(HumanEntity who, Inventory top, int rawSlot) { this.who = who; this.top = top; slot = rawSlot; }
    public Inventory getInventory() { return top; }
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return slot; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
