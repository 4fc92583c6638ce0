/*
 * Keeps an in-memory cache of active bans keyed by player UUID, backed by the database manager,
 * which stores every ban and its history. The cache is filled one second after construction, and
 * an asynchronous timer lifts expired bans every few minutes. Ban and tempban save to the database
 * first and only then add to the cache; unban records who lifted the ban and why, then removes the
 * cache entry once the update succeeds. Lookups read only the cache, so a ban that has expired but
 * not yet been swept is reported as absent.
 */
package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.models.Ban;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BanManager {
    
    private final QuariVel plugin;
    private final DatabaseManager databaseManager;
    /**
     * Concurrent map, because the expiry sweep runs on an async scheduler thread while lookups run
     * elsewhere; holds at most one ban per player.
     */
    private final Map<UUID, Ban> activeBans;
    
    public BanManager(QuariVel plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.activeBans = new ConcurrentHashMap<>();
        
        // Load active bans into cache
        plugin.getServer().getScheduler().runTaskLater(plugin, this::loadActiveBans, 20L);
        
        // Start expiration checker
        startExpirationChecker();
    }
    
    private void loadActiveBans() {
        List<Ban> bans = databaseManager.getActiveBans();
        // A player with more than one active row keeps whichever comes last in the returned list.
        for (Ban ban : bans) {
            activeBans.put(ban.getPlayerUUID(), ban);
        }
        plugin.getLogger().info("Loaded " + bans.size() + " active bans");
    }
    
    public List<Ban> getPlayerBanHistory(UUID playerUUID) {
        // Retrieve all player bans (active and historical).
        return databaseManager.getPlayerBanHistory(playerUUID);
    }
    
    public Ban getActiveBan(UUID playerUUID) {
        Ban ban = activeBans.get(playerUUID);
        
        // Check if expired
        if (ban != null && ban.isExpired()) {
            return null;
        }
        
        return ban;
    }
    
    /**
     * Retrieve a ban (alias for getActiveBan)
     */
    public Ban getBan(UUID playerUUID) {
        return getActiveBan(playerUUID);
    }
    
    /**
     * Get recent bans
     */
    public List<Ban> getRecentBans(int limit) {
        // Get all active bans and return recent ones
        List<Ban> recent = databaseManager.getActiveBans();
        // Takes the first limit entries in whatever order the database returns them; the result
        // may be a view over that list.
        if (recent.size() > limit) {
            return recent.subList(0, limit);
        }
        return recent;
    }
    
    public boolean isBanned(UUID playerUUID) {
        Ban ban = getActiveBan(playerUUID);
        return ban != null;
    }
    
    public synchronized boolean banPlayer(UUID playerUUID, String playerName, UUID bannedBy, String reason, long duration) {
        Ban ban = new Ban(playerUUID, playerName, bannedBy, reason, 
                        System.currentTimeMillis(), duration);
        // The IP address comes from the warning manager, not from a live connection, so it may be
        // whatever that lookup finds for the UUID.
        ban.setIpAddress(plugin.getWarningManager().findIPAddress(playerUUID));
        
        if (databaseManager.saveBan(ban)) {
            activeBans.put(playerUUID, ban);
            return true;
        }
        
        return false;
    }
    
    public synchronized boolean tempBanPlayer(UUID playerUUID, String playerName, UUID bannedBy, String reason, long duration) {
        // Zero or negative durations become a permanent ban, using -1 as the permanent marker that
        // getKickMessage checks.
        if (duration <= 0) {
            return banPlayer(playerUUID, playerName, bannedBy, reason, -1);
        }
        
        Ban ban = new Ban(playerUUID, playerName, bannedBy, reason, 
                        System.currentTimeMillis(), duration);
        ban.setIpAddress(plugin.getWarningManager().findIPAddress(playerUUID));
        
        if (databaseManager.saveBan(ban)) {
            activeBans.put(playerUUID, ban);
            return true;
        }
        
        return false;
    }
    
    public boolean unbanPlayer(UUID playerUUID, UUID unbannedBy, String reason) {
        Ban ban = activeBans.get(playerUUID);
        
        if (ban != null) {
            ban.setUnbannedBy(unbannedBy);
            ban.setUnbanReason(reason);
            ban.setUnbanTime(System.currentTimeMillis());
            
            // The cache entry is removed only after the database update succeeds; on failure the
            // ban stays active in memory.
            if (databaseManager.updateBan(ban)) {
                activeBans.remove(playerUUID);
                return true;
            }
        }
        
        return false;
    }
    
    public String getKickMessage(Ban ban) {
        String message;
        
        // Only exactly -1 counts as permanent; the permanent template gets no {expires}
        // replacement.
        if (ban.getDuration() == -1) {
            message = plugin.getConfigManager().getBanMessage();
            message = message.replace("{reason}", ban.getReason());
            message = message.replace("{duration}", "Permanent");
        } else {
            message = plugin.getConfigManager().getTempBanMessage();
            message = message.replace("{reason}", ban.getReason());
            
            String duration = TimeUtils.formatDuration(ban.getDuration());
            // Expiry is ban time plus duration, e.g. banned at 1,000,000 ms for 3,600,000 ms gives
            // 4,600,000 ms.
            String expires = TimeUtils.formatTimestamp(ban.getBanTime() + ban.getDuration());
            
            message = message.replace("{duration}", duration);
            message = message.replace("{expires}", expires);
        }
        
        return MessageUtils.colorize(message);
    }
    
    /**
     * Get formatted ban message (alias for getKickMessage)
     */
    public String getBanMessage(Ban ban) {
        return getKickMessage(ban);
    }
    
    /**
     * Get ban statistics
     */
    public Map<String, Integer> getBanStatistics() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("total", databaseManager.getTotalBans());
        // Counts cache entries, which can include expired bans that the sweep has not removed yet.
        stats.put("active", activeBans.size());
        stats.put("today", databaseManager.getBansToday());
        stats.put("week", databaseManager.getBansThisWeek());
        return stats;
    }
    
    /**
     * Synchronized with banPlayer and tempBanPlayer, so a new ban cannot take an expired one's
     * place while it is being lifted.
     */
    public synchronized void checkExpiredBans() {
        Iterator<Map.Entry<UUID, Ban>> iterator = activeBans.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, Ban> entry = iterator.next();
            Ban ban = entry.getValue();
            
            if (ban.isExpired()) {
                UUID systemUUID = plugin.getSystemUUID();
                // unbanPlayer already removes the key on success; iterator.remove then drops it
                // even if the database update failed.
                unbanPlayer(entry.getKey(), systemUUID, "Ban expired");
                iterator.remove();
            }
        }
    }
    
    public void startExpirationChecker() {
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, 
            this::checkExpiredBans, 6000L, 6000L); // Check every 5 minutes
    }
}
