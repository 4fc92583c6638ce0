/*
 * Serves as the plugin's entry point. onEnable builds the shared services in a fixed order, and
 * onDisable releases them. First come the data folder and the default config, then the database.
 * Only once the database starts are the managers, extensions, event listeners and command
 * executors created, each given this instance so it can reach the others through the getters
 * below. Those getters hand out the single instances held in the fields. They return null for any
 * service that was not built because enabling stopped early.
 */
package com.quarivel;

import com.quarivel.api.ExtensionManager;
import com.quarivel.commands.BanCommand;
import com.quarivel.commands.DupeIPCommand;
import com.quarivel.commands.GhostWatchCommand;
import com.quarivel.commands.HistoryCommand;
import com.quarivel.commands.KickCommand;
import com.quarivel.commands.QuariVelCommand;
import com.quarivel.commands.MuteCommand;
import com.quarivel.commands.PredictCommand;
import com.quarivel.commands.TempBanCommand;
import com.quarivel.commands.TempMuteCommand;
import com.quarivel.commands.UnbanCommand;
import com.quarivel.commands.UnmuteCommand;
import com.quarivel.commands.UnwarnCommand;
import com.quarivel.commands.WarnCommand;
import com.quarivel.commands.WarnIPCommand;
import com.quarivel.extensions.ipmod.IPModerationExtension;
import com.quarivel.extensions.ipmod.commands.BanIPCommand;
import com.quarivel.extensions.ipmod.commands.KickIPCommand;
import com.quarivel.extensions.ipmod.commands.TempBanIPCommand;
import com.quarivel.extensions.ipmod.commands.UnbanIPCommand;
import com.quarivel.extensions.reload.ReloadExtension;
import com.quarivel.gui.BanManagementGUI;
import com.quarivel.gui.DashboardGUI;
import com.quarivel.gui.HistoryGUI;
import com.quarivel.gui.SettingsGUI;
import com.quarivel.listeners.BreakMonitorListener;
import com.quarivel.listeners.ChatFilterListener;
import com.quarivel.listeners.ChunkLockListener;
import com.quarivel.listeners.ChunkLockWandListener;
import com.quarivel.listeners.CommandBlacklistListener;
import com.quarivel.listeners.PlayerListener;
import com.quarivel.managers.BanManager;
import com.quarivel.managers.BreakMonitor;
import com.quarivel.managers.ChunkLockManager;
import com.quarivel.managers.ConfigManager;
import com.quarivel.managers.DatabaseManager;
import com.quarivel.managers.IPBanManager;
import com.quarivel.managers.MuteManager;
import com.quarivel.managers.WarningManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * QuariVel - main plugin class.
 */
public class QuariVel extends JavaPlugin {
    
    /**
     * Fixed when the plugin object is constructed and never reassigned; getSystemUUID and
     * getConsoleUUID both return this same value.
     */
    private final UUID CONSOLE_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    
    /**
     * Assigned before initialize is called, so it is non-null even when the database fails to
     * start; that is why onDisable can still try to close it.
     */
    private DatabaseManager databaseManager;
    private ConfigManager configManager;
    /**
     * This field and the other manager, extension, listener and command fields stay null if
     * database initialisation throws, because onEnable returns before creating them. Their getters
     * then return null.
     */
    private BanManager banManager;
    private MuteManager muteManager;
    private WarningManager warningManager;
    private IPBanManager ipBanManager;
    private ExtensionManager extensionManager;
    private BreakMonitor breakMonitor;
    private GhostWatchCommand ghostWatchCommand;
    private ChunkLockManager chunkLockManager;
    private CommandBlacklistListener commandBlacklistListener;

