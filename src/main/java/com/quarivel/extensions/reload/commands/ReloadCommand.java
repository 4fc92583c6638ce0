/*
 * Handles the reload command. A sender without "quarivel.reload" gets a red refusal. Anyone else
 * gets a start notice, then the extension's cascading reload runs on the spot, then a completion
 * notice. Every path returns true, so Bukkit never prints the usage text.
 */
package com.quarivel.extensions.reload.commands;

import com.quarivel.extensions.reload.ReloadExtension;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ReloadCommand implements CommandExecutor {

    private final ReloadExtension extension;

    public ReloadCommand(ReloadExtension extension) {
        this.extension = extension;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!sender.hasPermission("quarivel.reload")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to reload QuariVel.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "[QuariVel] Reloading configuration and extensions...");

        extension.reloadConfig();

        // Sent even when some extension failed to reload, since those failures are only logged.
        sender.sendMessage(ChatColor.GREEN + "[QuariVel] Reload complete!");
        return true;
    }
}
