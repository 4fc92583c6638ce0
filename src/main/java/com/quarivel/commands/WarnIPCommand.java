package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.IPBanManager;
import com.quarivel.utils.MessageUtils;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /warnip <player|ip> <reason>: warns every account tied to one address, and IP-bans that
 * address once any of them reaches the configured warning threshold.
 */
public class WarnIPCommand implements CommandExecutor {

    private final QuariVel plugin;

    public WarnIPCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Basic checks: feature enabled, permission
        if (!plugin.getConfigManager().isWarnIpEnabled()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cWarn-by-IP feature is disabled."));
            return true;
        }

        if (!sender.hasPermission("quarivel.warnip") && !sender.hasPermission("quarivel.admin")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // A reason is required here, so at least two arguments must be present; the later length
        // check is therefore always true.
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("warnip")));
            return true;
        }

        String target = args[0];
        // Reason is from args[1] onwards
        String reason = "No reason specified.";
        if (args.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                sb.append(args[i]).append(" ");
            }
            reason = sb.toString().trim();
        }

        // Resolve target IP: if target is an IP, use it. If it's an online player, get their IP.
        // If it's an offline player name, look up the last known IP from DB.
        String ip = null;
        // IP pattern
        if (target.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            ip = target;
        } else {
            // Try online player
            Player online = plugin.getServer().getPlayer(target);
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ip = online.getAddress().getAddress().getHostAddress();
            } else {
                // fallback: last known IP for this name from the DB
                ip = plugin.getDatabaseManager().getLastKnownIPByName(target);
            }
        }

        if (ip == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cCould not resolve IP for that player/input."));
            return true;
        }

        // Get players tied to this IP (persistent DB + currently online)
        Map<UUID, String> players = plugin.getDatabaseManager().getPlayersByIP(ip);

        // Also include any online players with the same IP (in case DB hasn't been updated)
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() == null) continue;
            String onlineIp = online.getAddress().getAddress().getHostAddress();
            if (ip.equals(onlineIp)) {
                players.putIfAbsent(online.getUniqueId(), online.getName());
            }
        }

        if (players.isEmpty()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&eNo players found for the provided input."));
            return true;
        }

        int threshold = plugin.getConfigManager().getWarnIpThreshold();
        // A duration of zero or less is passed on as -1 in both the ban and the kick message
        // below.
        long banDuration = plugin.getConfigManager().parseDuration(plugin.getConfigManager().getWarnIpBanDurationString());

        int warnedCount = 0;

        // Warn each associated player (one warning per player per call)
        for (Map.Entry<UUID, String> entry : players.entrySet()) {
            UUID playerUUID = entry.getKey();
            String playerName = entry.getValue();

            // Deliver a single warning record for this action
            boolean warned = plugin.getWarningManager().warnPlayer(playerUUID, playerName,
                    sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getSystemUUID(), reason);

            // Accounts whose warning failed are not counted and are not checked against the
            // threshold.
            if (!warned) continue;

            warnedCount++;

            // After warning, check active warnings count and message
            int currentWarnings = plugin.getWarningManager().getActiveWarningCount(playerUUID);
            Player onlinePlayer = Bukkit.getPlayer(playerUUID);
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                String warnMsg = plugin.getConfigManager().getWarnIpMessage()
                        .replace("{reason}", reason)
                        .replace("{warning_count}", String.valueOf(currentWarnings))
                        .replace("{threshold}", String.valueOf(threshold));
                onlinePlayer.sendMessage(MessageUtils.colorize(warnMsg));
            }

            // If any player reaches the IP threshold, ban the IP once and stop further IP actions
            if (currentWarnings >= threshold) {
                IPBanManager ipBanManager = plugin.getIPBanManager();
                boolean ipBanSuccess = ipBanManager.banIP(
                        ip,
                        sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getSystemUUID(),
                        "Automatic IP ban: reached " + threshold + " warnings (IP grouped)",
                        banDuration <= 0 ? -1 : banDuration
                );

                if (ipBanSuccess) {
                    // Kick online players with this IP
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getAddress() == null) continue;
                        String pIp = p.getAddress().getAddress().getHostAddress();
                        if (ip.equals(pIp)) {
                            String ipBanMsg = plugin.getConfigManager().getIPBanMessage(
                                    "Automatic IP ban: reached " + threshold + " warnings",
                                    ip,
                                    banDuration <= 0 ? -1 : banDuration
                            );
                            p.kickPlayer(MessageUtils.colorize(ipBanMsg));
                        }
                    }

                    // Clear warnings associated with that IP to reset counts
                    plugin.getWarningManager().clearActiveWarningsByIP(ip, plugin.getSystemUUID(), "Cleared due to IP ban");

                    // Stop after processing the IP ban for this group
                    break;
                }
            }
        }

        // Sent even when warnedCount is 0, since every individual warn may have failed.
        String staffSuccess = plugin.getConfigManager().getPrefix() + "&aWarned " + warnedCount + " player(s) associated with the target.";
        sender.sendMessage(MessageUtils.colorize(staffSuccess));

        // Broadcast a single line about the IP warn (masked IP)
        if (plugin.getConfigManager().isBroadcastEnabled()
                && plugin.getConfigManager().getConfig().getBoolean("warnip.broadcast-warns", true)) {
             String maskedIp = maskIp(ip);
            String broadcast = plugin.getConfigManager()
        .getWarnIpBroadcastFormat()
        .replace("{ip}", maskedIp)
        .replace("{staff}", getStaffName(sender))
        .replace("{reason}", reason);
             Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
         }

        return true;
    }
    
    private String maskIp(String ip) {
    if (ip == null) return "(hidden)";
    String[] parts = ip.split("\\.");
    if (parts.length != 4) return "(hidden)";
    return parts[0] + "." + parts[1] + "." + parts[2] + ".x";
}
}
