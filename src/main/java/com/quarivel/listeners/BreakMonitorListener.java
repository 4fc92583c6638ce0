/*
 * Reports each block break to BreakMonitor with the player's UUID, block material, block location
 * and the current time in milliseconds.
 */
package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.managers.BreakMonitor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BreakMonitorListener implements Listener {

    private final QuariVel plugin;
    private final BreakMonitor breakMonitor;

    public BreakMonitorListener(QuariVel plugin, BreakMonitor breakMonitor) {
        this.plugin = plugin;
        this.breakMonitor = breakMonitor;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        try {
            // No ignoreCancelled is set, so breaks cancelled by other listeners are recorded too;
            // any exception from the monitor is dropped and the break goes ahead unchanged.
            breakMonitor.recordBreak(event.getPlayer().getUniqueId(), event.getBlock().getType(), event.getBlock().getLocation(), System.currentTimeMillis());
        } catch (Exception ignored) {}
    }
}
