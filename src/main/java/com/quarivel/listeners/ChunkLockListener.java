/*
 * Freezes building in locked chunks: breaking, placing, clicking blocks and emptying or filling
 * buckets are cancelled when ChunkLockManager reports the target block's chunk as locked and the
 * player cannot bypass it. All five handlers follow the same path: read the chunklock.enabled
 * toggle (on by default), find the chunk, check lock then bypass, and on denial cancel and send
 * the colorized chunklock.messages.locked text. Events already cancelled by earlier listeners
 * never reach these handlers, so no locked message is sent for them.
 */
package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.managers.ChunkLockManager;
import com.quarivel.utils.MessageUtils;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class ChunkLockListener implements Listener {

    private final QuariVel plugin;
    private final ChunkLockManager chunkLockManager;

    public ChunkLockListener(QuariVel plugin, ChunkLockManager chunkLockManager) {
        this.plugin = plugin;
        this.chunkLockManager = chunkLockManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The toggle is read from config on every event, so a changed value applies without
        // re-registering the listener.
        if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();

        // Because of the short-circuit &&, canPlayerBypass is consulted only for chunks that are
        // locked.
        if (chunkLockManager.isChunkLocked(chunk) && !chunkLockManager.canPlayerBypass(player, chunk)) {
            event.setCancelled(true);
            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
            player.sendMessage(MessageUtils.colorize(message));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        // For a place event the block is the newly placed one, so a placement across a chunk
        // border is judged by the chunk where the new block lands.
        Chunk chunk = event.getBlock().getChunk();

        if (chunkLockManager.isChunkLocked(chunk) && !chunkLockManager.canPlayerBypass(player, chunk)) {
            event.setCancelled(true);
            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
            player.sendMessage(MessageUtils.colorize(message));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
            return;
        }

        // Air clicks and other interactions with no clicked block have no chunk to test and pass
        // untouched.
        if (event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        Chunk chunk = event.getClickedBlock().getChunk();

        // Any interaction with a block in a locked chunk is cancelled, which also stops using
        // doors, chests or levers there.
        if (chunkLockManager.isChunkLocked(chunk) && !chunkLockManager.canPlayerBypass(player, chunk)) {
            event.setCancelled(true);
            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
            player.sendMessage(MessageUtils.colorize(message));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        // The chunk of the clicked block is tested, not the chunk of the block the liquid flows
        // into, which can lie in a neighbouring chunk.
        Chunk chunk = event.getBlockClicked().getChunk();

        if (chunkLockManager.isChunkLocked(chunk) && !chunkLockManager.canPlayerBypass(player, chunk)) {
            event.setCancelled(true);
            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
            player.sendMessage(MessageUtils.colorize(message));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!plugin.getConfig().getBoolean("chunklock.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        // Filling is judged the same way, by the chunk of the clicked block.
        Chunk chunk = event.getBlockClicked().getChunk();

        if (chunkLockManager.isChunkLocked(chunk) && !chunkLockManager.canPlayerBypass(player, chunk)) {
            event.setCancelled(true);
            String message = plugin.getConfig().getString("chunklock.messages.locked", "&8[&4⚠&8] &cChunk locked! &7Building frozen in this area.");
            player.sendMessage(MessageUtils.colorize(message));
        }
    }
}
