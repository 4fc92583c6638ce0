// Stand-in for the game server's API.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a command's last argument; null means player names. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
