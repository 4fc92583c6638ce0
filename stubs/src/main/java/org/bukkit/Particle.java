// Stand-in for the game server's API.
package org.bukkit;

/** Particle kinds the plug-in shows. */
public enum Particle {
    FLAME, SMOKE, CRIT
}
