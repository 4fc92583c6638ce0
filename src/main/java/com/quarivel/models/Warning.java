package com.quarivel.models;

import java.util.UUID;

/**
 * A warning record. Warnings never expire by time; one stays active until an unwarnTime above 0 is
 * set.
 */
public class Warning {

    private int id;
    private final UUID playerUUID;
    private final String playerName;
    private final UUID warnedBy;
    private final String reason;
    private final String ipAddress;
    private final long warnTime;
    private UUID unwarnedBy;
    private String unwarnReason;
    private long unwarnTime;

    public Warning(int id, UUID playerUUID, String playerName, UUID warnedBy, String reason, String ipAddress, long warnTime) {
        // The ID is passed in rather than defaulted. Callers use -1 for a warning not yet stored.
        this.id = id;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.warnedBy = warnedBy;
        this.reason = reason;
        this.ipAddress = ipAddress;
        this.warnTime = warnTime;
    }

    public Warning(int id, UUID playerUUID, String playerName, UUID warnedBy, String reason, String ipAddress, long warnTime,
                  UUID unwarnedBy, String unwarnReason, long unwarnTime) {
        this(id, playerUUID, playerName, warnedBy, reason, ipAddress, warnTime);
        this.unwarnedBy = unwarnedBy;
        this.unwarnReason = unwarnReason;
        this.unwarnTime = unwarnTime;
    }

    public boolean isUnwarned() {
        // An unwarnTime of 0 means never cleared. The managers test the same condition before
        // clearing.
        return unwarnTime > 0;
    }

    /**
     * This is the exact opposite of isUnwarned, with no time-based expiry, unlike Ban and Mute.
     */
    public boolean isActive() {
        return !isUnwarned();
    }

    /**
     * Get the ID of the warning
     * 
     * @return The ID of the warning
     */
    public int getId() {
        return id;
    }

    /**
     * Get the UUID of the warned player
     * 
     * @return The UUID of the warned player
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get the name of the warned player
     * 
     * @return The name of the warned player
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Get the UUID of the player who issued the warning
     * 
     * @return The UUID of the player who issued the warning
     */
    public UUID getWarnedBy() {
        return warnedBy;
    }

    /**
     * Get the reason for the warning
     * 
     * @return The reason for the warning
     */
    public String getReason() {
        return reason;
    }

    /**
     * Get the IP address of the player at the time of warning
     * 
     * @return The IP address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get the time when the warning was issued
     * 
     * @return The time when the warning was issued
     */
    public long getWarnTime() {
        return warnTime;
    }
    
    /**
     * Get the UUID of the player who cleared the warning
     * 
     * @return The UUID of the player who cleared the warning
     */
    public UUID getUnwarnedBy() {
        return unwarnedBy;
    }

    /**
     * Get the reason for clearing the warning
     * 
     * @return The reason for clearing the warning
     */
    public String getUnwarnReason() {
        return unwarnReason;
    }

    /**
     * Get the time when the warning was cleared
     * 
     * @return The time when the warning was cleared
     */
    public long getUnwarnTime() {
        return unwarnTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUnwarnedBy(UUID unwarnedBy) {
        this.unwarnedBy = unwarnedBy;
    }

    public void setUnwarnReason(String unwarnReason) {
        this.unwarnReason = unwarnReason;
    }

    public void setUnwarnTime(long unwarnTime) {
        this.unwarnTime = unwarnTime;
    }
}
