/*
 * Implements /tempbanip <target> <duration> [reason]. The target is resolved to an IPv4 string
 * from a literal address, an online player's connection, or the last known IP stored under the
 * offline player's UUID. It is then validated and the duration is parsed. The IP ban manager bans
 * the IP under the sender's UUID, or the console UUID for non-players. On success the command
 * confirms, logs, optionally broadcasts, and kicks each online player whose current host address
 * equals the banned one. Every path returns true.
 */
package com.quarivel.extensions.ipmod.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.IPBanManager;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TempBanIPCommand implements CommandExecutor {

    private final QuariVel plugin;
    private static final Pattern IP_ADDRESS_PATTERN = 
        Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    public TempBanIPCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.tempbanip")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        // Target, duration and at least one reason word are all required.
        if (args.length < 3) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("tempbanip")));
            return true;
        }

        String target = args[0];
        String timeString = args[1];

        String ipAddress = null;

        if (IP_ADDRESS_PATTERN.matcher(target).matches()) {
            ipAddress = target;
        } else {
            // Try to get online player IP
            Player online = plugin.getServer().getPlayer(target);
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ipAddress = online.getAddress().getAddress().getHostAddress();
            } else {
                // Fallback: lookup offline player UUID and use last known IP from DB
                UUID uuid = plugin.getServer().getOfflinePlayer(target).getUniqueId();
                // Bukkit's getOfflinePlayer(String) always yields an OfflinePlayer, so the UUID
                // lookup runs even for names that never joined. A null result is caught by the
                // check below.
                ipAddress = plugin.getDatabaseManager().getLastKnownIP(uuid);
            }
        }

        if (ipAddress == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cCould not resolve an IP for that player/input."));
            return true;
        }
        // Final copy for the kick lambda, because ipAddress is assigned more than once and so is
        // not effectively final.
        final String resolvedIp = ipAddress;

        // Addresses taken from a player connection or the database are checked again here. IPv6
        // host address text, for example, is rejected before any ban is stored.
        if (!IP_ADDRESS_PATTERN.matcher(ipAddress).matches()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cInvalid IP address format: &f" + ipAddress));
            return true;
        }

        // Any duration that parses to zero or less counts as invalid, so such a ban never reaches
        // banIP.
        long duration = TimeUtils.parseDuration(timeString);
        if (duration <= 0) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getInvalidDurationMessage()));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("tempbanip");
        if (args.length > 2) {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        // Console senders are recorded under the plugin's console UUID.
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        IPBanManager ipBanManager = plugin.getIPBanManager();
        boolean success = ipBanManager.banIP(ipAddress, senderUUID, reason, duration);

        if (success) {
            String durationFormatted = TimeUtils.formatDuration(duration);
            String successMessage = plugin.getConfigManager().getSuccessMessage("tempbanip")
                    .replace("{ip}", ipAddress)
                    .replace("{duration}", durationFormatted);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " temporarily banned IP " + ipAddress + " for: " + reason);

           // The same formatted duration string is used in the confirmation and in the broadcast.
           if (plugin.getConfigManager().isBanBroadcastEnabled()) {
    String broadcast = plugin.getConfigManager().getBanIPBroadcastFormat()
        .replace("{ip}", ipAddress)
        .replace("{staff}", getStaffName(sender))
        .replace("{reason}", reason)
        .replace("{duration}", durationFormatted);
    Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
}
// Final copy for the lambda, because reason may be reassigned from the default above.
final String finalReason = reason;
// Kicking matches exact host address strings, so only players connected from the banned address
// text are removed. Each match gets its kick message built with the same reason, IP and duration.
Bukkit.getOnlinePlayers().forEach(player -> {
    if (player.getAddress() != null && 
        player.getAddress().getAddress().getHostAddress().equals(resolvedIp)) {
        String kickMessage = plugin.getConfigManager().getIPBanMessage(finalReason, resolvedIp, duration);
        player.kickPlayer(MessageUtils.colorize(kickMessage));
    }
});
        } else {
            String failureMessage = plugin.getConfigManager().getPrefix() +
                    "&cFailed to temporarily ban IP &f" + ipAddress;
            sender.sendMessage(MessageUtils.colorize(failureMessage));
        }

        return true;
    }
}
