// Stand-in for the game server's API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A cancellable event about one block. */
public abstract class BlockEvent extends Event implements Cancellable {
    private final Block block;
    /**
     * Bukkit's BlockEvent itself is not cancellable; only subclasses such as break and place are.
     */
    private boolean cancelled;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
