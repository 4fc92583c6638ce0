// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is about to run a command line (starting with /). */
public class PlayerCommandPreprocessEvent extends CancellablePlayerEvent {
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