    @Override
    public void onEnable() {
        getLogger().info("QuariVel v" + getDescription().getVersion() + " enabling...");

        // Ensure plugin data folder exists before saving/loading config files.
        if (!getDataFolder().exists()) {
            // mkdirs also creates any missing parent folders. Its result is only logged, and
            // enabling goes on whether or not the folder was made.
            boolean created = getDataFolder().mkdirs();
            getLogger().info("[ConfigInit] Created data folder: " + getDataFolder().getAbsolutePath() + " -> " + created);
        } else {
            getLogger().info("[ConfigInit] Data folder already exists: " + getDataFolder().getAbsolutePath());
        }

        // Save default config if it doesn't exist
        saveDefaultConfig();
        getLogger().info("[ConfigInit] Default config saved to: " + getConfigFilePath());
        
        // Initialize database
        databaseManager = new DatabaseManager(this);
        // The database is started before any manager because the ban, mute, warning and IP ban
        // managers are all handed the DatabaseManager. If initialize throws, the plugin disables
        // itself and returns, so nothing below runs.
        try {
            databaseManager.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize managers
        configManager = new ConfigManager(this);
        banManager = new BanManager(this, databaseManager);
        muteManager = new MuteManager(this, databaseManager);
        warningManager = new WarningManager(this, databaseManager);
        ipBanManager = new IPBanManager(this, databaseManager);
        extensionManager = new ExtensionManager(this);
        chunkLockManager = new ChunkLockManager(this);
        
        // Load extensions
        if (extensionManager != null) {
            // Jar extensions from the extensions folder are loaded before the two built-in ones
            // are registered. A jar extension that uses a built-in's name therefore keeps that
            // name, and the built-in's registerExtension call returns false without enabling it.
            extensionManager.loadExtensions();
            extensionManager.registerExtension(new ReloadExtension(this));
            extensionManager.registerExtension(new IPModerationExtension(this));
        }
        
        // Register listeners
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatFilterListener(this), this);
        getServer().getPluginManager().registerEvents(new DashboardGUI(this), this);
        getServer().getPluginManager().registerEvents(new HistoryGUI(this), this);
        getServer().getPluginManager().registerEvents(new BanManagementGUI(this), this);
        getServer().getPluginManager().registerEvents(new SettingsGUI(this), this);
        
        // Register CommandBlacklistListener
        commandBlacklistListener = new CommandBlacklistListener(this);
        // Kept in a field so getCommandBlacklistListener returns the same instance that receives
        // the events.
        getServer().getPluginManager().registerEvents(commandBlacklistListener, this);
        
        // Initialize break monitor
        breakMonitor = new BreakMonitor(60);
        // One BreakMonitor instance is shared between this listener and getBreakMonitor, so the
        // object the listener works on is the one other code gets back.
        getServer().getPluginManager().registerEvents(new BreakMonitorListener(this, breakMonitor), this);
        getServer().getPluginManager().registerEvents(new ChunkLockListener(this, chunkLockManager), this);
        getServer().getPluginManager().registerEvents(new ChunkLockWandListener(this), this);
        
        // Register commands
        QuariVelCommand mainCommand = new QuariVelCommand(this);
        // The predict handler is attached before the main command is bound to its name. The same
        // object is then both the executor for quarivel and a registered event listener.
        mainCommand.setPredictCommand(new PredictCommand(this));
        registerCommand("quarivel", mainCommand);
        getServer().getPluginManager().registerEvents(mainCommand, this);
        
        // Each name must be declared in plugin.yml for registerCommand to bind it. An undeclared
        // one is logged and skipped, and the rest still register.
        registerCommand("ban", new BanCommand(this));
        registerCommand("tempban", new TempBanCommand(this));
        registerCommand("unban", new UnbanCommand(this));
        registerCommand("mute", new MuteCommand(this));
        registerCommand("tempmute", new TempMuteCommand(this));
        registerCommand("unmute", new UnmuteCommand(this));
        registerCommand("kick", new KickCommand(this));
        registerCommand("warn", new WarnCommand(this));
        registerCommand("unwarn", new UnwarnCommand(this));
        registerCommand("history", new HistoryCommand(this));
        registerCommand("banip", new BanIPCommand(this));
        registerCommand("tempbanip", new TempBanIPCommand(this));
        registerCommand("unbanip", new UnbanIPCommand(this));
        registerCommand("kickip", new KickIPCommand(this));
        registerCommand("dupeip", new DupeIPCommand(this));
        registerCommand("warnip", new WarnIPCommand(this));
        // Held in a field so other code can reach the running ghostwatch executor through
        // getGhostWatchCommand.
        ghostWatchCommand = new GhostWatchCommand(this);
        registerCommand("ghostwatch", ghostWatchCommand);
        
        getLogger().info("QuariVel has been enabled!");
    }

    /**
     * getCommand returns null for a name not declared in plugin.yml. In that case only a warning
     * is logged, the executor is never set, and enabling continues.
     */
    private void registerCommand(String commandName, CommandExecutor executor) {
        PluginCommand command = getCommand(commandName);
        if (command != null) {
            command.setExecutor(executor);
        } else {
            getLogger().warning("Command '" + commandName + "' not found in plugin.yml! It will not be active.");
        }
    }

    /**
     * Absolute path of config.yml inside the data folder; it is used only in the log line after
     * saveDefaultConfig.
     */
    private String getConfigFilePath() {
        return new File(getDataFolder(), "config.yml").getAbsolutePath();
    }
    
    @Override
    public void onDisable() {
        // Extensions are unloaded before the database connection is closed, so their onDisable
        // code runs while the connection is still open. Both null checks cover an onEnable that
        // stopped early.
        if (extensionManager != null) {
            extensionManager.unloadExtensions();
        }
        
        if (databaseManager != null) {
            databaseManager.closeConnection();
        }
        
        getLogger().info("QuariVel has been disabled!");
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public BreakMonitor getBreakMonitor() {
        return breakMonitor;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public BanManager getBanManager() {
        return banManager;
    }
    
    public MuteManager getMuteManager() {
        return muteManager;
    }
    
    public WarningManager getWarningManager() {
        return warningManager;
    }
    
    /**
     * Returns the same field as getIPBanManager; both spellings give one shared instance.
     */
    public IPBanManager getIpBanManager() {
        return ipBanManager;
    }

    public IPBanManager getIPBanManager() {
        return ipBanManager;
    }
    
    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }
    
    public GhostWatchCommand getGhostWatchCommand() {
        return ghostWatchCommand;
    }
    
    public ChunkLockManager getChunkLockManager() {
        return chunkLockManager;
    }
    
    public CommandBlacklistListener getCommandBlacklistListener() {
        return commandBlacklistListener;
    }
    
    /**
     * Returns the system (console) UUID.
     */
    public UUID getSystemUUID() {
        // Same constant as getConsoleUUID.
        return CONSOLE_UUID;
    }
    
    public UUID getConsoleUUID() {
        return CONSOLE_UUID;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With one argument, all five words are returned whatever has been typed so far; for
        // example, args {"gu"} still yields the full list.
        if (args.length == 1) {
            return Arrays.asList("gui", "reload", "predict", "ghostwatch", "toggle");
        }
        // The match on toggle is case-sensitive. Args {"toggle", "c"} give chatfilter, while
        // {"Toggle", ""} fall through to null.
        if (args.length == 2 && "toggle".equals(args[0])) {
            return Arrays.asList("chatfilter");
        }
        // Returning null rather than an empty list lets Bukkit use its default completion of
        // online player names.
        return null;
    }
}
