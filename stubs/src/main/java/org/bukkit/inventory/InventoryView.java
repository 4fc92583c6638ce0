// Stand-in for the game server's API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

import standin.StandInInventory;

/**
 * The screen a player has open: the top inventory above the player's own.
 */
public class InventoryView {

    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    /** The title the top inventory was created with. */
    public String getTitle() {
        return top instanceof StandInInventory ? ((StandInInventory) top).getTitle() : "";
    }
}
