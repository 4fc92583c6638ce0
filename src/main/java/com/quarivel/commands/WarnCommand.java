/*
 * Records a warning for /warn and escalates once the warning count reaches the limit. onCommand
 * checks the permission and that there are at least two arguments, resolves the target and stores
 * the warning through WarningManager. It then reads back the active warning count, which fills in
 * the target's message, the sender's confirmation and the optional broadcast. Only after those
 * messages does it compare the count with getMaxWarnings. At or above the limit it hands off to
 * applyWarningAction, which reads the configured action and works through MuteManager or
 * BanManager.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.models.Ban;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /warn <player> <reason>: records a warning and, once the player's active warnings reach
 * the configured maximum, applies the configured action (kick, mute, ban or none).
 */
public class WarnCommand implements CommandExecutor {

    private final QuariVel plugin;

    public WarnCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.warn")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // A name and at least one reason word are both required, so "/warn Steve" on its own shows
        // the usage message.
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("warn")));
            return true;
        }

        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : args[0];

        String reason = plugin.getConfigManager().getDefaultReason("warn");
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // If the warning cannot be stored, nothing else runs: there is no message to the target,
        // no broadcast and no escalation.
        if (!plugin.getWarningManager().warnPlayer(targetUUID, targetName, senderUUID, reason)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cFailed to warn &f" + targetName + "."));
            return true;
        }

        // Read after the store, so the count already includes this warning.
        int count = plugin.getWarningManager().getActiveWarningCount(targetUUID);
        int maxWarnings = plugin.getConfigManager().getMaxWarnings();

        Player onlineTarget = Bukkit.getPlayer(targetUUID);
        if (onlineTarget != null) {
            String warnMessage = plugin.getConfigManager().getWarnMessage()
                    .replace("{reason}", reason)
                    .replace("{warning_count}", String.valueOf(count))
                    .replace("{threshold}", String.valueOf(maxWarnings));
            onlineTarget.sendMessage(MessageUtils.colorize(warnMessage));
        }

        String successMessage = plugin.getConfigManager().getSuccessMessage("warn")
                .replace("{player}", targetName)
                .replace("{count}", String.valueOf(count));
        sender.sendMessage(MessageUtils.colorize(successMessage));

        plugin.getLogger().info(getStaffName(sender) + " warned " + targetName + " for: " + reason);

        if (plugin.getConfigManager().isWarnBroadcastEnabled()) {
            String broadcast = plugin.getConfigManager().getWarnBroadcastFormat()
                    .replace("{player}", targetName)
                    .replace("{staff}", getStaffName(sender))
                    .replace("{reason}", reason);
            Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
        }

        // Uses >= rather than ==. With a maximum of 3, the action runs on the third warning and
        // again on every later one while the count stays at 3 or more. Mute and ban skip a player
        // who is already punished, but kick repeats each time.
        if (count >= maxWarnings) {
            // The reason passed on is built from the limit, for example "Reached 3 warnings", not
            // from the reason the staff member typed.
            applyWarningAction(targetUUID, targetName, senderUUID, "Reached " + maxWarnings + " warnings");
        }

        return true;
    }

    /**
     * Applies getWarningAction through the existing managers; "none" or an unknown action does
     * nothing, and a player already muted or banned is not punished twice.
     */
    private void applyWarningAction(UUID targetUUID, String targetName, UUID senderUUID, String reason) {
        // Lowercasing with Locale.ROOT makes "KICK" or "Ban" match the cases below whatever the
        // server's default locale is.
        String action = plugin.getConfigManager().getWarningAction().toLowerCase(Locale.ROOT);
        Player onlineTarget = Bukkit.getPlayer(targetUUID);

        switch (action) {
            case "kick" -> {
                // Kicking needs an online player, so an offline target gets nothing from this
                // case.
                if (onlineTarget != null) {
                    onlineTarget.kickPlayer(MessageUtils.colorize(plugin.getConfigManager().getKickMessage().replace("{reason}", reason)));
                    plugin.getLogger().info(targetName + " was kicked automatically: " + reason);
                }
            }
            case "mute" -> {
                // isMuted comes first, so && short-circuits and mutePlayer is never called for a
                // player who is already muted; the new mute uses duration -1.
                if (!plugin.getMuteManager().isMuted(targetUUID)
                        && plugin.getMuteManager().mutePlayer(targetUUID, targetName, senderUUID, reason, -1)) {
                    if (onlineTarget != null) {
                        onlineTarget.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getMuteMessage().replace("{reason}", reason)));
                    }
                    plugin.getLogger().info(targetName + " was muted automatically: " + reason);
                }
            }
            case "ban" -> {
                if (!plugin.getBanManager().isBanned(targetUUID)
                        && plugin.getBanManager().banPlayer(targetUUID, targetName, senderUUID, reason, -1)) {
                    // The ban is read back to build the kick screen; if it comes back null, the
                    // online player is not kicked here.
                    Ban ban = plugin.getBanManager().getActiveBan(targetUUID);
                    if (onlineTarget != null && ban != null) {
                        onlineTarget.kickPlayer(plugin.getBanManager().getKickMessage(ban));
                    }
                    plugin.getLogger().info(targetName + " was banned automatically: " + reason);
                }
            }
            default -> {
                // "none": nothing to apply
            }
        }
    }
}
