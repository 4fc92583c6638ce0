// Stand-in for the game server's API.
package org.bukkit;


import org.bukkit.block.Block;

/** A world of blocks. */
public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    int getHighestBlockYAt(int x, int z);

    int getMinHeight();

    int getMaxHeight();

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
