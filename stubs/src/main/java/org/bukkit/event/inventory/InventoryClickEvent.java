// Stand-in for the Bukkit API: a player clicks a slot of the open inventory or of their own.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final Player whoClicked;
    private final Inventory inventory;
    private final Inventory clickedInventory;
    private final int slot;
    private final ItemStack currentItem;
    private final String click;
    private boolean cancelled;

    /**
     * slot is an index of clickedInventory; click is "left", "right" or "shift", and a shift-click
     * counts as a left click too.
     */
    public InventoryClickEvent(Player whoClicked, Inventory clickedInventory, int slot, String click) {
        this.whoClicked = whoClicked;
        this.inventory = whoClicked.getOpenInventory();
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.currentItem = clickedInventory.getItem(slot);
        this.click = click;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    /**
     * The inventory open above the player's own, as the view's top inventory.
     */
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public boolean isLeftClick() {
        return !isRightClick();
    }

    public boolean isRightClick() {
        return click.equals("right");
    }

    public boolean isShiftClick() {
        return click.equals("shift");
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
