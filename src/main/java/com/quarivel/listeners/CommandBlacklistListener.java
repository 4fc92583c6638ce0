/*
 * Cancels player commands whose base name appears in the global or per-world blacklist from the
 * config manager, after letting OPs or holders of the bypass permission through when staff bypass
 * is on. normalizeCommand reduces the typed text to its lowercase first word, then isCommandInList
 * compares it with each configured entry, allowing a leading slash and plugin namespaces on either
 * side. The debug flag lives in a field set at construction, by setDebug and again from config on
 * each command; when on, each decision step is logged.
 */
package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandBlacklistListener implements Listener {
    private final QuariVel plugin;
    /**
     * Mirrors command-blacklist.debug; every writer keeps it equal to the config value.
     */
    private boolean debug;
    
    public CommandBlacklistListener(QuariVel plugin) {
        this.plugin = plugin;
        // Loads the debug flag now so the field matches config before any command arrives.
        reloadConfig();
    }
    
    /**
     * Reloads the configuration
     */
    public void reloadConfig() {
        this.debug = plugin.getConfig().getBoolean("command-blacklist.debug", false);
        if (debug) {
            plugin.getLogger().info("[CommandBlacklist] Debug mode is ENABLED");
        } else {
            plugin.getLogger().info("[CommandBlacklist] Debug mode is DISABLED");
        }
    }
    
    /**
     * Sets the debug mode
     * @param debug true to enable debug mode, false to disable
     * @return The new debug state
     */
    public boolean setDebug(boolean debug) {
        this.debug = debug;
        // Writing and saving the config is needed because onPlayerCommand re-reads the flag from
        // config and would otherwise reset the field on the next command.
        plugin.getConfig().set("command-blacklist.debug", debug);
        plugin.saveConfig();
        if (debug) {
            plugin.getLogger().info("[CommandBlacklist] Debug mode ENABLED");
        } else {
            plugin.getLogger().info("[CommandBlacklist] Debug mode DISABLED");
        }
        return debug;
    }
    
    /**
     * Checks if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public boolean isDebugEnabled() {
        return this.debug;
    }
    
    /**
     * HIGHEST priority runs after lower-priority listeners, and ignoreCancelled skips commands
     * they already stopped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();
        String command = event.getMessage();
        
        // Update debug mode from config in case it was changed externally
        boolean currentDebug = plugin.getConfig().getBoolean("command-blacklist.debug", false);
        // Logs only on a change, so an outside config edit is reported once, at the first command
        // after it.
        if (currentDebug != this.debug) {
            this.debug = currentDebug;
            plugin.getLogger().info("[CommandBlacklist] Debug mode " + (this.debug ? "ENABLED" : "DISABLED") + " via config");
        }
        
        if (debug) {
            plugin.getLogger().info(String.format("[CommandBlacklist] Player %s executed command: %s in world: %s (OP: %s, Bypass: %s)", 
                player.getName(), command, worldName, player.isOp(), 
                player.hasPermission(plugin.getConfigManager().getCommandBlacklistBypassPermission())));
        }
        
        // Check if player has bypass permission
        boolean staffBypass = plugin.getConfigManager().isStaffBypassEnabled();
        // OP status grants bypass only while staff bypass is enabled; a null or empty permission
        // string is never tested, leaving OPs as the only ones who get through then.
        String bypassPermission = plugin.getConfigManager().getCommandBlacklistBypassPermission();
        
        // Only bypass if staff-bypass is enabled and player is OP or has the bypass permission
        if (staffBypass && (player.isOp() || 
                (bypassPermission != null && !bypassPermission.isEmpty() && player.hasPermission(bypassPermission)))) {
            if (debug) {
                plugin.getLogger().info(String.format("[CommandBlacklist] Player %s bypassed command blacklist (OP: %s, hasPermission: %s, staffBypass: %s)", 
                    player.getName(), player.isOp(), player.hasPermission(bypassPermission), staffBypass));
            }
            return;
        }

        // Process the command and check against blacklist
        if (command == null || command.trim().isEmpty()) {
            return;
        }
        
        // Only the first word survives: "/TP Steve" becomes "tp", so arguments never reach the
        // list check.
        String normalized = normalizeCommand(command);
        // A lone "/" normalizes to empty and is let through.
        if (normalized.isEmpty()) {
            return;
        }
        
        if (debug) {
            plugin.getLogger().info(String.format("[CommandBlacklist] Normalized command: %s", normalized));
        }

        // Check if command is blocked globally or in this world
        List<String> globalCommands = plugin.getConfigManager().getCommandBlacklistGlobalCommands();
        List<String> worldCommands = plugin.getConfigManager().getCommandBlacklistCommands(worldName);
        
        if (debug) {
            plugin.getLogger().info(String.format("[CommandBlacklist] Checking command: %s", command));
            plugin.getLogger().info(String.format("[CommandBlacklist] World: %s (original: %s)", worldName.replaceAll("[\\[\\]]", ""), worldName));
            plugin.getLogger().info(String.format("[CommandBlacklist] Global commands: %s", globalCommands));
            plugin.getLogger().info(String.format("[CommandBlacklist] World commands: %s", worldCommands));
        }
        
        if (debug) {
            plugin.getLogger().info(String.format("[CommandBlacklist] Global commands: %s", globalCommands));
            plugin.getLogger().info(String.format("[CommandBlacklist] World commands for %s: %s", worldName, worldCommands));
        }
        
        // Both lists are always checked; a match in either blocks the command.
        boolean isGloballyBlocked = isCommandInList(normalized, globalCommands);
        boolean isWorldBlocked = isCommandInList(normalized, worldCommands);
        
        if (debug) {
            plugin.getLogger().info(String.format("[CommandBlacklist] isGloballyBlocked: %s, isWorldBlocked: %s", isGloballyBlocked, isWorldBlocked));
        }
        
        if (isGloballyBlocked || isWorldBlocked) {
            event.setCancelled(true);
            // The denial message is looked up with the normalized base name, not the full typed
            // text.
            sendDenialMessage(player, normalized);
            if (debug) {
                plugin.getLogger().info(String.format("[CommandBlacklist] Blocked command: %s for player: %s in world: %s", 
                    normalized, player.getName(), worldName));
            }
        }
    }
    
    /**
     * Checks if a command is in the given list, ignoring plugin namespaces if needed
     */
    private boolean isCommandInList(String command, List<String> commandList) {
        // A null or empty list or command yields no match.
        if (commandList == null || commandList.isEmpty() || command == null || command.isEmpty()) {
            return false;
        }
        
        String lowerCommand = command.toLowerCase(Locale.ROOT);
        
        for (String cmd : commandList) {
            if (cmd == null || cmd.trim().isEmpty()) {
                continue;
            }
            
            // Remove leading slash for comparison
            String sanitized = cmd.trim();
            // Entries may be written with or without a slash; "/ tp" also becomes "tp" through the
            // second trim.
            if (sanitized.startsWith("/")) {
                sanitized = sanitized.substring(1).trim();
            }
            String lowerCmd = sanitized.toLowerCase(Locale.ROOT);
            
            // Exact match
            if (lowerCommand.equals(lowerCmd)) {
                if (debug) {
                    plugin.getLogger().info("[CommandBlacklist] Exact match found for command: " + command);
                }
                return true;
            }
            
            // Check if command starts with the blacklisted command followed by a space
            if (lowerCommand.startsWith(lowerCmd + " ")) {
                if (debug) {
                    plugin.getLogger().info("[CommandBlacklist] Command with arguments match: " + 
                        command + " starts with " + sanitized);
                }
                return true;
            }
            
            // Also block commands namespaced with the blacklisted name (e.g., /tpa:foo when /tpa is blocked)
            // and the blacklisted command under any plugin namespace (e.g., /essentials:tpa)
            if (lowerCommand.startsWith(lowerCmd + ":") || lowerCommand.endsWith(":" + lowerCmd)) {
                // With entry "tpa": "tpa:x" matches by prefix and "essentials:tpa" by suffix,
                // while "essentials:tpahere" does not, because the suffix must equal ":tpa"
                // exactly.
                if (debug) {
                    plugin.getLogger().info("[CommandBlacklist] Plugin command match: " + command + " starts with " + sanitized + ":");
                }
                return true;
            }
            
            // If the blacklisted command has a namespace, also check without it
            if (lowerCmd.contains(":")) {
                // An entry "essentials:tpa" also blocks plain "tpa"; the split is at the first
                // colon only, so "a:b:c" leaves "b:c".
                String[] parts = lowerCmd.split(":", 2);
                String withoutNamespace = parts.length > 1 ? parts[1] : parts[0];
                
                if (lowerCommand.equals(withoutNamespace) || lowerCommand.startsWith(withoutNamespace + " ")) {
                    if (debug) {
                        plugin.getLogger().info("[CommandBlacklist] Namespace match: " + command + " matches " + sanitized);
                    }
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private void sendDenialMessage(Player player, String command) {
        try {
            String message = plugin.getConfigManager().getCommandBlacklistMessage(command);
            // A null or empty per-command message falls back to command-blacklist.message, then to
            // the built-in default text.
            if (message == null || message.isEmpty()) {
                message = plugin.getConfigManager().getConfig().getString(
                    "command-blacklist.message", 
                    "&cThis command is not allowed in this world."
                );
            }
            
            if (message != null && !message.isEmpty()) {
                player.sendMessage(MessageUtils.colorize(message));
                if (debug) {
                    plugin.getLogger().info(String.format("[CommandBlacklist] Sent message to %s: %s", 
                        player.getName(), message));
                }
            }
        } catch (Exception e) {
            // Any failure while building or sending the message is only logged; the command stays
            // cancelled because setCancelled ran before this call.
            plugin.getLogger().warning("Error sending command denial message: " + e.getMessage());
        }
    }
    
    private String normalizeCommand(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        
        String command = raw.trim();
        if (command.startsWith("/")) {
            // Only one leading slash is stripped: "//wand" keeps its second slash and normalizes
            // to "/wand".
            command = command.substring(1).trim();
        }
        
        if (command.isEmpty()) {
            return "";
        }
        
        // Split command and arguments
        String[] parts = command.split("\\s+", 2);
        // Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
        // dotless i.
        String baseCommand = parts[0].toLowerCase(Locale.ROOT);
        
        // If it's a plugin-specific command (contains :), keep it as is
        if (baseCommand.contains(":")) {
            // Namespaced names such as "essentials:tpa" come back whole; isCommandInList resolves
            // the namespace against each entry.
            return baseCommand;
        }
        
        // For regular commands, just return the base command
        return baseCommand;
    }
}
