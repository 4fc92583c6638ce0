/*
 * Implements /unbanip <target> [reason]. The target is resolved to an IP from a literal address,
 * an online player's connection, the last known IP for the offline player's UUID, or finally the
 * last known IP stored under the name. The command stops early when the IP ban manager reports the
 * address as not banned. After a successful unban it confirms, logs, and clears the active
 * warnings tied to that IP under the unbanner's UUID, logging how many were cleared.
 */
package com.quarivel.extensions.ipmod.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.IPBanManager;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnbanIPCommand implements CommandExecutor {
    
    private final QuariVel plugin;
    /**
     * Same IPv4 shape check as the temporary ban command. It checks digit groups only, not whether
     * values are in range.
     */
    private static final Pattern IP_ADDRESS_PATTERN = 
        Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
    
    public UnbanIPCommand(QuariVel plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Helper to get staff name for messages/logs.
     */
    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.unbanip")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("unbanip")));
            return true;
        }
        
        String target = args[0];

        String ipAddress = null;

        // A literal address is used as given; other input is treated as a player name.
        if (IP_ADDRESS_PATTERN.matcher(target).matches()) {
            ipAddress = target;
        } else {
            // If target is an online player, use their IP
            Player online = plugin.getServer().getPlayer(target);
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ipAddress = online.getAddress().getAddress().getHostAddress();
            } else {
                // Try offline player UUID to get last known IP
                UUID uuid = plugin.getServer().getOfflinePlayer(target).getUniqueId();
                ipAddress = plugin.getDatabaseManager().getLastKnownIP(uuid);

                // As a fallback, look up the last known IP by name
                if (ipAddress == null) {
                    // The name-based lookup runs only when the UUID lookup returns null, which
                    // gives a second chance to resolve the address.
                    ipAddress = plugin.getDatabaseManager().getLastKnownIPByName(target);
                }
            }
        }

        if (ipAddress == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cCould not resolve an IP for that player/input."));
            return true;
        }
        
        // The default reason names the sender, for example "Manual IP unban by Console" for a
        // non-player.
        String reason = "Manual IP unban by " + getStaffName(sender);
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }
        
        // Get the UUID of the staff member, using the console UUID for console
        UUID unbannerUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getConsoleUUID();

        // The ban status is checked before unbanIP, so an address that is not banned gets a yellow
        // notice instead of the red failure message.
        IPBanManager ipBanManager = plugin.getIPBanManager();
        
        // Check if IP is banned before attempting to unban
        if (!ipBanManager.isIPBanned(ipAddress)) {
            String notBannedMessage = plugin.getConfigManager().getPrefix() + 
                "&eIP Address &f" + ipAddress + " &eis not currently banned.";
            sender.sendMessage(MessageUtils.colorize(notBannedMessage));
            return true;
        }

        boolean success = ipBanManager.unbanIP(ipAddress, unbannerUUID, reason);

        
        if (success) {
            String successMessage = plugin.getConfigManager().getSuccessMessage("unbanip")
                .replace("{ip}", ipAddress);
            sender.sendMessage(MessageUtils.colorize(successMessage));
            
            plugin.getLogger().info(getStaffName(sender) + " unbanned IP " + ipAddress + " for: " + reason);
            // This runs only after a successful unban. The returned count of cleared warnings is
            // reported in the next log line.
            int cleared = plugin.getWarningManager().clearActiveWarningsByIP(ipAddress, unbannerUUID, "Cleared after IP unban");
            plugin.getLogger().info("Cleared " + cleared + " warnings for players associated with IP " + ipAddress + " after unban.");
            
        } else {
            String failureMessage = plugin.getConfigManager().getPrefix() + 
                "&cFailed to unban IP &f" + ipAddress + ".";
            sender.sendMessage(MessageUtils.colorize(failureMessage));
        }
        
        // Returning true on every path keeps Bukkit from also sending the command's registered
        // usage text.
        return true;
    }
}
