// Stand-in for the game server's API.
package org.bukkit.event;

/** An event a listener may cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
