/*
 * Lifts a player's mute for /unmute. After the permission and argument checks it resolves the
 * target through CommandTargets.find and refuses when MuteManager reports no active mute.
 * Otherwise it asks MuteManager to unmute, passing the staff UUID and the reason. Only a
 * successful unmute messages the target, if they are online, confirms to the sender and writes a
 * log line; a failed one only tells the sender.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.MuteManager;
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
 * Handles /unmute <player> [reason]: lifts a player's active mute.
 */
public class UnmuteCommand implements CommandExecutor {

    private final QuariVel plugin;

    public UnmuteCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.unmute")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("unmute")));
            return true;
        }

        // A null target ends the command here, with no further message from this class.
        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        // getName can be null for a player the server has no name for, so the typed argument is
        // used for messages and the log instead.
        String targetName = target.getName() != null ? target.getName() : args[0];

        MuteManager muteManager = plugin.getMuteManager();
        // Checked before unmuting, so a player who is not muted gets a clear notice rather than
        // the generic failure message below.
        if (!muteManager.isMuted(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis not currently muted."));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("unmute");
        // The words after the name form the reason, so "/unmute Steve appeal accepted" gives
        // "appeal accepted"; with only a name, the configured default stays.
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // A sender that is not a player is recorded under the plugin's console UUID.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        if (muteManager.unmutePlayer(targetUUID, senderUUID, reason)) {
            // The target may be offline, in which case nobody is messaged here.
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            if (onlineTarget != null) {
                onlineTarget.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUnmuteMessage()));
            }

            String successMessage = plugin.getConfigManager().getSuccessMessage("unmute")
                    .replace("{player}", targetName);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " unmuted " + targetName + " for: " + reason);
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to unmute &f" + targetName + "."));
        }

        return true;
    }
}
