package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.models.Mute;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each player's current mute in memory. The map is loaded from the database when the manager
 * is built and is pruned by a repeating async task.
 */
public class MuteManager {

    private final QuariVel plugin;
    private final DatabaseManager databaseManager;
    /**
     * A ConcurrentHashMap is used because the expiry checker runs off the main thread while
     * commands read and write the map. Only one mute per player is held, and a newer put replaces
     * the older one.
     */
    private final Map<UUID, Mute> activeMutes;

    public MuteManager(QuariVel plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.activeMutes = new ConcurrentHashMap<>();
        
        // Load active mutes from database
        loadActiveMutes();
        
        // Start mute expiration checker
        startExpirationChecker();
    }

    /**
     * Load all active mutes from the database
     */
    private void loadActiveMutes() {
        // This runs inside the constructor, so the database is read during setup, before any
        // command can query the map.
        List<Mute> mutes = databaseManager.getActiveMutes();
        for (Mute mute : mutes) {
            activeMutes.put(mute.getPlayerUUID(), mute);
        }
    }

    /**
     * Mute a player
     * 
     * @param playerUUID The UUID of the player
     * @param playerName The name of the player
     * @param mutedBy The UUID of the moderator
     * @param reason The reason for the mute
     * @param duration The duration in milliseconds
     * @return True if the player was muted, false otherwise
     */
    public synchronized boolean mutePlayer(UUID playerUUID, String playerName, UUID mutedBy, String reason, long duration) {
        Mute mute = new Mute(
            playerUUID,
            playerName,
            mutedBy,
            reason,
            System.currentTimeMillis(),
            duration
        );
        mute.setIpAddress(plugin.getWarningManager().findIPAddress(playerUUID));
        
        // The map changes only after the save succeeds, so a failed save leaves the in-memory
        // state as it was.
        if (databaseManager.saveMute(mute)) {
            activeMutes.put(playerUUID, mute);
            return true;
        }
        
        return false;
    }
    
    /**
     * Temporarily mute a player for a specific duration
     * 
     * @param playerUUID The UUID of the player
     * @param playerName The name of the player
     * @param mutedBy The UUID of the moderator
     * @param reason The reason for the mute
     * @param duration The duration in milliseconds
     * @return True if the player was muted, false otherwise
     */
    public synchronized boolean tempMutePlayer(UUID playerUUID, String playerName, UUID mutedBy, String reason, long duration) {
        // A zero or negative duration becomes -1, which Mute treats as permanent.
        if (duration <= 0) {
            return mutePlayer(playerUUID, playerName, mutedBy, reason, -1); // Permanent mute if duration is 0 or negative
        }
        
        Mute mute = new Mute(
            playerUUID,
            playerName,
            mutedBy,
            reason,
            System.currentTimeMillis(),
            duration
        );
        mute.setIpAddress(plugin.getWarningManager().findIPAddress(playerUUID));
        
        if (databaseManager.saveMute(mute)) {
            activeMutes.put(playerUUID, mute);
            return true;
        }
        
        return false;
    }

    /**
     * Unmute a player
     * 
     * @param playerUUID The UUID of the player
     * @param unmutedBy The UUID of the moderator
     * @param reason The reason for the unmute
     * @return True if the player was unmuted, false otherwise
     */
    public boolean unmutePlayer(UUID playerUUID, UUID unmutedBy, String reason) {
        // Only mutes held in the map can be lifted. A player not in the map returns false and the
        // database is not touched.
        Mute mute = activeMutes.get(playerUUID);
        
        if (mute != null) {
            mute.setUnmutedBy(unmutedBy);
            mute.setUnmuteReason(reason);
            mute.setUnmuteTime(System.currentTimeMillis());
            
            // If the update fails, the entry stays in the map, but the Mute object already carries
            // the unmute fields set above.
            if (databaseManager.updateMute(mute)) {
                activeMutes.remove(playerUUID);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Check if a player is muted
     * 
     * @param playerUUID The UUID of the player
     * @return True if the player is muted, false otherwise
     */
    public boolean isMuted(UUID playerUUID) {
        // An expired mute still in the map counts as not muted. Callers see the expiry at once
        // rather than after the next checker run.
        Mute mute = activeMutes.get(playerUUID);
        return mute != null && !mute.isExpired();
    }

    /**
     * Get the active mute for a player
     * 
     * @param playerUUID The UUID of the player
     * @return The active mute, or null if the player is not muted
     */
    public Mute getMute(UUID playerUUID) {
        Mute mute = activeMutes.get(playerUUID);
        if (mute != null && !mute.isExpired()) {
            return mute;
        }
        return null;
    }

    /**
     * Get a player's mute history
     * 
     * @param playerUUID The UUID of the player
     * @return A list of mutes for the player
     */
    public List<Mute> getPlayerMuteHistory(UUID playerUUID) {
        return databaseManager.getPlayerMuteHistory(playerUUID);
    }

    /**
     * Check and process expired mutes. Synchronized with mutePlayer and tempMutePlayer, so a new
     * mute cannot take an expired one's place while it is being lifted.
     */
    public synchronized void checkExpiredMutes() {
        // ConcurrentHashMap iterators are weakly consistent and never throw
        // ConcurrentModificationException when entries change during the loop.
        Iterator<Map.Entry<UUID, Mute>> iterator = activeMutes.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, Mute> entry = iterator.next();
            Mute mute = entry.getValue();

            if (mute.isExpired()) {
                // Automatically unmute expired mutes
                UUID systemUUID = plugin.getSystemUUID();
                // The system UUID is recorded as the unmuter, so automatic expiries can be told
                // apart from moderator unmutes.
                unmutePlayer(entry.getKey(), systemUUID, "Mute expired");
                iterator.remove();
            }
        }
    }

    /**
     * Start the mute expiration checker
     */
    public void startExpirationChecker() {
        // Check for expired mutes every 5 minutes (6000 ticks)
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::checkExpiredMutes, 6000L, 6000L);
    }
}
