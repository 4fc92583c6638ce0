// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player chats; unless cancelled the message reaches everyone. */
public class AsyncPlayerChatEvent extends CancellablePlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
