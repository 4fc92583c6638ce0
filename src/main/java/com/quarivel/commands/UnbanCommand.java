/*
 * Lifts a named player's active ban. It resolves the target through CommandTargets, refuses one
 * who is not currently banned, and passes the issuer and reason to BanManager. On success the
 * sender is told, and the unban is logged with its reason and, when enabled, broadcast. The
 * broadcast format receives only the player and staff names.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /unban <player> [reason]: lifts a player's active ban.
 */
public class UnbanCommand implements CommandExecutor {

    private final QuariVel plugin;

    public UnbanCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-player senders are named "Console" in the log and broadcast.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.unban")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("unban")));
            return true;
        }

        // A null target means the not-found message has already been sent.
        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : args[0];

        BanManager banManager = plugin.getBanManager();
        // Only an active ban can be lifted, and this check runs before the reason is built.
        if (!banManager.isBanned(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis not currently banned."));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("unban");
        if (args.length > 1) {
            // All words after the name make up the reason, so "/unban <player> appeal accepted"
            // gives "appeal accepted".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // Non-player senders are recorded with the plugin's console UUID as the issuer.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // The issuer and reason are passed to BanManager; a false return sends the failure message
        // instead.
        if (banManager.unbanPlayer(targetUUID, senderUUID, reason)) {
            String successMessage = plugin.getConfigManager().getSuccessMessage("unban")
                    .replace("{player}", targetName);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " unbanned " + targetName + " for: " + reason);

            if (plugin.getConfigManager().isUnbanBroadcastEnabled()) {
                // {reason} is not filled here, so the reason reaches only the log.
                String broadcast = plugin.getConfigManager().getUnbanBroadcastFormat()
                        .replace("{player}", targetName)
                        .replace("{staff}", getStaffName(sender));
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to unban &f" + targetName + "."));
        }

        return true;
    }
}
