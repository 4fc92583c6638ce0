// Stand-in for the game server's API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known by name or id, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    Player getPlayer();
}
