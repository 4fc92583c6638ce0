// Stand-in for the game server's API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/** A player closes the open view. */
public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view, Player player) {
        super(view, player);
    }

    public HumanEntity getPlayer() {
        return who();
    }
}
