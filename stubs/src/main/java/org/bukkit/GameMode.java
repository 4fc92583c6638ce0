// Stand-in for the game server's API.
package org.bukkit;

/** How a player plays. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
