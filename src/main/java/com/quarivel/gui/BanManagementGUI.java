/*
 * Builds a paged 54-slot chest view of recent bans and reacts to clicks in it. openBanManagement
 * lays out navigation and tool buttons on the bottom row, then fills slots 0 to 27 with one player
 * head per ban. The click listener recognises its view by a null holder and a title prefix, reads
 * the page number back out of the title and routes clicks by display-name string. Button names,
 * the title format and the switch cases must therefore change together. Right-clicking a head
 * unbans that player and reopens the same page.
 */
package com.quarivel.gui;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.models.Ban;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds no per-view state, so whichever registered instance receives an event can handle a view
 * opened by any other instance.
 */
public class BanManagementGUI implements Listener {
    
    private final QuariVel plugin;
    private final BanManager banManager;
    
    public BanManagementGUI(QuariVel plugin) {
        this.plugin = plugin;
        this.banManager = plugin.getBanManager();
    }
    
    public void openBanManagement(Player player, int page) {
        // The null holder and the "Ban Management - Page N" title are exactly what
        // onInventoryClick tests, and the title is where the page number is read back from.
        Inventory management = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Ban Management - Page " + page);

        // Bans fill slots 0-27 and buttons sit in 45-53, so the three fill steps never overwrite
        // each other.
        addControlButtons(management, page);

        addSearchAndFilter(management);
        
        addActiveBans(management, page);
        
        player.openInventory(management);
    }
    
    private void addActiveBans(Inventory inventory, int page) {
        // Add active bans
        List<Ban> activeBans = new ArrayList<>(banManager.getRecentBans(100));
        // Pages are 28 bans wide: page 1 covers indices 0-27, page 2 covers 28-55, and with 100
        // bans page 4 holds only indices 84-99. Past the data, endIndex drops below startIndex and
        // the page stays empty. page must be at least 1.
        int startIndex = (page - 1) * 28;
        int endIndex = Math.min(startIndex + 28, activeBans.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            Ban ban = activeBans.get(i);
            ItemStack banItem = createBanItem(ban);
            // Subtracting startIndex maps every page's slice onto slots 0-27.
            inventory.setItem(i - startIndex, banItem);
        }
    }
    
    private void addControlButtons(Inventory inventory, int page) {
        // Previous page button
        if (page > 1) {
            ItemStack previous = createNavigationItem(Material.ARROW, "§6Previous Page", 
                Collections.singletonList("§7Go to page " + (page - 1)));
            // Page 1 gets no previous arrow, so currentPage - 1 in the handler stays at 1 or
            // above.
            inventory.setItem(45, previous);
        }
        
        // Next page button
        ItemStack next = createNavigationItem(Material.ARROW, "§6Next Page", 
            Collections.singletonList("§7Go to page " + (page + 1)));
        // Added on every page, so paging past the last ban shows an empty grid.
        inventory.setItem(53, next);
        
        // Back to dashboard button
        ItemStack back = createNavigationItem(Material.BARRIER, "§cBack to Dashboard", 
            Collections.singletonList("§7Return to main dashboard"));
        inventory.setItem(49, back);
    }
    
    private void addSearchAndFilter(Inventory inventory) {
        // Search button
        ItemStack search = createNavigationItem(Material.COMPASS, "§eSearch Players", 
            Arrays.asList("§7Search for specific players", "§7in the ban database", "", "§eClick to search"));
        inventory.setItem(46, search);
        
        // Filter button
        ItemStack filter = createNavigationItem(Material.HOPPER, "§6Filter Bans", 
            Arrays.asList("§7Filter bans by type", "§7and duration", "", "§eClick to filter"));
        inventory.setItem(47, filter);
        
        // Unban expired button
        ItemStack unbanExpired = createNavigationItem(Material.CLOCK, "§aUnban Expired", 
            Arrays.asList("§7Remove all expired bans", "§7from the database", "", "§eClick to clean up"));
        inventory.setItem(51, unbanExpired);

        ItemStack export = createNavigationItem(Material.MAP, "§bExport Data", 
            Arrays.asList("§7Export ban data to", "§7a file for analysis", "", "§eClick to export"));
        inventory.setItem(52, export);
    }
    
    /**
     * The "§c" prefix is exactly two characters, which the right-click fallback strips to recover
     * the player name.
     */
    private ItemStack createBanItem(Ban ban) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        
        meta.setDisplayName("§c" + ban.getPlayerName());
        
