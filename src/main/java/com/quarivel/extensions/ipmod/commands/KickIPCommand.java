/*
 * Kicks, for /kickip, every online player whose connection comes from one IPv4 address. The
 * argument is taken as a literal address when it matches the dotted pattern; otherwise it is taken
 * as the name of an online player, whose address is used. Matching players are collected, kicked
 * with the configured kick message and counted. That count fills the sender's confirmation, the
 * log line and the optional broadcast. Nothing is stored here, so the kicked players can
 * reconnect.
 */
package com.quarivel.extensions.ipmod.commands;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /kickip <player|ip> [reason]: kicks every online player connected from one address.
 */
public class KickIPCommand implements CommandExecutor {

    private final QuariVel plugin;
    /**
     * Accepts four dot-separated groups of one to three digits; any argument that does not match
     * is treated as a player name.
     */
    private static final Pattern IP_ADDRESS_PATTERN =
        Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    public KickIPCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    private String getStaffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.kickip")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("kickip")));
            return true;
        }

        String target = args[0];

        // Only an IP or an online player's address can be kicked, since nobody else is connected.
        String ipAddress = null;
        if (IP_ADDRESS_PATTERN.matcher(target).matches()) {
            ipAddress = target;
        } else {
            Player online = plugin.getServer().getPlayer(target);
            // An unknown or offline player, or one with no address, leaves ipAddress null, which
            // is reported below.
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ipAddress = online.getAddress().getAddress().getHostAddress();
            }
        }

        if (ipAddress == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&cCould not resolve an IP for that player/input."));
            return true;
        }

        String reason = plugin.getConfigManager().getDefaultReason("kickip");
        if (args.length > 1) {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        // Players are collected first, since a kick removes them from the online list.
        List<Player> toKick = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getAddress() != null &&
                    player.getAddress().getAddress().getHostAddress().equals(ipAddress)) {
                toKick.add(player);
            }
        }

        // A literal address with nobody on it stops here, before any kick, success message, log
        // line or broadcast.
        if (toKick.isEmpty()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&eNo online players on IP &f" + ipAddress + "&e."));
            return true;
        }

        // Every player gets the same text; {reason} is the joined extra arguments or the "kickip"
        // default.
        String kickMessage = MessageUtils.colorize(plugin.getConfigManager().getKickMessage().replace("{reason}", reason));
        for (Player player : toKick) {
            player.kickPlayer(kickMessage);
        }

        String successMessage = plugin.getConfigManager().getSuccessMessage("kickip")
                .replace("{ip}", ipAddress)
                .replace("{count}", String.valueOf(toKick.size()));
        sender.sendMessage(MessageUtils.colorize(successMessage));

        plugin.getLogger().info(getStaffName(sender) + " kicked " + toKick.size() + " player(s) on IP " + ipAddress + " for: " + reason);

        if (plugin.getConfigManager().isKickBroadcastEnabled()) {
            String broadcast = plugin.getConfigManager().getKickIPBroadcastFormat()
                    .replace("{ip}", ipAddress)
                    .replace("{staff}", getStaffName(sender))
                    .replace("{reason}", reason)
                    .replace("{count}", String.valueOf(toKick.size()));
            Bukkit.broadcastMessage(MessageUtils.colorize(broadcast));
        }

        return true;
    }
}
