// Stand-in for the game server's API.
package org.bukkit;

/** A 16 x 16 column of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();
}
