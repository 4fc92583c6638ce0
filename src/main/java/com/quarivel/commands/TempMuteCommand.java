/*
 * Mutes a named player for a parsed length of time. It resolves the target, refuses a time that is
 * not positive, and builds the reason from any remaining words. It stops if the player is already
 * muted; otherwise MuteManager stores the mute. On success an online target receives the
 * temporary-mute message with reason, length and end time. The sender's reply, the log and the
 * optional broadcast all carry the formatted length, while a failed store only sends an error.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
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
 * Handles /tempmute <player> <time> [reason]: mutes a player for a limited time.
 */
public class TempMuteCommand implements CommandExecutor {

    private final QuariVel plugin;

    public TempMuteCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-player senders are shown as "Console" in the log and broadcast.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.tempmute")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // Only player and time are required here; the reason is optional and falls back to the
        // configured default.
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("tempmute")));
            return true;
        }

        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        // An offline player may lack a stored name, so the typed one is used.
        String targetName = target.getName() != null ? target.getName() : args[0];

        long duration = TimeUtils.parseDuration(args[1]);
        // Zero or negative durations are refused, so this command never creates a permanent mute.
        if (duration <= 0) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getInvalidDurationMessage()));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("tempmute");
        if (args.length > 2) {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        // Non-player senders are recorded under the plugin's console UUID.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // Checked after parsing, so a bad time is reported even for a player who is already muted.
        if (plugin.getMuteManager().isMuted(targetUUID)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&f" + targetName + " &eis already muted."));
            return true;
        }

        if (plugin.getMuteManager().tempMutePlayer(targetUUID, targetName, senderUUID, reason, duration)) {
            // Formatted once so the target message, reply, log and broadcast all show the same
            // length.
            String durationFormatted = TimeUtils.formatDuration(duration);

            Player onlineTarget = Bukkit.getPlayer(targetUUID);
            if (onlineTarget != null) {
                // {expires} is the current time plus the duration, so the duration is treated as
                // milliseconds here; it is computed at this point rather than read from the stored
                // mute.
                String muteMessage = plugin.getConfigManager().getTempMuteMessage()
                        .replace("{reason}", reason)
                        .replace("{duration}", durationFormatted)
                        .replace("{expires}", TimeUtils.formatTimestamp(System.currentTimeMillis() + duration));
                onlineTarget.sendMessage(MessageUtils.colorize(muteMessage));
            }

            String successMessage = plugin.getConfigManager().getSuccessMessage("tempmute")
                    .replace("{player}", targetName)
                    .replace("{duration}", durationFormatted);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " temporarily muted " + targetName + " for " + durationFormatted + ": " + reason);

            if (plugin.getConfigManager().isMuteBroadcastEnabled()) {
                String broadcast = plugin.getConfigManager().getMuteBroadcastFormat()
                        .replace("{player}", targetName)
                        .replace("{staff}", getStaffName(sender))
                        .replace("{reason}", reason)
                        .replace("{duration}", durationFormatted);
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }
        } else {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to temporarily mute &f" + targetName + "."));
        }

        return true;
    }
}
