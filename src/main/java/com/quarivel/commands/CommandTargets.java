package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Finds the player a moderation command names.
 */
final class CommandTargets {

    private CommandTargets() {
    }

    /**
     * The online player of that name, else an offline player who has joined before; otherwise the
     * sender gets the player-not-found message and the result is null.
     */
    static OfflinePlayer find(QuariVel plugin, CommandSender sender, String name) {
        // An online match wins over an offline lookup by the same name.
        Player online = plugin.getServer().getPlayer(name);
        OfflinePlayer target = online != null ? online : plugin.getServer().getOfflinePlayer(name);
        // getOfflinePlayer(name) returns an object even for a name that never joined, so
        // hasPlayedBefore is what rejects unknown names.
        if (online == null && !target.hasPlayedBefore()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPlayerNotFoundMessage()
                    .replace("{player}", name)));
            return null;
        }
        return target;
    }
}
