/*
 * Keeps the set of running extensions and the commands they add at runtime. Extensions arrive in
 * one of two ways. Some come from jars in the extensions folder, through a class loader per jar
 * and the main class named in the jar's plugin.yml. Others are passed as ready-made objects to
 * registerExtension. Both paths call onLoad then onEnable and drop the extension again if that
 * throws. Extensions are keyed by getName in one map, while two more maps, keyed by lower-cased
 * command name, hold each added command and its owner. disableAllExtensions removes commands
 * before calling onDisable, and reloadAllExtensions reloads configs before rescanning the folder.
 */
package com.quarivel.api;

import com.quarivel.QuariVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Manages QuariVel extensions.
 */
public class ExtensionManager {
    
    private final QuariVel plugin;
    /**
     * Running extensions keyed by getName, compared case-sensitively.
     */
    private final Map<String, QuariVelExtension> extensions;
    private final File extensionsFolder;
    /**
     * Commands added through registerExtensionCommand, keyed by lower-cased name. commandOwners
     * uses the same keys, and both maps are written and removed together, so a name is in both or
     * in neither.
     */
    private final Map<String, ExtensionCommand> registeredCommands;
    private final Map<String, QuariVelExtension> commandOwners;
    
    public ExtensionManager(QuariVel plugin) {
        this.plugin = plugin;
        this.extensions = new ConcurrentHashMap<>();
        this.registeredCommands = new ConcurrentHashMap<>();
        this.commandOwners = new ConcurrentHashMap<>();
        // The folder is created here so loadExtensions finds a directory. The mkdirs result is not
        // checked; if it fails, listFiles later returns null, which loadExtensions treats as no
        // jars.
        this.extensionsFolder = new File(plugin.getDataFolder(), "extensions");
        
        if (!extensionsFolder.exists()) {
            extensionsFolder.mkdirs();
        }
    }
    
    /**
     * Register an extension with QuariVel.
     */
    public boolean registerExtension(QuariVelExtension extension) {
        String name = extension.getName();
        
        // A duplicate name leaves the existing extension in place. The new object is neither
        // loaded nor enabled.
        if (extensions.containsKey(name)) {
            plugin.getLogger().warning("Extension " + name + " is already registered!");
            return false;
        }
        
        // The extension is stored before onLoad and onEnable, so getExtension already finds it
        // while it starts. If either call throws, the entry is removed again and false is
        // returned.
        extensions.put(name, extension);
        plugin.getLogger().info("Registered extension: " + name + " v" + extension.getVersion());
        
        // Enable the extension
        try {
            extension.onLoad();
            extension.onEnable();
            plugin.getLogger().info("Successfully enabled extension: " + name);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to enable extension " + name + ": " + e.getMessage());
            extensions.remove(name);
            return false;
        }
    }
    
    /**
     * Load extensions from the extensions folder.
     */
    public void loadExtensions() {
        plugin.getLogger().info("Scanning for extensions in " + extensionsFolder.getAbsolutePath());
        
        // The suffix check ignores case, so a file ending in .JAR is picked up too. listFiles
        // gives no fixed order, so when two jars declare the same extension name, which one is
        // kept is not fixed.
        File[] jarFiles = extensionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        
        if (jarFiles == null || jarFiles.length == 0) {
            plugin.getLogger().info("No extension JAR files found in extensions folder.");
            return;
        }
        
        // loadExtensionFromJar also returns true when it skips a name already loaded, so such jars
        // count as loaded. For example, three jars (one new, one already loaded, one without
        // plugin.yml) log Loaded: 2, Failed: 1.
        int loadedCount = 0;
        int failedCount = 0;
        
        for (File jarFile : jarFiles) {
            try {
                if (loadExtensionFromJar(jarFile)) {
                    loadedCount++;
                } else {
                    failedCount++;
                }
            } catch (Exception e) {
                // Only exceptions thrown before loadExtensionFromJar's try block reach this catch,
                // such as a path that cannot become a URL. The rest are caught and logged inside
                // that method.
                plugin.getLogger().severe("Failed to load extension from " + jarFile.getName() + ": " + e.getMessage());
                failedCount++;
            }
        }
        
        plugin.getLogger().info("Extension loading complete. Loaded: " + loadedCount + ", Failed: " + failedCount);
    }
    
