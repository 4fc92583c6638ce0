/*
 * Builds a 54-slot settings window with two feature toggles and four control buttons, and handles
 * clicks in it. openSettings builds the items from the current ConfigManager values on every call,
 * so the toggle and reload actions reopen it to refresh the displayed status. onInventoryClick
 * recognises the window by its missing holder and exact title, cancels every click in it, then
 * dispatches on the clicked item's display name. The names set in the builders and the strings in
 * the switch must therefore stay identical.
 */
package com.quarivel.gui;

import com.quarivel.QuariVel;
import com.quarivel.managers.ConfigManager;
import com.quarivel.utils.MessageUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SettingsGUI implements Listener {

    private final QuariVel plugin;
    private final ConfigManager configManager;

    public SettingsGUI(QuariVel plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    public void openSettings(Player player) {
        // onInventoryClick matches this exact title string; changing it here but not there stops
        // all click handling for this window.
        Inventory settings = Bukkit.createInventory(null, 54, "§8QuariVel Settings");

        addBanSettings(settings);
        addMessageSettings(settings);
        addDatabaseSettings(settings);
        addPermissionSettings(settings);
        addUtilitySettings(settings);
        addControlItems(settings);

        player.openInventory(settings);
    }

    private void addBanSettings(Inventory settings) {
        boolean ipBanningEnabled = configManager.isIPBanningEnabled();
        // Emerald when enabled, redstone when disabled; the lore status line follows the same
        // flag.
        ItemStack ipBanning = createGuiItem(
            ipBanningEnabled ? Material.EMERALD : Material.REDSTONE,
            "§cIP Banning",
            Arrays.asList(
                ipBanningEnabled ? "§aStatus: Enabled" : "§cStatus: Disabled",
                "§7Click to toggle IP Banning"
            )
        );
        settings.setItem(10, ipBanning);
    }

    private void addMessageSettings(Inventory settings) {
        boolean broadcastEnabled = configManager.isBroadcastEnabled();
        ItemStack broadcast = createGuiItem(
            broadcastEnabled ? Material.EMERALD : Material.REDSTONE,
            "§cBroadcasts",
            Arrays.asList(
                broadcastEnabled ? "§aStatus: Enabled" : "§cStatus: Disabled",
                "§7Click to toggle all broadcasts"
            )
        );
        settings.setItem(11, broadcast);
    }

    private void addDatabaseSettings(Inventory settings) {
        // No database settings available
    }

    private void addPermissionSettings(Inventory settings) {
    }

    private void addUtilitySettings(Inventory settings) {
    }

    private void addControlItems(Inventory settings) {
        ItemStack save = createGuiItem(
            Material.CHEST,
            "§aSave Settings",
            Collections.singletonList("§7Save all current settings to config.yml")
        );
        settings.setItem(48, save);

        ItemStack reload = createGuiItem(
            Material.PRISMARINE_SHARD,
            "§6Reload Settings",
            Collections.singletonList("§7Reload settings from config.yml")
        );
        settings.setItem(49, reload);

        ItemStack reset = createGuiItem(
            Material.BARRIER,
            "§cReset to Defaults",
            Collections.singletonList("§7Delete config.yml and restore defaults.")
        );
        settings.setItem(50, reset);

        ItemStack back = createGuiItem(
            Material.ARROW,
            "§cBack to Dashboard",
            Collections.singletonList("§7Return to the main GUI menu.")
        );
        settings.setItem(53, back);
    }

    /**
     * When the material yields no meta, the item is returned unnamed and so matches no case in the
     * click switch.
     */
    private ItemStack createGuiItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The settings inventory is created without a holder
        if (event.getInventory().getHolder() != null) return;
        // The comparison uses the § codes exactly; a view with any other title is left alone,
        // including its click.
        if (!event.getView().getTitle().equals("§8QuariVel Settings")) return;

        Player player = (Player) event.getWhoClicked();
        // Cancelled before the item is checked, so clicks on empty slots or in the player's own
        // inventory below also move nothing while this view is open.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Without meta there is no display name to dispatch on.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        String itemName = clickedItem.getItemMeta().getDisplayName();

        // Cases match the display name including its § colour prefix; several buttons share "§c"
        // but differ in text, so each case stays distinct.
        switch (itemName) {
            case "§aSave Settings" -> {
                configManager.saveConfig();
                player.sendMessage(MessageUtils.colorize("&aSettings saved successfully!"));
            }
            case "§6Reload Settings" -> {
                // The plugin's config is reread from disk before the manager refreshes its values,
                // so the refresh runs against the reloaded file.
                plugin.reloadConfig();
                configManager.reloadConfigValues();
                player.sendMessage(MessageUtils.colorize("&aSettings reloaded successfully!"));
                openSettings(player);
            }
            case "§cReset to Defaults" -> {
                configManager.resetToDefaults();
                player.sendMessage(MessageUtils.colorize("&aSettings reset to defaults!"));
                openSettings(player);
            }
            case "§cBack to Dashboard" -> {
                // A new DashboardGUI instance is created for each click on this button.
                new DashboardGUI(plugin).openDashboard(player);
            }
            case "§cIP Banning" -> {
                boolean currentIpBanning = configManager.isIPBanningEnabled();
                // Writes the flipped value into the config object and reopens the window, whose
                // builder reads isIPBanningEnabled again; this branch makes no saveConfig call,
                // which only the Save button triggers.
                configManager.getConfig().set("features.ip-banning-enabled", !currentIpBanning);
                player.sendMessage(MessageUtils.colorize("&aIP banning " + (!currentIpBanning ? "enabled" : "disabled")));
                openSettings(player);
            }
            case "§cBroadcasts" -> {
                boolean currentBroadcast = configManager.isBroadcastEnabled();
                // Same flip-and-reopen pattern as IP banning, under the features.broadcast-enabled
                // key.
                configManager.getConfig().set("features.broadcast-enabled", !currentBroadcast);
                player.sendMessage(MessageUtils.colorize("&aBroadcasts " + (!currentBroadcast ? "enabled" : "disabled")));
                openSettings(player);
            }
            default -> {
            }
        }
    }
}
