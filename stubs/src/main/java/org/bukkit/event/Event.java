// Stand-in for the game server's API.
package org.bukkit.event;

/** Something that happens on the server, passed to listeners. */
public abstract class Event {
}
