/*
 * Mutes a named player with no end date. It resolves the target through CommandTargets, refuses
 * one who is already muted, and asks MuteManager to store a mute with duration -1. On success an
 * online target is told why, the sender gets the success line, and the mute is logged and, when
 * enabled, broadcast with duration "Permanent". On failure only an error goes back to the sender.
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
 * Handles /mute <player> [reason]: mutes a player permanently.
 */
public class MuteCommand implements CommandExecutor {

    private final QuariVel plugin;

    public MuteCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Any non-player sender, such as the console, is named "Console" in the log and broadcast.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.mute")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("mute")));
            return true;
        }

        // A null target means the not-found message was already sent.
        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        // An offline player may have no stored name, in which case the typed name is shown.
        String targetName = target.getName() != null ? target.getName() : args[0];

        MuteManager muteManager = plugin.getMuteManager();
        // The already-muted check runs before the reason is built, so a repeat attempt stores
        // nothing.
        if (muteManager.isMuted(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis already muted."));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("mute");
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // Non-player senders are recorded under the plugin's console UUID.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // -1 is the permanent marker that HistoryCommand prints as "Permanent".
        if (muteManager.mutePlayer(targetUUID, targetName, senderUUID, reason, -1)) {
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            // An offline target is not notified; the mute is only stored.
            if (onlineTarget != null) {
                onlineTarget.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getMuteMessage()
                        .replace("{reason}", reason)));
            }

            String successMessage = plugin.getConfigManager().getSuccessMessage("mute")
                    .replace("{player}", targetName);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " muted " + targetName + " for: " + reason);

            if (plugin.getConfigManager().isMuteBroadcastEnabled()) {
                String broadcast = plugin.getConfigManager().getMuteBroadcastFormat()
                        .replace("{player}", targetName)
                        .replace("{staff}", getStaffName(sender))
                        .replace("{reason}", reason)
                        .replace("{duration}", "Permanent");
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to mute &f" + targetName + "."));
        }

        return true;
    }
}
