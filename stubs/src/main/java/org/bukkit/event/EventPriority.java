// Stand-in for the game server's API.
package org.bukkit.event;

/** Order in which handlers run, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