    /**
     * Load a single extension from a JAR file.
     */
    private boolean loadExtensionFromJar(File jarFile) throws IOException {
        plugin.getLogger().info("Loading extension from: " + jarFile.getName());
        
        // The class loader stays open while the extension is loaded, so classes the extension
        // first needs later, such as those its commands use, can still be loaded.
        URLClassLoader classLoader = new URLClassLoader(
            new URL[]{jarFile.toURI().toURL()},
            QuariVelExtension.class.getClassLoader()
        );
        // The parent class loader is the one that loaded QuariVelExtension, so classes in the jar
        // resolve QuariVelExtension and QuariVel to the same classes used by the isAssignableFrom
        // check, the constructor lookup and the cast below. Every exception from here on is caught
        // at the end, logged with its stack trace and turned into false.
        try (JarFile jar = new JarFile(jarFile)) {
            
            // Look for plugin.yml in the JAR
            JarEntry pluginYmlEntry = jar.getJarEntry("plugin.yml");
            if (pluginYmlEntry == null) {
                plugin.getLogger().warning("No plugin.yml found in extension: " + jarFile.getName());
                return false;
            }
            
            // Read the main class from plugin.yml
            String mainClass = null;
            try (InputStream is = jar.getInputStream(pluginYmlEntry)) {
                YamlConfiguration pluginYml = YamlConfiguration.loadConfiguration(new InputStreamReader(is));
                // Only the main key is read from the jar's plugin.yml; a missing key gives null
                // and a failed load.
                mainClass = pluginYml.getString("main");
            }
            
            if (mainClass == null) {
                plugin.getLogger().warning("No main class specified in plugin.yml for extension: " + jarFile.getName());
                return false;
            }
            
            // Load the main class
            Class<?> clazz = classLoader.loadClass(mainClass);
            // Only subclasses of QuariVelExtension are accepted; any other main class counts as
            // a failed load.
            if (!QuariVelExtension.class.isAssignableFrom(clazz)) {
                // The check runs before instantiation, so a non-extension class is never
                // constructed. An accepted class also needs a public constructor taking only
                // QuariVel; otherwise getConstructor throws, and the final catch turns that into
                // false.
                plugin.getLogger().warning("Main class " + mainClass + " does not extend QuariVelExtension in extension: " + jarFile.getName());
                return false;
            }
            
            // Instantiate the extension
            QuariVelExtension extension = (QuariVelExtension) clazz.getConstructor(QuariVel.class).newInstance(plugin);
            
            // An extension already loaded under this name (a rescan on reload) is kept as it is.
            if (extensions.containsKey(extension.getName())) {
                // The new instance was created only to read its name. It is dropped without onLoad
                // and its class loader is closed, while the existing extension keeps running.
                plugin.getLogger().info("Extension " + extension.getName() + " is already loaded, skipping " + jarFile.getName());
                classLoader.close();
                return true;
            }
            
            // Load the extension
            extension.onLoad();
            // Stored only after onLoad returns, so an onLoad failure leaves nothing registered.
            extensions.put(extension.getName(), extension);
            
            // Create extension folder
            File extensionFolder = new File(plugin.getDataFolder(), "extensions/" + extension.getName().toLowerCase());
            // Each extension gets a folder named after its lower-cased name inside the extensions
            // folder, made before onEnable runs. For example, a name of DemoExt gives
            // extensions/demoext.
            if (!extensionFolder.exists()) {
                extensionFolder.mkdirs();
                plugin.getLogger().info("Created extension folder: " + extensionFolder.getAbsolutePath());
            }
            
            // Enable the extension; one that fails to start is not kept
            try {
                extension.onEnable();
            } catch (Exception e) {
                // Rethrowing sends the failure to the outer catch, which logs it and returns
                // false.
                extensions.remove(extension.getName());
                throw e;
            }
            
            plugin.getLogger().info("Loaded extension: " + extension.getName() + " v" + extension.getVersion() + " from " + jarFile.getName());
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load extension from " + jarFile.getName() + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Unload all extensions.
     */
    public void unloadExtensions() {
        // Delegates fully to disableAllExtensions, so the registry is empty afterwards.
        disableAllExtensions();
        
        plugin.getLogger().info("All extensions have been unloaded.");
    }
    
    /**
     * Get an extension by name.
     */
    public QuariVelExtension getExtension(String extensionName) {
        // Lookup uses the exact, case-sensitive name and returns null when nothing is registered
        // under it.
        return extensions.get(extensionName);
    }
    
    /**
     * Get all registered extensions.
     */
    public Collection<QuariVelExtension> getExtensions() {
        // Returns the map's live values view, not a copy, so it reflects later loads and removals.
        return extensions.values();
    }
    
    /**
     * Check if an extension is registered.
     */
    public boolean isExtensionRegistered(String extensionName) {
        return extensions.containsKey(extensionName);
    }
    
    /**
     * Get the extensions folder.
     */
    public File getExtensionsFolder() {
        return extensionsFolder;
    }
    
    /**
     * Reload all extensions.
     */
    public void reloadAllExtensions() {
        // First, reload configs of already loaded extensions
        for (QuariVelExtension extension : extensions.values()) {
            // Each config reload is tried separately, so one extension throwing does not stop the
            // others from reloading.
            try {
                extension.reloadConfig();
                plugin.getLogger().info("Reloaded extension config: " + extension.getName());
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to reload extension config " + extension.getName() + ": " + e.getMessage());
            }
        }
        
        // Then scan for new extensions in the folder
        plugin.getLogger().info("Scanning for new extensions during reload...");
        // Reloading scans the folder again; extensions already loaded are skipped.
        loadExtensions();
    }
    
    /**
     * Disable all extensions.
     */
    public void disableAllExtensions() {
        // First, unregister all commands from all extensions
        for (String commandName : new HashSet<>(registeredCommands.keySet())) {
            // The names are copied into a new set first because unregisterExtensionCommand removes
            // entries from registeredCommands while this loop runs.
            unregisterExtensionCommand(commandName);
        }
        
        // Then disable all extensions
        for (QuariVelExtension extension : extensions.values()) {
            // onDisable is called for every extension even if an earlier one throws. The map is
            // then cleared, so a later loadExtensions treats every jar as new.
            try {
                extension.onDisable();
                plugin.getLogger().info("Disabled extension: " + extension.getName());
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to disable extension " + extension.getName() + ": " + e.getMessage());
            }
        }
        extensions.clear();
    }
    
    /**
     * Register a command for an extension.
     */
    public boolean registerExtensionCommand(QuariVelExtension extension, ExtensionCommand command) {
        // Names are lower-cased before the duplicate check, so Foo and foo clash. The check covers
        // commands from every extension, including the caller's own.
        String commandName = command.getName().toLowerCase();
        
        if (registeredCommands.containsKey(commandName)) {
            plugin.getLogger().warning("Command '" + commandName + "' is already registered by another extension");
            return false;
        }
        
        try {
            // Create PluginCommand using reflection
            Constructor<?> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            // PluginCommand's constructor is not public, so it is reached through reflection and
            // made accessible before use.
            constructor.setAccessible(true);
            
            PluginCommand pluginCommand = (PluginCommand) constructor.newInstance(commandName, plugin);
            
            // Set command properties
            pluginCommand.setDescription(command.getDescription());
            pluginCommand.setUsage(command.getUsage());
            // A null permission is not passed on, so the command is created without a permission
            // requirement.
            if (command.getPermission() != null) {
                pluginCommand.setPermission(command.getPermission());
            }
            pluginCommand.setAliases(command.getAliases());
            
            // Set executor
            pluginCommand.setExecutor((sender, cmd, label, args) -> {
                // The label the sender typed is forwarded, which may be an alias; the Bukkit
                // Command object is not passed to the extension.
                return command.execute(sender, label, args);
            });
            
            // Set tab completer
            pluginCommand.setTabCompleter((sender, cmd, alias, args) -> {
                return command.tabComplete(sender, alias, args);
            });
            
            // Register with server
            plugin.getServer().getCommandMap().register(plugin.getName(), pluginCommand);
            
            // Track registration
            registeredCommands.put(commandName, command);
            // Tracking is updated only after the command map accepted the command, so if anything
            // above throws, both maps stay unchanged and false is returned. The plugin name given
            // as fallback prefix also makes the command reachable as prefix:name.
            commandOwners.put(commandName, extension);
            
            plugin.getLogger().info("Registered extension command: " + commandName + " for " + extension.getName());
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to register command '" + commandName + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Unregister a command from an extension.
     */
    public boolean unregisterExtensionCommand(String commandName) {
        // Lower-casing matches the keys stored by registerExtensionCommand, so callers may pass
        // the name in any case.
        commandName = commandName.toLowerCase();
        
        if (!registeredCommands.containsKey(commandName)) {
            return false;
        }
        
        try {
            // Remove from command map
            CommandMap commandMap = plugin.getServer().getCommandMap();
            // unregister is looked up by reflection as a public method on the command map's
            // runtime class. If none exists, the exception leaves both tracking maps untouched and
            // false is returned.
            Method unregisterMethod = commandMap.getClass().getMethod("unregister", Command.class);
            Command command = plugin.getServer().getPluginCommand(commandName);
            // When getPluginCommand finds nothing under this name, the command map is not touched,
            // but the name is still dropped from tracking and true is returned.
            if (command != null) {
                unregisterMethod.invoke(commandMap, command);
            }
            
            // Remove from tracking
            registeredCommands.remove(commandName);
            commandOwners.remove(commandName);
            
            plugin.getLogger().info("Unregistered extension command: " + commandName);
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to unregister command '" + commandName + "': " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get commands registered by an extension.
     */
    public List<String> getExtensionCommands(QuariVelExtension extension) {
        // Builds a fresh list on each call by scanning commandOwners for entries whose owner
        // equals the given extension. The list is empty when the extension owns no commands, and
        // its order follows the map's iteration order.
        List<String> commands = new ArrayList<>();
        for (Map.Entry<String, QuariVelExtension> entry : commandOwners.entrySet()) {
            if (entry.getValue().equals(extension)) {
                commands.add(entry.getKey());
            }
        }
        return commands;
    }
}
