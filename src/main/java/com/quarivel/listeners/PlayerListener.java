/*
 * Enforces bans at login and mutes at chat. On login the UUID ban from BanManager is checked
 * before the IP ban from IPBanManager, and the first hit sets KICK_BANNED with its own message, so
 * a UUID ban shows its ban text even when the IP is also banned. Chat from a player with a mute
 * returned by MuteManager is cancelled and answered with the configured mute message.
 */
package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.managers.BanManager;
import com.quarivel.managers.IPBanManager;
import com.quarivel.managers.MuteManager;
import com.quarivel.models.Ban;
import com.quarivel.models.Mute;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final QuariVel plugin;
    private final BanManager banManager;
    private final MuteManager muteManager;
    private final IPBanManager ipBanManager;

    public PlayerListener(QuariVel plugin) {
        this.plugin = plugin;
        this.banManager = plugin.getBanManager();
        this.muteManager = plugin.getMuteManager();
        this.ipBanManager = plugin.getIpBanManager();
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // getHostAddress gives the textual IP, the form used as the key for the IP ban lookup.
        String playerIP = event.getAddress().getHostAddress();
        
        // Log player connection details
        plugin.getLogger().info("Player " + player.getName() + " connecting from IP: " + playerIP);
        
        // Check for UUID ban first
        Ban activeBan = banManager.getBan(player.getUniqueId());
        if (activeBan != null) {
            event.setKickMessage(banManager.getBanMessage(activeBan));
            event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
            return;
        }
        
        // Check for IP ban.
        String ipBanReason = ipBanManager.getIPBanReason(playerIP);
        
        // A null reason means no IP ban; any non-null reason, even an empty one, denies login.
        if (ipBanReason != null) {
            event.setKickMessage(getIPBanMessage(ipBanReason));
            event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
            return;
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent normally fires off the main server thread, so getMute is called
        // from that async thread.
        Mute activeMute = muteManager.getMute(event.getPlayer().getUniqueId());
        
        if (activeMute != null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(getMuteMessage(activeMute));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    private String getIPBanMessage(String reason) {
        String message = plugin.getConfigManager().getConfig().getString("ip-ban.message", "&cYour IP is banned. Reason: {reason}");
        // {reason} is the only placeholder filled in the IP ban message.
        message = message.replace("{reason}", reason);
        return MessageUtils.colorize(message);
    }

    private String getMuteMessage(Mute mute) {
        String message = plugin.getConfigManager().getConfig().getString("mute.message", "&cYou are currently muted. Reason: {reason}");
        message = message.replace("{reason}", mute.getReason());
        
        // For permanent mutes the {duration} and {expires} tokens are not replaced.
        if (!mute.isPermanent()) {
            String duration = TimeUtils.formatDuration(mute.getDuration());
            // Expiry is mute start plus duration; for example a muteTime of 1000000 and a duration
            // of 60000 give 1060000, which TimeUtils then formats.
            String expires = TimeUtils.formatTimestamp(mute.getMuteTime() + mute.getDuration());
            message = message.replace("{duration}", duration);
            message = message.replace("{expires}", expires);
        }
        
        return MessageUtils.colorize(message);
    }

}
