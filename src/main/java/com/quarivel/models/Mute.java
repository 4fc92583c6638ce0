package com.quarivel.models;

import java.util.UUID;

/**
 * A mute record. A duration of -1 means permanent; any other value is milliseconds added to
 * muteTime. An unmuteTime above 0 means the mute was lifted by hand.
 */
public class Mute {

    private int id;
    private final UUID playerUUID;
    private final String playerName;
    private final UUID mutedBy;
    private final String reason;
    private final long muteTime;
    private final long duration; // -1 for permanent, otherwise duration in milliseconds
    private UUID unmutedBy;
    private String unmuteReason;
    private long unmuteTime;
    private String ipAddress;

    public Mute(UUID playerUUID, String playerName, UUID mutedBy, String reason, long muteTime, long duration) {
        // -1 marks a mute not yet stored, until setId assigns the database ID.
        this.id = -1; // Will be set by the database
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.mutedBy = mutedBy;
        this.reason = reason;
        this.muteTime = muteTime;
        this.duration = duration;
    }

    public Mute(UUID playerUUID, String playerName, UUID mutedBy, String reason, long muteTime, long duration,
               UUID unmutedBy, String unmuteReason, long unmuteTime) {
        this(playerUUID, playerName, mutedBy, reason, muteTime, duration);
        this.unmutedBy = unmutedBy;
        this.unmuteReason = unmuteReason;
        this.unmuteTime = unmuteTime;
    }

    /**
     * This is the full constructor. ipAddress comes before unmuteReason here, so arguments must be
     * passed in this exact order.
     */
    public Mute(int id, UUID playerUUID, String playerName, UUID mutedBy, String reason, long muteTime, long duration,
               UUID unmutedBy, String ipAddress, String unmuteReason, long unmuteTime) {
        this(playerUUID, playerName, mutedBy, reason, muteTime, duration);
        this.id = id;
        this.unmutedBy = unmutedBy;
        this.ipAddress = ipAddress;
        this.unmuteReason = unmuteReason;
        this.unmuteTime = unmuteTime;
    }

    public boolean isExpired() {
        // Permanent mutes never expire
        if (isPermanent()) {
            return false;
        }
        
        // Example: muteTime 2,000,000 and duration 600,000 (ten minutes) give an expiry at
        // 2,600,000. The comparison is strict, so the mute still holds at exactly 2,600,000.
        long expirationTime = muteTime + duration;
        return System.currentTimeMillis() > expirationTime;
    }

    public boolean isActive() {
        // If the mute has been manually unmuted, it's not active
        if (unmuteTime > 0) {
            return false;
        }
        
        // If the mute has expired and is not permanent, it's not active
        if (isExpired()) {
            return false;
        }
        
        // Otherwise, the mute is active
        return true;
    }

    public boolean isPermanent() {
        // Only exactly -1 is permanent. Other negative durations give an expiry in the past.
        return duration == -1;
    }

    /**
     * Get the ID of the mute
     * 
     * @return The ID of the mute
     */
    public int getId() {
        return id;
    }
    
    /**
     * Set the ID of the mute
     * 
     * @param id The new ID
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Get the UUID of the muted player
     * 
     * @return The UUID of the muted player
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    /**
     * Get the name of the muted player
     * 
     * @return The name of the muted player
     */
    public String getPlayerName() {
        return playerName;
    }
    
    /**
     * Get the UUID of the player who issued the mute
     * 
     * @return The UUID of the player who issued the mute
     */
    public UUID getMutedBy() {
        return mutedBy;
    }
    
    /**
     * Get the reason for the mute
     * 
     * @return The reason for the mute
     */
    public String getReason() {
        return reason;
    }
    
    /**
     * Get the time when the mute was issued
     * 
     * @return The time when the mute was issued
     */
    public long getMuteTime() {
        return muteTime;
    }
    
    /**
     * Get the duration of the mute in milliseconds
     * 
     * @return The duration of the mute in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    public UUID getUnmutedBy() {
        return unmutedBy;
    }

    public String getUnmuteReason() {
        return unmuteReason;
    }

    public long getUnmuteTime() {
        return unmuteTime;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUnmutedBy(UUID unmutedBy) {
        this.unmutedBy = unmutedBy;
    }

    public void setUnmuteReason(String unmuteReason) {
        this.unmuteReason = unmuteReason;
    }

    public void setUnmuteTime(long unmuteTime) {
        this.unmuteTime = unmuteTime;
    }
}
