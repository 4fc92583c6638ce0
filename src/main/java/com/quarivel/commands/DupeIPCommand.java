/*
 * Looks up every account tied to one address and lists each with its online and ban status. The
 * address is the argument itself, an online player's connection, or the last address the database
 * holds for that name. Database accounts on that address are merged with players connected from
 * it. When a player runs the command and at least two of the accounts are online, the first two go
 * to the single InventoryComparisonGUI. This class also receives that GUI's click, drag and close
 * events and forwards them to it.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.gui.InventoryComparisonGUI;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Handles /dupeip <player|ip>: lists every account seen on one address, and lets a player sender
 * compare the inventories of the first two online ones. It owns the one InventoryComparisonGUI
 * and forwards its inventory events to it.
 */
public class DupeIPCommand implements CommandExecutor, Listener {

    private final QuariVel plugin;
    /**
     * Built once per command object, so every viewer's comparison runs through this one GUI.
     */
    private final InventoryComparisonGUI comparisonGUI;
    /**
     * Viewers whose GUI call is running; a close fired while the GUI opens its next page (or
     * closes itself) belongs to that call and must not end the session.
     */
    private final Set<UUID> guiBusy = new HashSet<>();

    public DupeIPCommand(QuariVel plugin) {
        this.plugin = plugin;
        this.comparisonGUI = new InventoryComparisonGUI(plugin);
        // Registering itself as a listener here means each further instance would add another
        // listener with its own GUI.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.dupeip")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("dupeip")));
            return true;
        }

        String target = args[0];

        // Resolve target IP: the input itself, an online player's address, or the last known
        // address recorded for that name.
        String ip;
        if (target.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            ip = target;
        } else {
            Player online = plugin.getServer().getPlayer(target);
            if (online != null && online.isOnline() && online.getAddress() != null) {
                ip = online.getAddress().getAddress().getHostAddress();
            } else {
                // For a player who is not online, the last address recorded under that name is
                // used; null here leads to the could-not-resolve reply.
                ip = plugin.getDatabaseManager().getLastKnownIPByName(target);
            }
        }

        if (ip == null) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cCould not resolve IP for that player/input."));
            return true;
        }

        Map<UUID, String> players = plugin.getDatabaseManager().getPlayersByIP(ip);
        // Players connected from the address are added so current connections count even without a
        // database record; putIfAbsent keeps the stored name for an account already listed.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() == null) continue;
            if (ip.equals(online.getAddress().getAddress().getHostAddress())) {
                players.putIfAbsent(online.getUniqueId(), online.getName());
            }
        }

        if (players.isEmpty()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&eNo accounts found on IP &f" + ip + "&e."));
            return true;
        }

        sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                "&7Accounts on IP &f" + ip + " &7(" + players.size() + "):"));
        List<Player> onlineAccounts = new ArrayList<>();
        // The iteration order of this map decides which two online accounts reach the comparison.
        for (Map.Entry<UUID, String> entry : players.entrySet()) {
            Player online = Bukkit.getPlayer(entry.getKey());
            if (online != null) {
                onlineAccounts.add(online);
            }
            boolean banned = plugin.getBanManager().isBanned(entry.getKey());
            sender.sendMessage(MessageUtils.colorize("&7- &f" + entry.getValue() + " " +
                    (online != null ? "&aonline" : "&7offline") + (banned ? " &c(banned)" : "")));
        }

        plugin.getLogger().info((sender instanceof Player ? sender.getName() : "Console") + " looked up accounts on IP " + ip);

        // Console senders only get the list; a comparison needs a player viewer and two online
        // accounts.
        if (sender instanceof Player viewer && onlineAccounts.size() >= 2) {
            // The viewer is marked busy while the GUI opens, so a close fired by that opening does
            // not end the new session; finally clears the mark even if the GUI throws.
            guiBusy.add(viewer.getUniqueId());
            try {
                comparisonGUI.startComparison(viewer, onlineAccounts.get(0), onlineAccounts.get(1));
            } finally {
                guiBusy.remove(viewer.getUniqueId());
            }
        }

        return true;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Clicks are marked busy the same way, because the GUI may open another page or close
        // itself in response and fire a close inside this call.
        guiBusy.add(player.getUniqueId());
        try {
            comparisonGUI.handleInventoryClick(event);
        } finally {
            guiBusy.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        comparisonGUI.handleInventoryDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only a close from outside a GUI call, such as the player shutting the window, reaches
        // the GUI's close handling; non-player viewers are ignored.
        if (event.getPlayer() instanceof Player player && !guiBusy.contains(player.getUniqueId())) {
            comparisonGUI.handleInventoryClose(player);
        }
    }
}
