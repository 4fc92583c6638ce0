/*
 * Gathers a player's ban, mute and warning records from the three managers into one list of
 * printed lines, each tagged with its start time. The list is then sorted newest first and sent.
 * Bans and mutes share formatLength and getState, so both show their length and whether they are
 * active, expired or lifted. Warnings show active or cleared.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.models.Ban;
import com.quarivel.models.Mute;
import com.quarivel.models.Warning;
import com.quarivel.utils.MessageUtils;
import com.quarivel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /history <player>: lists the player's bans, mutes and warnings, newest first.
 */
public class HistoryCommand implements CommandExecutor {

    private final QuariVel plugin;

    /**
     * One printed line with the time it is sorted by.
     */
    private record Entry(long time, String line) {
    }

    public HistoryCommand(QuariVel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quarivel.history")) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getUsageMessage("history")));
            return true;
        }

        // A null result means the not-found message has already been sent.
        OfflinePlayer target = CommandTargets.find(plugin, sender, args[0]);
        if (target == null) {
            return true;
        }
        UUID targetUUID = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : args[0];

        List<Entry> entries = new ArrayList<>();
        for (Ban ban : plugin.getBanManager().getPlayerBanHistory(targetUUID)) {
            String state = getState(ban.getDuration(), ban.getBanTime(), ban.getUnbanTime(), ban.isExpired());
            entries.add(new Entry(ban.getBanTime(), "&cBAN &7" + TimeUtils.formatTimestamp(ban.getBanTime()) +
                    " &f" + ban.getReason() + " &7(" + formatLength(ban.getDuration()) + ", " + state + ")"));
        }
        for (Mute mute : plugin.getMuteManager().getPlayerMuteHistory(targetUUID)) {
            String state = getState(mute.getDuration(), mute.getMuteTime(), mute.getUnmuteTime(), mute.isExpired());
            entries.add(new Entry(mute.getMuteTime(), "&6MUTE &7" + TimeUtils.formatTimestamp(mute.getMuteTime()) +
                    " &f" + mute.getReason() + " &7(" + formatLength(mute.getDuration()) + ", " + state + ")"));
        }
        for (Warning warning : plugin.getWarningManager().getPlayerWarnings(targetUUID)) {
            entries.add(new Entry(warning.getWarnTime(), "&eWARN #" + warning.getId() + " &7" +
                    TimeUtils.formatTimestamp(warning.getWarnTime()) + " &f" + warning.getReason() +
                    " &7(" + (warning.isActive() ? "active" : "cleared") + ")"));
        }

        // An empty result from all three managers sends one line instead of a header with zero
        // records.
        if (entries.isEmpty()) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                    "&eNo punishment history for &f" + targetName + "&e."));
            return true;
        }

        // Newest first; the sort is stable, so records with equal times keep their insertion
        // order: bans, then mutes, then warnings.
        entries.sort(Comparator.comparingLong(Entry::time).reversed());
        sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() +
                "&7History of &f" + targetName + " &7(" + entries.size() + " records):"));
        for (Entry entry : entries) {
            sender.sendMessage(MessageUtils.colorize(entry.line()));
        }
        return true;
    }

    private String formatLength(long duration) {
        // -1 is the permanent duration that BanCommand and MuteCommand store; any other value is
        // passed to TimeUtils.
        return duration == -1 ? "Permanent" : TimeUtils.formatDuration(duration);
    }

    /**
     * A record lifted before its end reads "lifted"; one that ran out reads "expired", even when
     * the expiry sweep has since written an unban time.
     */
    private String getState(long duration, long startTime, long liftTime, boolean expired) {
        // A lift time above zero that comes before the natural end counts as lifted, and a
        // permanent record with any lift time is lifted. For a ban starting at 1000 with duration
        // 500, a lift at 1200 reads "lifted", while one written at 1500 or later falls through to
        // the expired flag.
        if (liftTime > 0 && (duration == -1 || liftTime < startTime + duration)) {
            return "lifted";
        }
        // With no early lift, the record's own expired flag decides between expired and active.
        return expired ? "expired" : "active";
    }
}
