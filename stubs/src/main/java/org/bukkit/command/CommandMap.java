// Stand-in for the game server's API.
package org.bukkit.command;

/** The server's commands by name and alias. */
public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
