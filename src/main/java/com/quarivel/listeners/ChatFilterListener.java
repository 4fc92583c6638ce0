package com.quarivel.listeners;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Cancels public chat and private-message commands that contain a configured blocked word or
 * phrase, or anything shaped like an IPv4 address.
 */
public class ChatFilterListener implements Listener {

    private final QuariVel plugin;
    private final Pattern ipPattern = Pattern.compile("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");

    public ChatFilterListener(QuariVel plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // The filter is off unless "chatfilter.enabled" is set, because the default here is false.
        if (!plugin.getConfig().getBoolean("chatfilter.enabled", false)) {
            return;
        }

        Player player = event.getPlayer();
        String message = event.getMessage().toLowerCase();
        
        // Check for prohibited content
        if (checkMessageForViolations(player, message, event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Private-message filtering needs both the master switch and "filter-private-messages",
        // which defaults to true.
        if (!plugin.getConfig().getBoolean("chatfilter.enabled", false) || 
            !plugin.getConfig().getBoolean("chatfilter.filter-private-messages", true)) {
            return;
        }

        Player player = event.getPlayer();
        String command = event.getMessage().toLowerCase();
        
        // Check for private message commands
        if (command.startsWith("/msg ") || command.startsWith("/tell ") || 
            command.startsWith("/w ") || command.startsWith("/whisper ")) {
            
            // A limit of 3 keeps the whole message body in parts[2]; "/msg Bob hi there" gives
            // ["/msg", "Bob", "hi there"]. With no body there are fewer than three parts and
            // nothing is checked.
            String[] parts = event.getMessage().split(" ", 3);
            if (parts.length >= 3) {
                String message = parts[2].toLowerCase();
                
                // Check for prohibited content in private messages
                if (checkMessageForViolations(player, message, parts[2])) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Returns true and warns the player on the first match, checking blocked words in list order
     * and then IP addresses; the warning and log line are sent at most once per message.
     */
    private boolean checkMessageForViolations(Player player, String lowercaseMessage, String originalMessage) {
        List<String> blockedWords = plugin.getConfig().getStringList("chatfilter.blocked-words");

        String normalized = normalizeText(lowercaseMessage);

        // Check for blocked words/phrases
        for (String blocked : blockedWords) {
            String blockedLc = blocked.toLowerCase();
            // An empty entry would be contained in every message, so it is skipped.
            if (blockedLc.isEmpty()) continue;

            boolean containsRaw = lowercaseMessage.contains(blockedLc);
            String normalizedBlocked = normalizeText(blockedLc);
            // The normalized check catches spacing and punctuation tricks: "b.a.d" and "b a d"
            // both normalize to "bad". A blocked entry made only of symbols normalizes to empty
            // and can match only by the raw check.
            boolean containsNormalized = !normalizedBlocked.isEmpty() && normalized.contains(normalizedBlocked);

            if (containsRaw || containsNormalized) {
                // Violation detected, send warning to player
                String warningMessage = plugin.getConfig().getString("chatfilter.replace-message", "&cYour message contains blocked content and was not sent.");
                player.sendMessage(MessageUtils.colorize(warningMessage));
                
                // Log the violation
                if (plugin.getConfig().getBoolean("chatfilter.log-violations", true)) {
                    plugin.getLogger().info("[ChatFilter] Blocked message from " + player.getName() + " containing: '" + blocked + "' - Original: '" + originalMessage + "'");
                }
                
                return true; // Block the message
            }
        }
        
        // Check for IP addresses
        if (ipPattern.matcher(originalMessage).find()) {
            String warningMessage = plugin.getConfig().getString("chatfilter.replace-message", "&cYour message contains blocked content and was not sent.");
            player.sendMessage(MessageUtils.colorize(warningMessage));
            
            // Log the violation
            if (plugin.getConfig().getBoolean("chatfilter.log-violations", true)) {
                plugin.getLogger().info("[ChatFilter] Blocked IP address in message from " + player.getName() + " - Original: '" + originalMessage + "'");
            }
            
            return true; // Block the message
        }
        
        return false; // Message is clean
    }

    /**
     * Normalizes text by replacing runs of non a-z0-9 characters with a single space and trimming,
     * then joining single characters that stand apart.
     */
    private String normalizeText(String input) {
        // Example: "hello,,  world!" becomes "hello world", and "b.a.d word" becomes "bad word".
        return input.replaceAll("[^a-z0-9]+", " ").trim().replaceAll("(?<=\\b[a-z0-9]) (?=[a-z0-9]\\b)", "");
    }
}
