// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player leaves. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
