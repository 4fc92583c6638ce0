// Stand-in for the game server's API.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Custom values attached to an item, keyed by NamespacedKey.
 */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when the key holds a value of the given type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null when the key holds none of the given type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    boolean isEmpty();
}
