// Stand-in for the Bukkit API: a player clicks a slot of the inventory that is open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final Player whoClicked;
    private final int slot;
    private final ItemStack currentItem;
    private final String click;
    private boolean cancelled;

    /**
     * click is "left", "right" or "shift"; a shift-click counts as a left click too.
     */
    public InventoryClickEvent(Player whoClicked, int slot, ItemStack currentItem, String click) {
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.currentItem = currentItem;
        this.click = click;
    }

    public Player getWhoClicked() {
        return whoClicked;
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
