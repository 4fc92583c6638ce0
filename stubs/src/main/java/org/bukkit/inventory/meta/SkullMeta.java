// Stand-in for the game server's API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/**
 * Meta of a player head, which can show a player.
 */
public interface SkullMeta extends ItemMeta {

    boolean hasOwner();

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);
}
