/*
 * Bundles four IP moderation commands as a plugin extension. The constructor passes a fixed name
 * and version to the base class, and onEnable binds the banip, tempbanip, unbanip and kickip
 * commands to new executors that share the main plugin. Configuration is taken from the main
 * plugin's config, and reloadConfig does nothing.
 */
package com.quarivel.extensions.ipmod;

import com.quarivel.QuariVel;
import com.quarivel.api.QuariVelExtension;
import com.quarivel.extensions.ipmod.commands.BanIPCommand;
import com.quarivel.extensions.ipmod.commands.KickIPCommand;
import com.quarivel.extensions.ipmod.commands.TempBanIPCommand;
import com.quarivel.extensions.ipmod.commands.UnbanIPCommand;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

public class IPModerationExtension extends QuariVelExtension {
    
    public IPModerationExtension(QuariVel plugin) {
        super(plugin, "IPModeration", "1.0.0");
    }
    
    @Override
    public void onLoad() {
        getPlugin().getLogger().info("IPModeration extension loaded.");
    }
    
    @Override
    public void onEnable() {
        registerCommands();
        
        getPlugin().getLogger().info("IPModeration extension enabled!");
    }
    
    @Override
    public void onDisable() {
        getPlugin().getLogger().info("IPModeration extension disabled.");
    }
    
    private void registerCommands() {
        // requireNonNull throws a NullPointerException when a command is not declared for the
        // plugin. Because the four bindings run in sequence, a missing command also stops the ones
        // after it from being bound.
        Objects.requireNonNull(getPlugin().getCommand("banip")).setExecutor(new BanIPCommand(getPlugin()));
        Objects.requireNonNull(getPlugin().getCommand("tempbanip")).setExecutor(new TempBanIPCommand(getPlugin()));
        Objects.requireNonNull(getPlugin().getCommand("unbanip")).setExecutor(new UnbanIPCommand(getPlugin()));
        Objects.requireNonNull(getPlugin().getCommand("kickip")).setExecutor(new KickIPCommand(getPlugin()));
    }
    
    /**
     * Keys read through the extension come from the main plugin's config file.
     */
    @Override
    public FileConfiguration getConfig() {
        // Return main config since we don't have separate extension config
        return getPlugin().getConfig();
    }
    
    @Override
    public void reloadConfig() {
        // No separate config to reload for IP moderation
    }
}
