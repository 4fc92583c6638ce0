package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.models.Warning;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Warnings are not cached. Every call goes straight to the database, so counts and lists reflect
 * the stored state.
 */
public class WarningManager {

    private final QuariVel plugin;
    private final DatabaseManager databaseManager;

    public WarningManager(QuariVel plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * The player's current address, else the last one stored; BanManager and MuteManager record
     * it the same way.
     */
    public String findIPAddress(UUID playerUUID) {
        // Try to get the player's current IP address
        String ipAddress = null;
        Player player = plugin.getServer().getPlayer(playerUUID);
        // getAddress can return null, for example while a player is still connecting, so it is
        // checked before the address is read.
        if (player != null && player.isOnline() && player.getAddress() != null) {
            ipAddress = player.getAddress().getAddress().getHostAddress();
        }
        // For offline players this falls back to the stored address. ipAddress can still be null
        // if none is recorded, and the warning is saved anyway.
        if (ipAddress == null) {
            // If no current address is known, try to get their last known IP from the database
            ipAddress = databaseManager.getLastKnownIP(playerUUID);
        }
        return ipAddress;
    }

    /**
     * Warn a player
     * 
     * @param playerUUID The UUID of the player
     * @param playerName The name of the player
     * @param warnedBy The UUID of the moderator who warned the player
     * @param reason The reason for the warning
     * @return true if the player was warned, false otherwise
     */
    public boolean warnPlayer(UUID playerUUID, String playerName, UUID warnedBy, String reason) {
        String ipAddress = findIPAddress(playerUUID);
        
        // An ID of -1 marks the warning as not yet stored.
        Warning warning = new Warning(
            -1, // ID will be set by the database
            playerUUID,
            playerName,
            warnedBy,
            reason,
            ipAddress,
            System.currentTimeMillis()
        );
        
        if (databaseManager.saveWarning(warning)) {
            plugin.getLogger().info(warnedBy.toString() + " warned " + playerName + " for: " + reason);
            return true;
        }
        
        return false;
    }

    /**
     * Get a player's active warning count
     * 
     * @param playerUUID The UUID of the player
     * @return The number of active warnings
     */
    public int getActiveWarningCount(UUID playerUUID) {
        return databaseManager.getActiveWarningCount(playerUUID);
    }

    /**
     * Get a player's warning history
     * 
     * @param playerUUID The UUID of the player
     * @return A list of warnings
     */
    public List<Warning> getPlayerWarnings(UUID playerUUID) {
        return databaseManager.getPlayerWarnings(playerUUID);
    }

    /**
     * Unwarn a player (mark a warning as cleared)
     * 
     * @param warningId The ID of the warning
     * @param unwarnedBy The UUID of the moderator who cleared the warning
     * @param reason The reason for clearing the warning
     * @return true if the warning was cleared, false otherwise
     */
    public boolean unwarnPlayer(int warningId, UUID unwarnedBy, String reason) {
        // A null result covers any ID that the database does not know.
        Warning warning = databaseManager.getWarningById(warningId);
        
        if (warning == null) {
            plugin.getLogger().warning("Attempted to unwarn non-existent warning ID: " + warningId);
            return false;
        }
        
        // An unwarnTime above 0 is the cleared marker, the same test as Warning.isUnwarned. A
        // second clear returns false, so the first clearing record is kept.
        if (warning.getUnwarnTime() > 0) {
            plugin.getLogger().warning("Attempted to unwarn already cleared warning ID: " + warningId);
            return false;
        }
        
        // The record is given who cleared it, why and when before it is written back.
        warning.setUnwarnedBy(unwarnedBy);
        warning.setUnwarnReason(reason);
        warning.setUnwarnTime(System.currentTimeMillis());
        
        return databaseManager.updateWarning(warning);
    }

    /**
     * Clear all of a player's active warnings
     * 
     * @param playerUUID The UUID of the player
     * @param clearedBy The UUID of the moderator who cleared the warnings
     * @param reason The reason for clearing the warnings
     * @return The number of warnings cleared
     */
    public int clearActiveWarnings(UUID playerUUID, UUID clearedBy, String reason) {
        return databaseManager.clearActiveWarningsForPlayer(playerUUID, clearedBy, reason);
    }

    /**
     * Clear all active warnings for players associated with an IP address
     * 
     * @param ipAddress The IP address
     * @param clearedBy The UUID of the moderator who cleared the warnings
     * @param reason The reason for clearing the warnings
     * @return The number of warnings cleared
     */
    public int clearActiveWarningsByIP(String ipAddress, UUID clearedBy, String reason) {
        // This clears warnings for every player linked to the address, not just a single player.
        return databaseManager.clearActiveWarningsForPlayersByIP(ipAddress, clearedBy, reason);
    }
}
