/*
 * Shows a viewer a side-by-side comparison of two online players' inventories in a 54-slot chest
 * window, with one coloured glass pane per compared slot. startComparison records the viewer's two
 * target UUIDs and current page in two maps keyed by the viewer's UUID, then openComparisonGUI
 * rebuilds the whole window from the targets' live inventories for the chosen page. The click,
 * drag and close handlers act only for viewers with an entry in the session map, and clicks on
 * slots 50–52 page back, close, or page forward. Page 0 compares the 27 storage slots, page 1
 * compares armour, offhand and hotbar, and the bottom row from slot 45 holds the legend and
 * navigation.
 */
package com.quarivel.gui;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryComparisonGUI {

    /**
     * Six rows of nine; the last row (45–53) holds the legend in 45–49 and the navigation in
     * 50–53.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int LEGEND_START_SLOT = 45;
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_EQUIPMENT = 1;
    /**
     * Only feeds the page label; the paging limits compare against PAGE_MAIN and PAGE_EQUIPMENT
     * instead.
     */
    private static final int TOTAL_PAGES = 2;

    private final QuariVel plugin;
    /**
     * Maps a viewer's UUID to a two-element array {first target, second target}; the presence of a
     * key is what marks a viewer as being in a session for the event handlers.
     */
    private final Map<UUID, UUID[]> comparisonSessions = new HashMap<>();
    /**
     * Maps a viewer's UUID to the page currently shown, kept in step with comparisonSessions by
     * startComparison, openComparisonGUI and cleanupSession.
     */
    private final Map<UUID, Integer> comparisonPages = new HashMap<>();

    public InventoryComparisonGUI(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces any earlier session for the same viewer and always starts on the main page. Targets
     * are stored by UUID so each page change re-reads whichever player objects are online at that
     * moment.
     */
    public void startComparison(Player viewer, Player target1, Player target2) {
        comparisonSessions.put(viewer.getUniqueId(), new UUID[] { target1.getUniqueId(), target2.getUniqueId() });
        comparisonPages.put(viewer.getUniqueId(), PAGE_MAIN);
        openComparisonGUI(viewer, PAGE_MAIN);
    }

    /**
     * Returns true when the click belonged to a comparison session and was consumed, false when
     * the caller should handle it some other way.
     */
    public boolean handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return false;
        }

        UUID playerId = player.getUniqueId();
        if (!comparisonSessions.containsKey(playerId)) {
            return false;
        }

        // Cancelled before the top-inventory check so that clicks in the viewer's own inventory
        // below, such as shift-clicks, cannot move items either.
        event.setCancelled(true);

        if (event.getClickedInventory() == null || !Objects.equals(event.getView().getTopInventory(), event.getClickedInventory())) {
            return true;
        }

        int slot = event.getSlot();
        // Example: on page 0, slot 52 passes 0 < 1 and opens page 1; on page 1, slot 52 fails the
        // test and nothing happens, matching the filler pane renderNavigation draws there.
        int currentPage = comparisonPages.getOrDefault(playerId, PAGE_MAIN);

        if (slot == 50 && currentPage > PAGE_MAIN) {
            openComparisonGUI(player, currentPage - 1);
        } else if (slot == 52 && currentPage < PAGE_EQUIPMENT) {
            openComparisonGUI(player, currentPage + 1);
        } else if (slot == 51) {
            player.closeInventory();
            cleanupSession(player);
        }

        return true;
    }

    public void handleInventoryClose(Player player) {
        if (comparisonSessions.containsKey(player.getUniqueId())) {
            cleanupSession(player);
        }
    }

    /**
     * Drags arrive as a separate event from clicks, so they are cancelled here for any viewer with
     * a session, whichever inventory they touch.
     */
    public void handleInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && comparisonSessions.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    private void openComparisonGUI(Player viewer, int page) {
        // With no session entry, the window is closed rather than rendered empty.
        UUID[] targets = comparisonSessions.get(viewer.getUniqueId());
        if (targets == null || targets.length < 2) {
            viewer.closeInventory();
            return;
        }

        Player target1 = Bukkit.getPlayer(targets[0]);
        Player target2 = Bukkit.getPlayer(targets[1]);

        // A target who logged out ends the session and closes the viewer's window, whose clicks
        // would no longer be cancelled here.
        if (target1 == null || target2 == null) {
            viewer.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cOne or both players went offline."));
            viewer.closeInventory();
            cleanupSession(viewer);
            return;
        }

        // A fresh holder-less inventory is built on every page change, so the view reflects the
        // targets' contents at that moment.
        Inventory gui = Bukkit.createInventory(null, INVENTORY_SIZE, MessageUtils.colorize("&7Comparing: &e" + target1.getName() + " &7vs &e" + target2.getName()));
        // Background goes in first; page content, legend and navigation then overwrite their
        // slots. In the reverse order the gray panes would cover them.
        fillBackground(gui, Material.GRAY_STAINED_GLASS_PANE, " ");

        if (page == PAGE_MAIN) {
            renderMainInventory(gui, target1, target2);
        } else {
            renderEquipment(gui, target1, target2);
        }

        renderLegend(gui);
        renderNavigation(gui, page);
        // Recorded here as well as in startComparison so handleInventoryClick pages from the page
        // actually shown.
        comparisonPages.put(viewer.getUniqueId(), page);
        viewer.openInventory(gui);
    }

    private void renderMainInventory(Inventory gui, Player target1, Player target2) {
        // Slot 4 of the top row is the page title; the rest of that row keeps the gray background.
        gui.setItem(4, createLabelItem(Material.LIGHT_BLUE_STAINED_GLASS_PANE, "&9Main Inventory Comparison"));

        PlayerInventory inv1 = target1.getInventory();
        PlayerInventory inv2 = target2.getInventory();

        // Player slots 9–35 are the 27 storage slots above the hotbar. They go to GUI slots 9–35
        // in the same order. For example, slot 10 gives GUI slot 19.
        for (int slot = 0; slot < 27; slot++) {
            ItemStack item1 = inv1.getItem(slot + 9);
            ItemStack item2 = inv2.getItem(slot + 9);
            gui.setItem(slot + 9, buildComparisonItem("&fSlot " + (slot + 1), item1, item2, target1.getName(), target2.getName()));
        }
    }

    private void renderEquipment(Inventory gui, Player target1, Player target2) {
        gui.setItem(4, createLabelItem(Material.PURPLE_STAINED_GLASS_PANE, "&9Equipment & Hotbar Comparison"));

        PlayerInventory inv1 = target1.getInventory();
        PlayerInventory inv2 = target2.getInventory();

        // Armour contents run from boots at index 0 to helmet at index 3, so they are read in
        // reverse to lay out helmet to boots left to right in GUI slots 10–13.
        ItemStack[] armor1 = inv1.getArmorContents();
        ItemStack[] armor2 = inv2.getArmorContents();

        ItemStack helmet = buildComparisonItem("&fHelmet", armor1[3], armor2[3], target1.getName(), target2.getName());
        ItemStack chestplate = buildComparisonItem("&fChestplate", armor1[2], armor2[2], target1.getName(), target2.getName());
        ItemStack leggings = buildComparisonItem("&fLeggings", armor1[1], armor2[1], target1.getName(), target2.getName());
        ItemStack boots = buildComparisonItem("&fBoots", armor1[0], armor2[0], target1.getName(), target2.getName());
        ItemStack offhand = buildComparisonItem("&fOffhand", inv1.getItemInOffHand(), inv2.getItemInOffHand(), target1.getName(), target2.getName());

        gui.setItem(10, helmet);
        gui.setItem(11, chestplate);
        gui.setItem(12, leggings);
        gui.setItem(13, boots);
        gui.setItem(14, offhand);

        gui.setItem(22, createLabelItem(Material.CYAN_STAINED_GLASS_PANE, "&bHotbar"));
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item1 = inv1.getItem(slot);
            ItemStack item2 = inv2.getItem(slot);
            // 45 - 18 = 27, so hotbar slots 0–8 land in GUI slots 27–35, the row just above the
            // legend. For example, hotbar slot 0 gives GUI slot 27.
            gui.setItem(LEGEND_START_SLOT - 18 + slot, buildComparisonItem("&fHotbar Slot " + (slot + 1), item1, item2, target1.getName(), target2.getName()));
        }
    }

    private void renderLegend(Inventory gui) {
        gui.setItem(LEGEND_START_SLOT, createLegendItem(Material.LIME_STAINED_GLASS_PANE, "&aMatch", "&7Items identical"));
        gui.setItem(LEGEND_START_SLOT + 1, createLegendItem(Material.YELLOW_STAINED_GLASS_PANE, "&eAmount Differs", "&7Same item, different amount"));
        gui.setItem(LEGEND_START_SLOT + 2, createLegendItem(Material.ORANGE_STAINED_GLASS_PANE, "&6Item Differs", "&7Different item types"));
        gui.setItem(LEGEND_START_SLOT + 3, createLegendItem(Material.RED_STAINED_GLASS_PANE, "&cMissing", "&7Only one player has the item"));
        gui.setItem(LEGEND_START_SLOT + 4, createLegendItem(Material.GRAY_STAINED_GLASS_PANE, "&7Empty", "&7Both slots empty"));
    }

    private void renderNavigation(Inventory gui, int page) {
        ItemStack filler = createLabelItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack prev = createNavigationItem(Material.ARROW, "&ePrevious Page");
        ItemStack next = createNavigationItem(Material.ARROW, "&eNext Page");
        ItemStack close = createNavigationItem(Material.BARRIER, "&cClose Comparison");

        // The previous arrow appears only on page 1 and the next arrow only on page 0; a click on
        // the filler is ignored by the page tests in handleInventoryClick.
        gui.setItem(50, page > PAGE_MAIN ? prev : filler);
        gui.setItem(51, close);
        gui.setItem(52, page < PAGE_EQUIPMENT ? next : filler);
        // Pages are zero-based internally and shown one-based, so page 1 reads "Page 2 / 2".
        gui.setItem(53, createLabelItem(Material.BLUE_STAINED_GLASS_PANE, "&7Page " + (page + 1) + " / " + TOTAL_PAGES));
    }

    private ItemStack buildComparisonItem(String displayName, ItemStack original1, ItemStack original2, String name1, String name2) {
        // Null and AIR both become null, and any other stack is cloned so the checks below work on
        // copies rather than the targets' stacks.
        ItemStack item1 = original1 == null || original1.getType() == Material.AIR ? null : original1.clone();
        ItemStack item2 = original2 == null || original2.getType() == Material.AIR ? null : original2.clone();

        // The order of the tests matters: emptiness first, then isSimilar, which compares type and
        // meta but not amount, then amount. For example, 16 stone against 64 stone is similar with
        // different amounts and gives yellow, while stone against dirt gives orange whatever the
        // amounts.
        Material paneMaterial;
        if (item1 == null && item2 == null) {
            paneMaterial = Material.GRAY_STAINED_GLASS_PANE;
        } else if (item1 == null || item2 == null) {
            paneMaterial = Material.RED_STAINED_GLASS_PANE;
        } else if (!item1.isSimilar(item2)) {
            paneMaterial = Material.ORANGE_STAINED_GLASS_PANE;
        } else if (item1.getAmount() != item2.getAmount()) {
            paneMaterial = Material.YELLOW_STAINED_GLASS_PANE;
        } else {
            paneMaterial = Material.LIME_STAINED_GLASS_PANE;
        }

        ItemStack indicator = new ItemStack(paneMaterial);
        ItemMeta meta = indicator.getItemMeta();
        meta.setDisplayName(MessageUtils.colorize(displayName));
        List<String> lore = new ArrayList<>();
        lore.add(MessageUtils.colorize("&7" + name1 + ": &f" + describeItem(item1)));
        lore.add(MessageUtils.colorize("&7" + name2 + ": &f" + describeItem(item2)));
        // The lore verdict repeats the colour decision with the same tests, so the text always
        // agrees with the pane.
        if (item1 != null && item2 != null && item1.isSimilar(item2) && item1.getAmount() == item2.getAmount()) {
            lore.add(MessageUtils.colorize("&a✔ Items match"));
        } else if (item1 == null && item2 == null) {
            lore.add(MessageUtils.colorize("&7Both slots empty"));
        } else if (item1 != null && item2 != null) {
            if (item1.isSimilar(item2)) {
                lore.add(MessageUtils.colorize("&eAmount differs"));
            } else {
                lore.add(MessageUtils.colorize("&6Different item types"));
            }
        } else {
            lore.add(MessageUtils.colorize("&cOnly one player has this item"));
        }
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        indicator.setItemMeta(meta);
        return indicator;
    }

    private String describeItem(ItemStack item) {
        // Null and AIR both read as "Empty", as they count as empty for the pane colour.
        if (item == null || item.getType() == Material.AIR) {
            return "Empty";
        }

        StringBuilder builder = new StringBuilder();
        // The material name is lower-cased with spaces, e.g. DIAMOND_SWORD with amount 1 gives
        // "diamond sword x1"; a custom display name is appended with its colour codes stripped.
        builder.append(item.getType().toString().toLowerCase().replace('_', ' '));
        builder.append(" x").append(item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            builder.append(" (\"").append(ChatColor.stripColor(item.getItemMeta().getDisplayName())).append("\")");
        }
        return builder.toString();
    }

    private ItemStack createNavigationItem(Material material, String name) {
        return createLabelItem(material, name);
    }

    private ItemStack createLegendItem(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtils.colorize(name));
        List<String> lore = new ArrayList<>();
        lore.add(MessageUtils.colorize(description));
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createLabelItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(MessageUtils.colorize(name));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private void fillBackground(Inventory gui, Material material, String name) {
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        meta.setDisplayName(MessageUtils.colorize(name));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        filler.setItemMeta(meta);
        for (int i = 0; i < gui.getSize(); i++) {
            // Each slot gets its own clone of the filler rather than a shared instance.
            gui.setItem(i, filler.clone());
        }
    }

    /**
     * Removes both map entries; after this the handlers no longer cancel or route this viewer's
     * events.
     */
    private void cleanupSession(Player player) {
        comparisonSessions.remove(player.getUniqueId());
        comparisonPages.remove(player.getUniqueId());
    }
}
