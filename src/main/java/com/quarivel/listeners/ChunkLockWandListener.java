/*
 * Turns the chunk-lock wand into a selection tool: while holding it, left-clicking a block records
 * position 1 and right-clicking records position 2 in ChunkLockManager, keyed by player name.
 * Every wand interaction is cancelled before the permission check, so a player without
 * quarivel.chunklock or quarivel.admin still cannot break or use blocks with the wand. When the
 * other corner is already set, the player is pointed to the lock command.
 */
package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.managers.ChunkLockManager;
import com.quarivel.utils.MessageUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class ChunkLockWandListener implements Listener {

    private final QuariVel plugin;
    private final ChunkLockManager chunkLockManager;

    public ChunkLockWandListener(QuariVel plugin) {
        this.plugin = plugin;
        // The manager is taken from the plugin at construction, so the plugin must have created it
        // before this listener is built.
        this.chunkLockManager = plugin.getChunkLockManager();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack itemInHand = event.getItem();

        // Check if player is holding the wand
        if (!chunkLockManager.isWand(itemInHand)) {
            return;
        }

        // Cancel the event to prevent normal block breaking/placing behavior
        event.setCancelled(true);

        // Check permissions
        if (!player.hasPermission("quarivel.chunklock") && !player.hasPermission("quarivel.admin")) {
            player.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return;
        }

        // Current selection of the player
        ChunkLockManager.PlayerSelection selection = chunkLockManager.getPlayerSelection(player.getName());

        // Handle left click (Position 1)
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Air clicks match neither branch and change no position, though the event is still
            // cancelled.
            chunkLockManager.setPlayerPos1(player.getName(), event.getClickedBlock().getLocation());
            player.sendMessage(MessageUtils.colorize("&aPosition 1 set at &f" + 
                event.getClickedBlock().getX() + ", " + 
                event.getClickedBlock().getY() + ", " + 
                event.getClickedBlock().getZ()));
            
            // The hint appears only if position 2 was already set, so both corners are now chosen.
            if (selection.getPos2() != null) {
                player.sendMessage(MessageUtils.colorize("&7Use &e/mx chunklock lock &7to lock the selected area"));
            }
        }
        // Handle right click (Position 2)
        else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Right-clicking with the wand never places or uses the clicked block, since the event
            // was cancelled above.
            chunkLockManager.setPlayerPos2(player.getName(), event.getClickedBlock().getLocation());
            player.sendMessage(MessageUtils.colorize("&aPosition 2 set at &f" + 
                event.getClickedBlock().getX() + ", " + 
                event.getClickedBlock().getY() + ", " + 
                event.getClickedBlock().getZ()));
            
            // Mirror of the left-click case: the hint needs position 1 to exist already.
            if (selection.getPos1() != null) {
                player.sendMessage(MessageUtils.colorize("&7Use &e/mx chunklock lock &7to lock the selected area"));
            }
        }
    }
}
