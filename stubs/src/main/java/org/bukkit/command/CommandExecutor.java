// Stand-in for the game server's API.
package org.bukkit.command;

/** Runs a command; false makes the server send the usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
