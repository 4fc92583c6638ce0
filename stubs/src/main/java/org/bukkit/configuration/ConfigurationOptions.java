// Stand-in for the game server's API.
package org.bukkit.configuration;

/**
 * With copyDefaults on, default values count as set and are written when the file is saved.
 */
public class ConfigurationOptions {

    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
