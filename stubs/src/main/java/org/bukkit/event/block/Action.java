// Stand-in for the game server's API.
package org.bukkit.event.block;

/** What a player's click did. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
