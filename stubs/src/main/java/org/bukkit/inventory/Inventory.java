// Stand-in for the game server's API.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Numbered slots holding item stacks; an empty slot holds null.
 */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    /** Stores a copy of the item; null or AIR empties the slot. */
    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void clear();

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    /** Puts each item into the first empty storage slot; returns those that did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The owner, or null for an inventory created by the server for a screen. */
    InventoryHolder getHolder();
}
