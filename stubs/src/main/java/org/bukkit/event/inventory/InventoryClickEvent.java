// Stand-in for the game server's API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of the open view. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final int slot;
    private final Inventory clicked;
    private final boolean right;
    private boolean cancelled;

    /** Raw slots below the top size are the top inventory's; the rest map onto the player's. */
    public InventoryClickEvent(InventoryView view, Player player, int rawSlot, boolean right) {
        super(view, player);
        this.rawSlot = rawSlot;
        this.right = right;
        int top = view.getTopInventory().getSize();
        // A negative raw slot, such as a click outside the window, counts as the top inventory
        // here. Bukkit gives a null clicked inventory for such a click.
        if (rawSlot < top) {
            clicked = view.getTopInventory();
            slot = rawSlot;
        } else {
            clicked = player.getInventory();
            int s = rawSlot - top;
            slot = s < 27 ? s + 9 : s - 27;
        }
    }

    public HumanEntity getWhoClicked() {
        return who();
    }

    public int getSlot() {
        return slot;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public ItemStack getCurrentItem() {
        return slot < clicked.getSize() ? clicked.getItem(slot) : null;
    }

    public boolean isRightClick() {
        return right;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
