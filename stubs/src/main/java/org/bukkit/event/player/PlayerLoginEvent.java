// Stand-in for the game server's API.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

/** A player tries to log in; a result other than ALLOWED refuses the login. */
public class PlayerLoginEvent extends PlayerEvent {
    /** Outcome of a login. */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player, InetAddress address) {
        super(player);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String kickMessage) {
        this.kickMessage = kickMessage;
    }
}
