// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player uses a bucket on a block. */
public abstract class PlayerBucketEvent extends CancellablePlayerEvent {
    private final Block blockClicked;

    protected PlayerBucketEvent(Player player, Block blockClicked) {
        super(player);
        this.blockClicked = blockClicked;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }
}
