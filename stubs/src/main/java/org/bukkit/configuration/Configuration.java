// Stand-in for the game server's API.
package org.bukkit.configuration;

/**
 * A root section that can have a second configuration layered underneath as defaults.
 */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
