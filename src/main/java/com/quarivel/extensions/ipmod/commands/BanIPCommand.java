/*
 * Bans an IPv4 address for /banip and disconnects everyone on it. The argument is either a literal
 * dotted address or a player name. A name is resolved first from that online player's connection,
 * then from the last address the database holds for the name's UUID. The resolved address is
 * validated and banned through IPBanManager with duration -1. On success, the sender, the log and
 * optionally the whole server are told before matching players are kicked; on failure, only the
 * sender is told.
 */
package com.quarivel.extensions.ipmod.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.IPBanManager;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /banip <player|ip> [reason]: bans an address permanently and kicks everyone currently
 * connected from it.
 */
public class BanIPCommand implements CommandExecutor {

    private final QuariVel plugin;
    private static final Pattern IP_ADDRESS_PATTERN =
        Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    public BanIPCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.banip")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("banip")));
            return true;
        }

        String target = args[0];

        String ipAddress;

        if (IP_ADDRESS_PATTERN.matcher(target).matches()) {
            ipAddress = target;
        } else {
            // Try to get online player IP
            Player online = plugin.getServer().getPlayer(target);
            // A player who is not online or has no socket address falls through to the
            // stored-address lookup.
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ipAddress = online.getAddress().getAddress().getHostAddress();
            } else {
                // Fallback: lookup offline player UUID and use last known IP from DB
                UUID uuid = plugin.getServer().getOfflinePlayer(target).getUniqueId();
                // The database result may be null when no address is stored for that UUID; that
                // case is reported just below.
                ipAddress = plugin.getDatabaseManager().getLastKnownIP(uuid);
            }
        }

        if (ipAddress == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cCould not resolve an IP for that player/input."));
            return true;
        }

        // Checked again because a stored or socket address need not be in dotted IPv4 form;
        // getHostAddress of an IPv6 connection, for example, contains colons and is refused here.
        if (!IP_ADDRESS_PATTERN.matcher(ipAddress).matches()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cInvalid IP address format: &f" + ipAddress));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("banip");
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        IPBanManager ipBanManager = plugin.getIPBanManager();
        // -1 is the duration; it is the same value the broadcast below reports as "Permanent" and
        // that getIPBanMessage receives for the kick screen.
        boolean success = ipBanManager.banIP(ipAddress, senderUUID, reason, -1);

        if (success) {
            String successMessage = plugin.getConfigManager().getSuccessMessage("banip")
                    .replace("{ip}", ipAddress);
            sender.sendMessage(MessageUtils.colorize(successMessage));

            plugin.getLogger().info(getStaffName(sender) + " banned IP " + ipAddress + " for: " + reason);

            if (plugin.getConfigManager().isBanBroadcastEnabled()) {
                String broadcast = plugin.getConfigManager().getBanIPBroadcastFormat()
                        .replace("{ip}", ipAddress)
                        .replace("{staff}", getStaffName(sender))
                        .replace("{reason}", reason)
                        .replace("{duration}", "Permanent");
                Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
            }

            // Players are collected first, since a kick removes them from the online list.
            List<Player> toKick = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getAddress() != null &&
                        player.getAddress().getAddress().getHostAddress().equals(ipAddress)) {
                    toKick.add(player);
                }
            }
            // Built once and reused for every matching player.
            String kickMessage = MessageUtils.colorize(plugin.getConfigManager().getIPBanMessage(reason, ipAddress, -1));
            for (Player player : toKick) {
                player.kickPlayer(kickMessage);
            }
        } else {
            String failureMessage = plugin.getConfigManager().getPrefix() +
                    "&cFailed to ban IP &f" + ipAddress;
            sender.sendMessage(MessageUtils.colorize(failureMessage));
        }

        return true;
    }
}
