// Stand-in for the game server's API.
package org.bukkit.entity;

/** A boat a player may ride. */
public interface Boat extends Entity {
}
