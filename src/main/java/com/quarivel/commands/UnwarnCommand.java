/*
 * Handles the /unwarn command: after a permission check it parses the first argument as a numeric
 * warning ID, builds a reason from the remaining arguments or the configured default, and asks the
 * warning manager to clear that warning on the sender's behalf. On success it logs the action,
 * confirms to the sender and, when the config enables it, broadcasts a line whose player name is
 * fetched from the database by the same ID. On failure it sends one combined error message, and
 * every path returns true, so Bukkit never prints the command's registered usage text.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnwarnCommand implements CommandExecutor {
    
    /**
     * Shared plugin instance that supplies the config, warning and database managers, the logger
     * and the system UUID.
     */
    private final QuariVel plugin;
    
    public UnwarnCommand(QuariVel plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Helper to get staff name for messages/logs.
     * Returns "Console" for non-player senders.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String prefix = plugin.getConfigManager().getPrefix();
        
        if (!sender.hasPermission("quarivel.unwarn")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }
        
        // Only the ID is required; the second usage line points staff to /history to find the ID.
        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(prefix + "&cUsage: /unwarn <id> [reason]"));
            sender.sendMessage(MessageUtils.colorize(prefix + "&7Use &e/history <player> &7to find the warning ID."));
            return true;
        }
        
        int warningId;
        try {
            // Any text that is not an int, such as "abc" or "1.5", is rejected here. Something
            // like "-3" parses and is passed on unchanged.
            warningId = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(MessageUtils.colorize(prefix + "&cInvalid warning ID: &f" + args[0]));
            return true;
        }
        
        // The reason for the unwarn
        String reason = plugin.getConfigManager().getDefaultReason("unwarn");
        if (args.length > 1) {
            // Every word after the ID becomes the reason, so ["12", "spam", "appeal"] gives "spam
            // appeal".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)); 
        }
        
        // Get the UUID of the staff member, using SYSTEM UUID for console
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getSystemUUID();
        
        // Call the method in WarningManager to unwarn
        boolean success = plugin.getWarningManager().unwarnPlayer(
            warningId, 
            senderUUID, 
            reason 
        );
        
        // A false result is reported with the single message below, which does not tell a missing
        // ID apart from an already cleared one or an error.
        if (success) {
            plugin.getLogger().info(getStaffName(sender) + " cleared warning ID " + warningId + " for: " + reason);
            
            // Success message to the sender
            String successMessage = plugin.getConfigManager().getSuccessMessage("unwarn")
                .replace("{id}", String.valueOf(warningId));
            sender.sendMessage(MessageUtils.colorize(successMessage));
            
            // Broadcast message
            if (plugin.getConfigManager().isUnwarnBroadcastEnabled()) {
                // The {player} value comes from a fresh database lookup of the warning ID, taken
                // after the unwarn has succeeded.
                String broadcast = plugin.getConfigManager().getUnwarnBroadcastFormat()
                    .replace("{id}", String.valueOf(warningId))
                    .replace("{player}", plugin.getDatabaseManager().getWarningById(warningId).getPlayerName())
                    .replace("{staff}", getStaffName(sender));
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            // Failure message (warning ID not found or already cleared)
            sender.sendMessage(MessageUtils.colorize(prefix + "&cWarning ID &f" + warningId + " &cnot found, already cleared, or an error occurred."));
        }
        
        return true;
    }
}
