/*
 * Builds the plugin's main menu as a holderless 54-slot chest and dispatches its clicks.
 * openDashboard frames the grid with glass panes, then places a statistics compass and four action
 * buttons inside the frame. The listener matches the exact title, cancels the click and routes by
 * display name to the history, ban management or settings views, or to a chat usage hint. The
 * names set by the create methods are the switch keys, so each pair must change together.
 */
package com.quarivel.gui;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class DashboardGUI implements Listener {

    private final QuariVel plugin;
    private final BanManager banManager;

    public DashboardGUI(QuariVel plugin) {
        this.plugin = plugin;
        this.banManager = plugin.getBanManager();
    }

    public void openDashboard(Player player) {
        // Both listeners compare this exact title with equals, so any edit here must be matched
        // there.
        Inventory dashboard = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "QuariVel Dashboard");

        ItemStack border = createBorderItem();
        for (int i = 0; i < 54; i++) {
            // Marks the top row (0-8), the bottom row (45-53), column 0 (i % 9 == 0) and column 8
            // (i % 9 == 8). Slot 18 is border, slot 20 is not, leaving 28 inner slots from 10-16
            // through 37-43.
            if (i < 9 || i > 44 || i % 9 == 0 || i % 9 == 8) {
                dashboard.setItem(i, border);
            }
        }

        // Slot 13 is the centre of the second row, inside the frame.
        dashboard.setItem(13, createStatsItem());

        dashboard.setItem(20, createHistoryItem());
        dashboard.setItem(22, createSettingsItem());
        dashboard.setItem(24, createBanManagementItem());

        // Slot 40 is row 4, column 4, the centre of the last inner row.
        dashboard.setItem(40, createQuickBanItem());

        player.openInventory(dashboard);
    }

    private ItemStack createBorderItem() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // "§r" gives the pane a blank visible name, which matches no case in the click switch.
        meta.setDisplayName("§r");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createStatsItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§ePlugin Statistics");

        // Read once per opening, so the figures are a snapshot; keys the manager omits show as 0.
        Map<String, Integer> stats = banManager.getBanStatistics();

        List<String> lore = new ArrayList<>();
        lore.add("§7Total Bans: §a" + stats.getOrDefault("total", 0));
        lore.add("§7Active Bans: §c" + stats.getOrDefault("active", 0));
        lore.add("§7Bans Today: §b" + stats.getOrDefault("today", 0));
        lore.add("§7Bans This Week: §6" + stats.getOrDefault("week", 0));

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createHistoryItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6View Full History");
        meta.setLore(Collections.singletonList("§7Click to view all past punishments."));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBanManagementItem() {
        ItemStack item = new ItemStack(Material.IRON_AXE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§cBan Management");
        meta.setLore(Collections.singletonList("§7Click to manage recent bans."));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createSettingsItem() {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§eSettings & Configuration");
        meta.setLore(Collections.singletonList("§7Click to modify plugin settings."));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createQuickBanItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§4Quick Ban");
        meta.setLore(Arrays.asList(
            "§7Instantly ban a player.",
            "§c/ban <player> [reason]"
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createPlayerHeadItem(Player player) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        meta.setDisplayName("§aWelcome, " + player.getName());
        List<String> lore = new ArrayList<>();
        lore.add("§7Status: §aONLINE");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();

        Inventory inventory = event.getInventory();

        // Only views created with a null holder, as openDashboard does, are candidates.
        if (inventory.getHolder() != null) return;

        if (!event.getView().getTitle().equals(ChatColor.DARK_GRAY + "QuariVel Dashboard")) return;

        // Cancelled before the item check, so clicks on panes and empty slots, and on the player's
        // own inventory below, are blocked as well.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        
        // Each case builds a fresh GUI object to open its view; clicks in that view are then
        // handled by that class's listener.
        switch (itemName) {
            case "§6View Full History":
                new HistoryGUI(plugin).openHistory(player, 1);
                break;
            case "§cBan Management":
                new BanManagementGUI(plugin).openBanManagement(player, 1);
                break;
            case "§eSettings & Configuration":
                new SettingsGUI(plugin).openSettings(player);
                break;
            case "§4Quick Ban":
                // Closes the menu first, then points the player to the ban command's usage text in
                // chat.
                player.closeInventory();
                player.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("ban")));
                break;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!event.getView().getTitle().equals(ChatColor.DARK_GRAY + "QuariVel Dashboard")) return;
        // Dragging across the dashboard is blocked, for the same title only.
        event.setCancelled(true);
    }
}
