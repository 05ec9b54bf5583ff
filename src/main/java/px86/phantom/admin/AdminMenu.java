/*
 * Shows a nine-slot chest inventory with toggle, reload and refresh buttons, and runs the static
 * actions that AdminCommands uses when one of them is clicked. One inventory instance is shared by
 * every viewer. It is redrawn before each open and after each handled click, so the dye colour and
 * the label follow the armed state. The class is its own InventoryHolder, which is how onClick
 * recognises clicks in this menu.
 */
package px86.phantom.admin;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import px86.phantom.Phantom;

/** One-row chest menu with the toggle, reload and refresh actions of {@code /phantom}. */
public final class AdminMenu implements Listener, InventoryHolder {

    /**
     * These are indexes in the nine-slot top row; onClick compares them with raw slots, which
     * count the top inventory first.
     */
    static final int TOGGLE_SLOT = 2;
    static final int RELOAD_SLOT = 4;
    static final int REFRESH_SLOT = 6;

    private final Phantom plugin;
    private final Inventory inventory;

    public AdminMenu(Phantom plugin) {
        this.plugin = plugin;
        this.inventory = Bukkit.createInventory(this, 9, Component.text("Phantom"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        render();
        player.openInventory(inventory);
    }

    private void render() {
        boolean on = plugin.isArmed();
        inventory.setItem(TOGGLE_SLOT, item(on ? Material.LIME_DYE : Material.GRAY_DYE, "Phantom: " + (on ? "on" : "off")));
        inventory.setItem(RELOAD_SLOT, item(Material.BOOK, "Reload configuration"));
        inventory.setItem(REFRESH_SLOT, item(Material.COMPASS, "Refresh players"));
    }

    private static ItemStack item(Material material, String name) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> meta.displayName(Component.text(name)));
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The identity check limits handling to views of this menu. event.getInventory() is the
        // top inventory, so clicks in the player's own inventory below are also cancelled.
        if (event.getInventory().getHolder() != this) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots 9 and above belong to the player's inventory, and empty top slots have no
        // action, so both fall to default and return without a redraw.
        switch (event.getRawSlot()) {
            case TOGGLE_SLOT -> AdminCommands.toggle(plugin, player);
            case RELOAD_SLOT -> AdminCommands.reload(plugin, player);
            case REFRESH_SLOT -> AdminCommands.refresh(plugin, player);
            default -> { return; }
        }
        // Redraws after the action so that a toggle at once shows the new dye and label to
        // everyone viewing the shared inventory.
        render();
    }
}
