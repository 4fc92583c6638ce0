/*
 * Bans a named player for a parsed length of time. The target is resolved first, then the time
 * argument is parsed and refused when it is not positive, and the reason is built. An existing
 * active ban stops the command before BanManager stores the temporary ban. After a successful
 * store an online target is kicked with a message built from the stored ban. The formatted length
 * appears in the reply, the log and the optional broadcast.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.models.Ban;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /tempban <player> <time> <reason>: bans a player for a limited time and kicks them if
 * online.
 */
public class TempBanCommand implements CommandExecutor {

    private final QuariVel plugin;

    public TempBanCommand(QuariVel plugin) {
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
        if (!sender.hasPermission("quarivel.tempban")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // Three arguments are required: player, time and at least one word of reason.
        if (args.length < 3) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("tempban")));
            return true;
        }

        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : args[0];

        // A result of zero or less is refused, so this command never stores the -1 permanent
        // marker.
        long duration = TimeUtils.parseDuration(args[1]);
        if (duration <= 0) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getInvalidDurationMessage()));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("tempban");
        if (args.length > 2) {
            // The reason starts at the third argument, so "/tempban <player> <time> griefing
            // spawn" gives "griefing spawn".
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        BanManager banManager = plugin.getBanManager();
        // This check comes after duration parsing, so an invalid time is reported even for a
        // player who is already banned.
        if (banManager.isBanned(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis already banned."));
            return true;
        }

        if (banManager.tempBanPlayer(targetUUID, targetName, senderUUID, reason, duration)) {
            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            // The stored ban is read back for the kick text; no kick happens if the target is
            // offline or the read finds nothing.
            Ban ban = banManager.getActiveBan(targetUUID);
            if (onlineTarget != null && ban != null) {
                onlineTarget.kickPlayer(banManager.getKickMessage(ban));
            }

            // Formatted once and reused for the reply, log and broadcast, so all three show the
            // same text.
            String durationFormatted = TimeUtils.formatDuration(duration);
            String successMessage = plugin.getConfigManager().getSuccessMessage("tempban")
                    .replace("{player}", targetName)
                    .replace("{duration}", durationFormatted);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " temporarily banned " + targetName + " for " + durationFormatted + ": " + reason);

            if (plugin.getConfigManager().isBanBroadcastEnabled()) {
                String broadcast = plugin.getConfigManager().getBanBroadcastFormat()
                        .replace("{player}", targetName)
                        .replace("{staff}", getStaffName(sender))
                        .replace("{reason}", reason)
                        .replace("{duration}", durationFormatted);
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to temporarily ban &f" + targetName + "."));
        }

        return true;
    }
}
