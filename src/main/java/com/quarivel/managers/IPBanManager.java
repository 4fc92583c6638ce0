package com.quarivel.managers;

import com.quarivel.QuariVel;

import java.util.UUID;

/**
 * Passes every call straight to the DatabaseManager, except that banIP makes no ban while IP banning
 * is switched off. Results and null handling come from there.
 */
public class IPBanManager {
    private final QuariVel plugin;
    private final DatabaseManager databaseManager;
    
    public IPBanManager(QuariVel plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }
    
    public boolean isIPBanned(String ipAddress) {
        return databaseManager.isIPBanned(ipAddress);
    }
    
    public boolean banIP(String ipAddress, UUID bannedBy, String reason, long duration) {
        return plugin.getConfigManager().isIPBanningEnabled() && databaseManager.saveIPBan(ipAddress, bannedBy, reason, duration);
    }
    
    public boolean unbanIP(String ipAddress, UUID unbannedBy, String reason) {
        return databaseManager.unbanIP(ipAddress, unbannedBy, reason);
    }
    
    public String getIPBanReason(String ipAddress) {
        return databaseManager.getIPBanReason(ipAddress);
    }
}
