// Stand-in for the game server's API.
package org.bukkit.entity;

/** Kinds of entity. */
public enum EntityType {
    PLAYER
}
