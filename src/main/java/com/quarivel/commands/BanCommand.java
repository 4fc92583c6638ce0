/*
 * Bans a named player with no end date. After the permission and argument checks, it resolves the
 * target through CommandTargets and refuses a player who already has an active ban. It then asks
 * BanManager to store a ban with duration -1. Only when that store succeeds does it kick an online
 * target, reply, log and optionally broadcast; a failed store just sends an error to the sender.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.models.Ban;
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
 * Handles /ban <player> [reason]: bans a player permanently and kicks them if online.
 */
public class BanCommand implements CommandExecutor {

    private final QuariVel plugin;

    public BanCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Any sender that is not a player, such as the console or a command block, is named "Console"
     * in the log and broadcast.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.ban")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("ban")));
            return true;
        }

        // A null result means CommandTargets has already told the sender the player was not found,
        // so nothing more is sent.
        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        // An offline player can have no stored name; the name as typed is then used in every
        // message.
        String targetName = target.getName() != null ? target.getName() : args[0];

        BanManager banManager = plugin.getBanManager();
        if (banManager.isBanned(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis already banned."));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("ban");
        if (args.length > 1) {
            // Every word after the name forms the reason, so "/ban <player> spam and abuse" gives
            // "spam and abuse".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // Non-player senders are recorded with the plugin's console UUID as the issuer.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // A duration of -1 marks the ban as permanent, the same value HistoryCommand prints as
        // "Permanent".
        if (banManager.banPlayer(targetUUID, targetName, senderUUID, reason, -1)) {
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            // The ban is read back so the kick text comes from the stored record; the kick is
            // skipped if the target is offline or no active ban is found.
            Ban ban = banManager.getActiveBan(targetUUID);
            if (onlineTarget != null && ban != null) {
                onlineTarget.kickPlayer(banManager.getKickMessage(ban));
            }

            String successMessage = plugin.getConfigManager().getSuccessMessage("ban")
                    .replace("{player}", targetName);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " banned " + targetName + " for: " + reason);

            if (plugin.getConfigManager().isBanBroadcastEnabled()) {
                String broadcast = plugin.getConfigManager().getBanBroadcastFormat()
                        .replace("{player}", targetName)
                        .replace("{staff}", getStaffName(sender))
                        .replace("{reason}", reason)
                        .replace("{duration}", "Permanent");
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to ban &f" + targetName + "."));
        }

        return true;
    }
}
