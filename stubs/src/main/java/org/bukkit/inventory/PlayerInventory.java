// Stand-in for the game server's API.
package org.bukkit.inventory;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, and
 * 40 off-hand.
 */
public interface PlayerInventory extends Inventory {

    /** Boots, leggings, chestplate and helmet, in that order. */
    ItemStack[] getArmorContents();

    ItemStack getChestplate();

    /** The held hotbar item; an AIR stack when empty. */
    ItemStack getItemInMainHand();

    /** The off-hand item; an AIR stack when empty. */
    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