        List<String> lore = new ArrayList<>();
        lore.add("§7UUID: §f" + ban.getPlayerUUID().toString());
        lore.add("§7Reason: §f" + ban.getReason());
        lore.add("§7Banned by: §f" + Bukkit.getOfflinePlayer(ban.getBannedBy()).getName());
        if (ban.isPermanent()) {
            lore.add("§7Duration: §cPermanent");
        } else {
            String duration = TimeUtils.formatDuration(ban.getDuration());
            // Expiry is the ban start plus its length, in whatever unit Ban stores and TimeUtils
            // formats.
            String expires = TimeUtils.formatTimestamp(ban.getBanTime() + ban.getDuration());
            lore.add("§7Duration: §e" + duration);
            lore.add("§7Expires: §a" + expires);
        }

        lore.add("");
        lore.add("§eLeft-Click to §6View Details");
        lore.add("§cRight-Click to §4Unban");
        
        meta.setLore(lore);

        // Setting the owner lets the right-click handler read the banned player's UUID straight
        // back from the skull meta.
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(ban.getPlayerUUID()));
        item.setItemMeta(meta);
        
        return item;
    }
    
    /**
     * The name given here is the string the click switch matches on.
     */
    private ItemStack createNavigationItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
    Inventory inventory = event.getInventory();

    // Only views created with a null holder, as openBanManagement does, can belong to this GUI.
    if (inventory.getHolder() != null) return;

    // A prefix match is needed because the title ends in a varying page number. Every click that
    // passes is then cancelled, so no item can be moved out.
    if (!event.getView().getTitle().startsWith(ChatColor.DARK_GRAY + "Ban Management")) return;

    // Cancel all interactions inside the GUI
    event.setCancelled(true);

    ItemStack clickedItem = event.getCurrentItem();
        // Empty slots and unnamed items stop here, after the click has already been cancelled.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        // "§8Ban Management - Page 3" splits into "§8Ban Management" and "3", giving page 3.
        int currentPage = Integer.parseInt(event.getView().getTitle().split(" - Page ")[1]);
        
    // Names with no case, ban heads included, fall through to the right-click check below.
    switch (itemName) {
            case "§6Previous Page":
                openBanManagement(player, currentPage - 1);
                break;
            case "§6Next Page":
                openBanManagement(player, currentPage + 1);
                break;
            case "§cBack to Dashboard":
                new DashboardGUI(plugin).openDashboard(player);
                break;
            case "§eSearch Players":
                player.closeInventory();
                // Closes the chest and sends the "history" usage message, sending the player to
                // the chat command.
                player.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("history")));
                break;
        }
        
        // If a ban head was right-clicked, unban that player
        if (clickedItem.getType() == Material.PLAYER_HEAD && event.isRightClick()) {
            // The target is resolved from the skull owner first, which createBanItem always sets.
            SkullMeta meta = (SkullMeta) clickedItem.getItemMeta();
            UUID targetUUID = null;
            String targetName = null;

            if (meta != null && meta.hasOwner()) {
                OfflinePlayer off = meta.getOwningPlayer();
                if (off != null) {
                    targetUUID = off.getUniqueId();
                    targetName = off.getName();
                }
            }

            // Fallback when no owner is readable: "§cSteve" becomes "Steve", which is then looked
            // up by name.
            if (targetUUID == null && meta != null && meta.hasDisplayName()) {
                // Display name may be "§c<name>", try to extract name
                targetName = meta.getDisplayName();
                if (targetName.length() > 2) targetName = targetName.substring(2);
                // Try resolve via Bukkit fallback
                OfflinePlayer off = Bukkit.getOfflinePlayer(targetName);
                if (off != null) targetUUID = off.getUniqueId();
            }

            if (targetUUID != null) {
                // The unban is recorded under the plugin's system UUID, and the clicking player's
                // name goes into the reason.
                boolean success = banManager.unbanPlayer(targetUUID, plugin.getSystemUUID(),
                    "Unbanned via Ban Management GUI by " + player.getName());

                if (success) {
                    // Fills {player} with the name, or with the UUID text when no name was found.
                    String msg = plugin.getConfigManager().getSuccessMessage("unban").replace("{player}", targetName != null ? targetName : targetUUID.toString());
                    player.sendMessage(MessageUtils.colorize(msg));
                } else {
                    player.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cFailed to unban " + (targetName != null ? targetName : targetUUID.toString())));
                }

                // Refresh GUI
                int pageToOpen = 1;
                // Reparses the page and falls back to page 1 if the title cannot be parsed.
                try { pageToOpen = Integer.parseInt(event.getView().getTitle().split(" - Page ")[1]); } catch (Exception ignored) {}
                openBanManagement(player, pageToOpen);
            }
            // A right-click on a head always ends handling here, whether or not a target was
            // found.
            return;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Unlike the click handler, this check tests only the title, not the holder.
        if (!event.getView().getTitle().startsWith(ChatColor.DARK_GRAY + "Ban Management")) return;
        event.setCancelled(true);
    }
}
