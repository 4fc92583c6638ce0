package com.quarivel.api;

import com.quarivel.QuariVel;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Base class for QuariVel extensions.
 * 
 * Extensions inherit this class to get access to the QuariVel API
 * while keeping their own plugin.yml file, whose "main" entry names the
 * extension class.
 */
public abstract class QuariVelExtension {
    
    protected final QuariVel plugin;
    protected final String extensionName;
    protected final String version;
    
    /**
     * Extension constructor.
     * 
     * @param plugin The main QuariVel plugin instance
     * @param extensionName The name of the extension
     * @param version The version of the extension
     */
    public QuariVelExtension(QuariVel plugin, String extensionName, String version) {
        this.plugin = plugin;
        this.extensionName = extensionName;
        this.version = version;
    }
    
    /**
     * Called when the extension is loaded (before onEnable).
     * This is where you should initialize your extension's components.
     */
    public abstract void onLoad();
    
    /**
     * Called when the extension is enabled.
     * This is where you register commands, listeners, etc.
     */
    public abstract void onEnable();
    
    /**
     * Called when the extension is disabled.
     * Clean up resources here.
     */
    public abstract void onDisable();
    
    /**
     * Get the extension's configuration.
     * 
     * @return The extension's FileConfiguration
     */
    public abstract FileConfiguration getConfig();
    
    /**
     * Reload the extension's configuration.
     */
    public abstract void reloadConfig();
    
    // Getters
    public final String getName() {
        return extensionName;
    }
    
    public String getExtensionName() {
        return extensionName;
    }
    
    public String getVersion() {
        return version;
    }
    
    public QuariVel getPlugin() {
        return plugin;
    }
    
    /**
     * Register a command for this extension.
     */
    protected final boolean registerCommand(ExtensionCommand command) {
        return plugin.getExtensionManager().registerExtensionCommand(this, command);
    }
    
    /**
     * Unregister a command.
     */
    protected final boolean unregisterCommand(String commandName) {
        return plugin.getExtensionManager().unregisterExtensionCommand(commandName);
    }
    
    /**
     * Get all commands registered by this extension.
     */
    protected final List<String> getRegisteredCommands() {
        return plugin.getExtensionManager().getExtensionCommands(this);
    }
}
