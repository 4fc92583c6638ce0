/*
 * Disconnects an online player with the configured kick message carrying the reason, then confirms
 * to the sender, logs the kick and, when enabled, broadcasts it. Unlike the ban commands it calls
 * no manager and does not look up offline players.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /kick <player> [reason]: disconnects an online player.
 */
public class KickCommand implements CommandExecutor {

    private final QuariVel plugin;

    public KickCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-player senders appear as "Console" in the log and broadcast.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.kick")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("kick")));
            return true;
        }

        // Only an online player can be kicked.
        Player target = plugin.getServer().getPlayer(args[0]);
        // An offline or unknown name gets the player-offline message, not the not-found message
        // that CommandTargets sends.
        if (target == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPlayerOfflineMessage()));
            return true;
        }
        // The server's name for the player is used in messages, not the argument as typed.
        String targetName = target.getName();

        String reason = plugin.getConfigManager().getDefaultReason("kick");
        if (args.length > 1) {
            // All words after the name join into the reason, so "/kick <player> go outside" gives
            // "go outside".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // Only {reason} is filled into the kick text, and the kick happens before the sender is
        // told.
        target.kickPlayer(MessageUtils.colorize(plugin.getConfigManager().getKickMessage().replace("{reason}", reason)));

        String successMessage = plugin.getConfigManager().getSuccessMessage("kick")
                .replace("{player}", targetName);
        sender.sendMessage(MessageUtils.colorize(successMessage));

        plugin.getLogger().info(getStaffName(sender) + " kicked " + targetName + " for: " + reason);

        if (plugin.getConfigManager().isKickBroadcastEnabled()) {
            String broadcast = plugin.getConfigManager().getKickBroadcastFormat()
                    .replace("{player}", targetName)
                    .replace("{staff}", getStaffName(sender))
                    .replace("{reason}", reason);
            Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
        }

        return true;
    }
}
