package com.quarivel.models;

import java.util.UUID;

/**
 * A ban record. A duration of -1 means permanent; any other value is milliseconds added to
 * banTime. An unbanTime above 0 means the ban was lifted by hand.
 */
public class Ban {

    private int id;
    private final UUID playerUUID;
    private final String playerName;
    private final UUID bannedBy;
    private final String reason;
    private final long banTime;
    private final long duration; // -1 for permanent, otherwise duration in milliseconds
    private UUID unbannedBy;
    private String unbanReason;
    private long unbanTime;
    private String ipAddress;

    public Ban(UUID playerUUID, String playerName, UUID bannedBy, String reason, long banTime, long duration) {
        // -1 marks a ban not yet stored, until setId assigns the database ID.
        this.id = -1; // Will be set by the database
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.bannedBy = bannedBy;
        this.reason = reason;
        this.banTime = banTime;
        this.duration = duration;
    }

    public Ban(UUID playerUUID, String playerName, UUID bannedBy, String reason, long banTime, long duration,
               UUID unbannedBy, String unbanReason, long unbanTime) {
        this(playerUUID, playerName, bannedBy, reason, banTime, duration);
        this.unbannedBy = unbannedBy;
        this.unbanReason = unbanReason;
        this.unbanTime = unbanTime;
    }

    /**
     * This is the full constructor. ipAddress comes before unbanReason here, so arguments must be
     * passed in this exact order.
     */
    public Ban(int id, UUID playerUUID, String playerName, UUID bannedBy, String reason, long banTime, long duration,
               UUID unbannedBy, String ipAddress, String unbanReason, long unbanTime) {
        this(playerUUID, playerName, bannedBy, reason, banTime, duration);
        this.id = id;
        this.unbannedBy = unbannedBy;
        this.ipAddress = ipAddress;
        this.unbanReason = unbanReason;
        this.unbanTime = unbanTime;
    }

    public boolean isExpired() {
        // Permanent bans never expire
        if (isPermanent()) {
            return false;
        }
        
        // Example: banTime 1,000,000 and duration 3,600,000 (one hour) give an expiry at
        // 4,600,000. The comparison is strict, so at exactly that instant the ban still holds.
        long expirationTime = banTime + duration;
        return System.currentTimeMillis() > expirationTime;
    }

    public boolean isActive() {
        // If the ban has been manually unbanned, it's not active
        if (unbanTime > 0) {
            return false;
        }
        
        // If the ban has expired and is not permanent, it's not active
        if (isExpired()) {
            return false;
        }
        
        // Otherwise, the ban is active
        return true;
    }

    public boolean isPermanent() {
        // Only exactly -1 is permanent. Any other negative duration puts the expiry before
        // muteTime or banTime, so the record counts as expired at once.
        return duration == -1;
    }

    /**
     * Get the ID of the ban
     * 
     * @return The ID of the ban
     */
    public int getId() {
        return id;
    }
    
    /**
     * Set the ID of the ban
     * 
     * @param id The new ID
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Get the UUID of the banned player
     * 
     * @return The UUID of the banned player
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    /**
     * Get the name of the banned player
     * 
     * @return The name of the banned player
     */
    public String getPlayerName() {
        return playerName;
    }
    
    /**
     * Get the UUID of the player who issued the ban
     * 
     * @return The UUID of the player who issued the ban
     */
    public UUID getBannedBy() {
        return bannedBy;
    }
    
    /**
     * Get the reason for the ban
     * 
     * @return The reason for the ban
     */
    public String getReason() {
        return reason;
    }
    
    /**
     * Get the time when the ban was issued
     * 
     * @return The time when the ban was issued
     */
    public long getBanTime() {
        return banTime;
    }
    
    /**
     * Get the duration of the ban in milliseconds
     * 
     * @return The duration of the ban in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    public UUID getUnbannedBy() {
        return unbannedBy;
    }

    public String getUnbanReason() {
        return unbanReason;
    }

    public long getUnbanTime() {
        return unbanTime;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUnbannedBy(UUID unbannedBy) {
        this.unbannedBy = unbannedBy;
    }

    public void setUnbanReason(String unbanReason) {
        this.unbanReason = unbanReason;
    }

    public void setUnbanTime(long unbanTime) {
        this.unbanTime = unbanTime;
    }
}
