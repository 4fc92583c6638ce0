/*
 * Shows recent bans as paper items, 28 per page, in a holderless 54-slot chest, plus one "Unban
 * All" button. openHistory fetches the manager's recent bans with a limit of 100, lays out the
 * current page's slice from slot 10 and puts the button at slot 51. The click listener finds its
 * view by title prefix and cancels every click, but acts only on that button. It unbans every ban
 * the manager returns for an unlimited count, then reopens page 1.
 */
package com.quarivel.gui;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.models.Ban;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public class HistoryGUI implements Listener {

    private final QuariVel plugin;
    private final BanManager banManager;

    /**
     * Matches BanManagementGUI's page width, so both views page through the same ban list in the
     * same steps.
     */
    private final int itemsPerPage = 28;

    public HistoryGUI(QuariVel plugin) {
        this.plugin = plugin;
        this.banManager = plugin.getBanManager();
    }

    public void openHistory(Player player, int page) {
        Inventory historyInventory = Bukkit.createInventory(null, 54, ChatColor.DARK_GRAY + "Punishment History - Page " + page);

        List<Ban> allRecentBans = banManager.getRecentBans(100);

        // Page 2 starts at index 28 and shows bans 28-55 when they exist.
        int startIndex = (page - 1) * itemsPerPage;

        // The loop stops at 28 items or at the end of the list. Items go to slots 10-37 one after
        // another, running across row ends.
        for (int i = 0; i < itemsPerPage && startIndex + i < allRecentBans.size(); i++) {
            Ban ban = allRecentBans.get(startIndex + i);
            ItemStack banItem = createBanItem(ban);
            historyInventory.setItem(10 + i, banItem);
        }

        // unban all button
        ItemStack unbanAll = new ItemStack(Material.CLOCK);
        ItemMeta umeta = unbanAll.getItemMeta();
        umeta.setDisplayName("§aUnban All");
        umeta.setLore(Collections.singletonList("§7Click to unban all active bans"));
        unbanAll.setItemMeta(umeta);
        historyInventory.setItem(51, unbanAll);

        player.openInventory(historyInventory);
    }

    private ItemStack createBanItem(Ban ban) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§cBan: " + ban.getPlayerName());

        List<String> lore = new ArrayList<>();
        lore.add("§7Reason: §f" + ban.getReason());
        // Shows the stored banned-by value as it is, unlike BanManagementGUI, which resolves it to
        // a player name.
        lore.add("§7Banned By: §f" + ban.getBannedBy());
        lore.add("§7Time: §f" + TimeUtils.formatTimestamp(ban.getBanTime()));

        if (ban.isPermanent()) {
            lore.add("§7Duration: §4Permanent");
        } else {
            String duration = TimeUtils.formatDuration(ban.getDuration());
            lore.add("§7Duration: §f" + duration);
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // only handle clicks in inventories without a holder
        if (event.getInventory().getHolder() != null) return;

        if (!event.getView().getTitle().startsWith(ChatColor.DARK_GRAY + "Punishment History")) return;

        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        String name = clicked.getItemMeta().getDisplayName();
        if ("§aUnban All".equals(name)) {
            // Integer.MAX_VALUE asks for every ban rather than the 100 shown, and only unbans that
            // return true are counted.
            List<Ban> active = banManager.getRecentBans(Integer.MAX_VALUE);
            int unbanned = 0;
            for (Ban b : active) {
                boolean ok = banManager.unbanPlayer(b.getPlayerUUID(), plugin.getSystemUUID(), "Unbanned via History GUI by " + player.getName());
                if (ok) unbanned++;
            }
            // Reuses the "unban" success message but fills {count} instead of {player}.
            String msg = plugin.getConfigManager().getSuccessMessage("unban").replace("{count}", String.valueOf(unbanned));
            player.sendMessage(MessageUtils.colorize(msg));
            // Always reopens page 1, whichever page the button was clicked on.
            openHistory(player, 1);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!event.getView().getTitle().startsWith(ChatColor.DARK_GRAY + "Punishment History")) return;
        event.setCancelled(true);
    }
}
