// Stand-in for the game server's API.
package org.bukkit.persistence;

/**
 * A data type a container can store: P is the stored form, C the form callers use.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Boolean> BOOLEAN = () -> Boolean.class;

    Class<C> getComplexType();
}
