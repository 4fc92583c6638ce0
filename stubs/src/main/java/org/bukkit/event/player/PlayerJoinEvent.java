// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has joined. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
