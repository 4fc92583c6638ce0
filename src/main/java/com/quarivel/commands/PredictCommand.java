/*
 * Runs the predict subcommand. It checks that prediction is enabled, the sender's permission and
 * the arguments, then resolves the target as an online player or one who has joined before. It
 * gathers a RiskMetrics snapshot from Bukkit statistics, a world scan around the player and the
 * plugin's warning, break-monitor and GhostWatch sources. That snapshot is folded into a 0–100
 * score and printed as a colour-coded report. execute drives the flow, and calculateRiskMetrics
 * must run before calculateRiskScore, because the score reads only the filled metrics. With debug
 * mode on, execute creates a fresh debugLog on each call and the helpers append to it, so the
 * debug lines printed at the end cover only that call.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.BreakMonitor;
import com.quarivel.managers.ConfigManager;
import com.quarivel.utils.MessageUtils;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Apart from debugLog, the class keeps no per-target state between calls, so one instance can
 * serve repeated invocations.
 */
public class PredictCommand {
    private final QuariVel plugin;
    private final ConfigManager config;
    /**
     * Per-call debug buffer, recreated in execute only when debug mode is on. Helpers append to it
     * only under the same check, so with debug off it may stay null or keep earlier text, which is
     * then never printed.
     */
    private StringBuilder debugLog;

    public PredictCommand(QuariVel plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Returns true on every path, including rejections, and reports the outcome only through
     * messages. args[0] is the subcommand word, so the player name is args[1] and the optional
     * threshold is args[2].
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!config.isPredictEnabled()) {
            sender.sendMessage(MessageUtils.colorize(config.getPrefix() + "&cThe prediction system is currently disabled."));
            return true;
        }
        
        if (!sender.hasPermission("quarivel.predict")) {
            sender.sendMessage(MessageUtils.colorize(config.getNoPermissionMessage()));
            return true;
        }

        // Fewer than two arguments means no player name follows the subcommand word; for example
        // '/mx predict' gives an args length of 1.
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.colorize(config.getPrefix() + "&cUsage: /mx predict <player> [threshold]"));
            return true;
        }

        // The buffer must exist before calculateRiskMetrics and calculateRiskScore append to it
        // under the same debug check.
        if (config.isPredictDebugMode()) {
            debugLog = new StringBuilder();
            debugLog.append("&6[Debug] Starting risk assessment...\n");
        }

        String targetName = args[1];
        int threshold = config.getDefaultPredictThreshold();
        boolean customThreshold = false;
        
        // A third argument overrides the threshold. It must parse as an integer from 0 to 100
        // inclusive, so '0' and '100' pass, while '101', '-1' or '5.5' stop the command with a
        // message.
        if (args.length >= 3) {
            try {
                threshold = Integer.parseInt(args[2]);
                if (threshold < 0 || threshold > 100) {
                    sender.sendMessage(MessageUtils.colorize(config.getPrefix() + "&cThreshold must be between 0 and 100"));
                    return true;
                }
                if (config.isPredictDebugMode()) {
                    debugLog.append("&7Custom threshold provided: " + threshold + "\n");
                }
                customThreshold = true;
            } catch (NumberFormatException e) {
                sender.sendMessage(MessageUtils.colorize(config.getPrefix() + "&cInvalid threshold value"));
                return true;
            }
        }

        // getPlayer finds an online player by name. When none is found, the name is looked up as
        // an offline player instead.
        Player targetPlayer = plugin.getServer().getPlayer(targetName);
        OfflinePlayer offlineTarget = null;
        UUID targetUUID;
        
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetUUID = targetPlayer.getUniqueId();
        } else {
            offlineTarget = plugin.getServer().getOfflinePlayer(targetName);
            // hasPlayedBefore rejects names that have never joined this server, so an unknown name
            // ends the command here.
            if (!offlineTarget.hasPlayedBefore()) {
                sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + 
                    "&cPlayer not found or has never joined"));
                return true;
            }
            targetUUID = offlineTarget.getUniqueId();
        }

        // For a target who is not online, neither argument yields a live Player in
        // calculateRiskMetrics, so only warning data are gathered and every other field keeps its
        // RiskMetrics default.
        RiskMetrics metrics = calculateRiskMetrics(targetPlayer, offlineTarget, targetUUID);
        int riskScore = calculateRiskScore(metrics);

        String riskLevel;
        String riskColor;
        
        // Bands are checked from high to low, so a score at or above the high threshold is High
        // even though it also clears the moderate one. For example, with thresholds 70 and 40, a
        // score of 70 is High, 69 is Moderate and 39 is Low.
        if (riskScore >= config.getHighRiskThreshold()) {
            riskLevel = "High Risk";
            riskColor = "&c";
            if (config.shouldBroadcastHighRisk()) {
                // Placeholders are filled by plain text replacement, and {player} receives the
                // name exactly as typed, not a looked-up name.
                String broadcastMsg = config.getPredictBroadcastFormat()
                    .replace("{player}", targetName)
                    .replace("{risk_level}", "High Risk")
                    .replace("{score}", String.valueOf(riskScore));
                // The broadcast reaches only holders of quarivel.predict, not every player.
                plugin.getServer().broadcast(Component.text(MessageUtils.colorize(broadcastMsg)), 
                    "quarivel.predict");
            }
        } else if (riskScore >= config.getModerateRiskThreshold()) {
            riskLevel = "Moderate Risk";
            riskColor = "&e";
        } else {
            riskLevel = "Low Risk";
            riskColor = "&a";
        }

        // The header, player line and risk line are always sent in that order, before the optional
        // threshold line and the factor lines.
        sender.sendMessage(MessageUtils.colorize(config.getPredictReportHeader()));
        sender.sendMessage(MessageUtils.colorize(config.getPredictPlayerInfo().replace("{player}", targetName)));
        sender.sendMessage(MessageUtils.colorize(config.getPredictRiskLevel()
            .replace("{color}", riskColor)
            .replace("{level}", riskLevel)
            .replace("{score}", String.valueOf(riskScore))));
        
        if (customThreshold) {
            // A score equal to the threshold counts as meeting it; for example, score 60 with
            // threshold 60 gives the red line.
            String thresholdMessage = (riskScore >= threshold) 
                ? config.getPrefix() + "&cScore meets or exceeds custom threshold (" + threshold + ")" 
                : config.getPrefix() + "&aScore is below custom threshold (" + threshold + ")";
            sender.sendMessage(MessageUtils.colorize(thresholdMessage));
        }
        
        sender.sendMessage(MessageUtils.colorize(config.getPredictFactorsHeader()));

        // The line is gated on warnings in the last 30 days (warningFrequency), but it prints the
        // active count and the days since the last warning.
        if (metrics.warningFrequency > 0) {
            sender.sendMessage(MessageUtils.colorize(config.getPredictFactorWarning()
                .replace("{count}", String.valueOf(metrics.activeWarnings))
                .replace("{days}", String.valueOf(metrics.daysSinceLastWarning))));
        }

        // Always show block ratio if sample exists
        if (metrics.hasBlockSample) {
            double ratio = metrics.blockRatio;
            String blockColor;
            // Red at or above the configured ratio, yellow within 0.15 below it, otherwise green.
            // With a threshold of 0.80, red starts at 0.80 and yellow at 0.65. Math.max keeps the
            // yellow floor at 0 when the threshold is under 0.15.
            if (ratio >= config.getBlockRatioThreshold()) blockColor = "&c";
            else if (ratio >= Math.max(0.0, config.getBlockRatioThreshold() - 0.15)) blockColor = "&e";
            else blockColor = "&a";
            sender.sendMessage(MessageUtils.colorize(config.getPredictFactorBlocks()
                .replace("{color}", blockColor)
                .replace("{ratio}", String.format("%.2f", ratio))));
        }

        // Uses the same minimum and comparison as the session score, so this line appears exactly
        // when that check adds points.
        if (metrics.averageSessionLength < config.getSessionLengthMin()) {
            sender.sendMessage(MessageUtils.colorize(config.getPredictFactorSession()
                .replace("{color}", "&c")
                .replace("{length}", String.format("%.1f", metrics.averageSessionLength))));
        }

        // afkRatio is a fraction from 0 to 1 and is printed as a percentage, so 0.42 shows as
        // 42.0. The comparison is strict, so a ratio equal to the threshold is not shown.
        if (metrics.afkRatio > config.getAfkRatioThreshold()) {
            sender.sendMessage(MessageUtils.colorize(config.getPredictFactorAfk()
                .replace("{color}", "&c")
                .replace("{percent}", String.format("%.1f", metrics.afkRatio * 100))));
        }

        // suspectedFlight is only set when blocksPerMinute exceeds this same threshold, so in both
        // cases the line reflects a high block rate. The label depends on whether the flight check
        // applied to this player.
        if (metrics.suspectedFlight || metrics.blocksPerMinute > config.getBlocksPerMinuteThreshold()) {
            sender.sendMessage(MessageUtils.colorize((metrics.suspectedFlight ? "&7- Suspicious flight/speed detected" : "&7- High block activity")
                + " (blocks/min=" + String.format("%.1f", metrics.blocksPerMinute) + ")"));
        }

        // Both a ratio above the threshold and a minimum ore count are required. xrayOreRatio may
        // by now hold the break-monitor ratio rather than the scan ratio, while the count always
        // comes from the cube scan.
        if (metrics.xrayOreRatio > config.getXrayOreRatioThreshold() && metrics.xrayNearbyOreCount >= config.getXrayMinimumOreCount()) {
            sender.sendMessage(MessageUtils.colorize("&7- Possible X-Ray: nearby ores=" + metrics.xrayNearbyOreCount + " ratio=" + String.format("%.4f", metrics.xrayOreRatio)));
        }

        // topToolBreaksPerMinute holds the overall break rate, while topTool names the material
        // with the highest per-material rate. topTool stays empty if no material had a positive
        // rate.
        if (metrics.topToolBreaksPerMinute > 0) {
            sender.sendMessage(MessageUtils.colorize("&7- Tool speed: topTool=" + metrics.topTool + " bpm=" + String.format("%.1f", metrics.topToolBreaksPerMinute)));
        }

        // Add reach indicators
        if (metrics.maxReachDistance > 0 || metrics.reachSuspiciousHits > 0) {
            // The hit count printed here uses getReachSuspiciousDistance, a different setting from
            // the getReachMaxDistance used in scoring.
            sender.sendMessage(MessageUtils.colorize("&7- Reach: max=" + String.format("%.2f", metrics.maxReachDistance) + " hits>=" + String.format("%.2f", config.getReachSuspiciousDistance()) + "=" + metrics.reachSuspiciousHits));
        }

        if (metrics.suspectedJesus) {
            sender.sendMessage(MessageUtils.colorize("&7- Possible Jesus (walking on water) detected"));
        }

        if (metrics.ghostWatchFreezes > 0 || metrics.ghostWatchTeleports > 0) {
            sender.sendMessage(MessageUtils.colorize("&7- GhostWatch interventions: &c" + metrics.ghostWatchFreezes + " freezes, " + metrics.ghostWatchTeleports + " teleports"));
        }

        // The buffer is split on the newline separators appended by the helpers, so each entry
        // goes out as its own message. Empty entries left by leading '\n' prefixes are sent as
        // well.
        if (config.isPredictDebugMode() && debugLog != null) {
            sender.sendMessage(MessageUtils.colorize("\n&8--- Debug Information ---"));
            for (String line : debugLog.toString().split("\n")) {
                sender.sendMessage(MessageUtils.colorize(line));
            }
        }
        
        return true;
    }

    /**
     * Fills a fresh RiskMetrics in a fixed order. Warning data are read by UUID for any target.
     * Only when a live Player exists does it go on to block statistics, rates, world scans,
     * break-monitor samples, the water check, session and AFK figures, and GhostWatch counts.
     * Risky steps have their own try blocks, so a failure zeroes only the fields of that step.
     */
    private RiskMetrics calculateRiskMetrics(Player online, OfflinePlayer offline, UUID targetUUID) {
        RiskMetrics metrics = new RiskMetrics();
        // Null when the target is not online, which skips every step after the warning data.
        Player target = online != null ? online : (offline != null ? offline.getPlayer() : null);

        if (config.isPredictDebugMode()) {
            debugLog.append("&7Calculating risk metrics for UUID: " + targetUUID + "\n");
        }

        metrics.activeWarnings = plugin.getWarningManager().getActiveWarningCount(targetUUID);
        metrics.daysSinceLastWarning = plugin.getDatabaseManager().getDaysSinceLastWarning(targetUUID);
        // Stored per day: warnings in the last 30 days divided by 30, so 6 warnings give 0.2. The
        // debug line multiplies by 30 to show the figure per month.
        metrics.warningFrequency = calculateWarningFrequency(targetUUID);
        
        if (config.isPredictDebugMode()) {
            debugLog.append(String.format("&7- Active warnings: %d\n", metrics.activeWarnings));
            debugLog.append(String.format("&7- Days since last warning: %d\n", metrics.daysSinceLastWarning));
            debugLog.append(String.format("&7- Warning frequency: %.2f per month\n", metrics.warningFrequency * 30));
        }

        if (target != null) {
            long blocksBroken = getAggregatedStatistic(target, Statistic.MINE_BLOCK);
            long blocksPlaced = 0;
            
            try {
                // PLACE_BLOCK is looked up by name, so a missing enum constant falls back to
                // USE_ITEM. USE_ITEM is summed over block materials only. If both names are
                // missing, blocksPlaced stays 0.
                try {
                    Statistic placeStat = Statistic.valueOf("PLACE_BLOCK");
                    blocksPlaced = getAggregatedStatistic(target, placeStat);
                } catch (IllegalArgumentException ignore) {
                    Statistic useStat = Statistic.valueOf("USE_ITEM");
                    blocksPlaced = getAggregatedStatistic(target, useStat);
                }
            } catch (IllegalArgumentException ignore) {}

            long totalBlockActions = blocksPlaced + blocksBroken;
            // At least 25 combined actions are needed before the ratio counts as a sample. For
            // example, 90 broken and 10 placed give 0.9, while 20 actions in total leave the ratio
            // at 0 and hasBlockSample false.
            if (totalBlockActions >= 25L) {
                metrics.blockRatio = (double) blocksBroken / totalBlockActions;
                metrics.hasBlockSample = true;
            } else {
                metrics.blockRatio = 0;
                metrics.hasBlockSample = false;
            }
            // Compute blocks per minute from play time
            long totalPlayTicks = target.getStatistic(Statistic.PLAY_ONE_MINUTE);
            // PLAY_ONE_MINUTE counts ticks at 20 per second, so 72,000 ticks are 60 minutes, and
            // 3,000 block actions over that time give 50 blocks per minute.
            double minutesPlayed = totalPlayTicks > 0 ? (totalPlayTicks / 20.0) / 60.0 : 0.0;
            metrics.blocksPerMinute = minutesPlayed > 0 ? (blocksPlaced + blocksBroken) / minutesPlayed : 0.0;
            boolean flightSuspicious = false;
            // Operators and holders of the bypass permission are never flagged. For anyone else,
            // the flag comes only from the lifetime block rate exceeding the threshold.
            if (config.isFlightCheckEnabled() && !target.isOp() && !target.hasPermission(config.getFlightBypassPermission())) {
                flightSuspicious = metrics.blocksPerMinute > config.getBlocksPerMinuteThreshold();
            }
            metrics.suspectedFlight = flightSuspicious;
            // Estimate ore ratio in a small cube around player (expensive but small radius ~ 6)
            try {
                // The scan ratio is set first, and a sufficient break-monitor sample further down
                // overwrites it, so the ratio and the count can come from different sources.
                metrics.xrayOreRatio = estimateXrayOreRatio(target);
                metrics.xrayNearbyOreCount = countNearbyOres(target);
            } catch (Exception ex) {
                metrics.xrayOreRatio = 0;
                metrics.xrayNearbyOreCount = 0;
            }
            // Compute peak BPM among tracked materials (approx) using BreakMonitor stats
            if (plugin.getBreakMonitor() != null) {
                double overallBpm = plugin.getBreakMonitor().getBreaksPerMinute(target.getUniqueId());
                metrics.topToolBreaksPerMinute = overallBpm; // basic: use overall
                double bestToolBpm = 0.0;
                Material bestTool = null;
                // Every Material is queried, and any material whose query throws is skipped. Only
                // a strictly higher rate replaces the best, so ties keep the earlier material in
                // enum order.
                for (Material m : Material.values()) {
                    try {
                        double bpm = plugin.getBreakMonitor().getBreaksPerMinuteForMaterial(target.getUniqueId(), m);
                        if (bpm > bestToolBpm) { bestToolBpm = bpm; bestTool = m; }
                    } catch (Exception ignored) {}
                }
                if (bestTool != null) metrics.topTool = bestTool.name();

                try {
                    // Reads breaks within the configured X-Ray window. The advanced X-Ray fields
                    // are copied only when the sample reaches the minimum break count; otherwise
                    // they keep their defaults.
                    BreakMonitor.BreakStats xrayStats = plugin.getBreakMonitor().getRecentBreakStats(target.getUniqueId(), config.getPredictXraySampleWindowMs());
                    if (xrayStats.hasSufficientSample(config.getPredictXrayMinimumBreaks())) {
                        metrics.xrayOrePerHour = xrayStats.orePerHour;
                        metrics.xrayOreRatio = xrayStats.oreRatio;
                        metrics.xrayStraightness = xrayStats.straightness;
                        metrics.xrayYStdDev = xrayStats.oreYStdDev;
                        metrics.xrayAverageOreY = xrayStats.averageOreY;
                    }
                } catch (Exception ex) {
                    metrics.xrayOrePerHour = 0;
                    metrics.xrayOreRatio = 0;
                    metrics.xrayStraightness = 0;
                    metrics.xrayYStdDev = 0;
                    metrics.xrayAverageOreY = 0;
                }

                try {
                    // Follows the same pattern with its own window and minimum, so nuker figures
                    // can be present while X-Ray figures are not, and the reverse.
                    BreakMonitor.BreakStats nukerStats = plugin.getBreakMonitor().getRecentBreakStats(target.getUniqueId(), config.getPredictNukerSampleWindowMs());
                    if (nukerStats.hasSufficientSample(config.getPredictNukerMinimumBreaks())) {
                        metrics.nukerBlocksPerSecond = nukerStats.blocksPerSecond;
                        metrics.nukerMaterialSpread = nukerStats.uniqueMaterials;
                    }
                } catch (Exception ex) {
                    metrics.nukerBlocksPerSecond = 0;
                    metrics.nukerMaterialSpread = 0;
                }
            } else {
                // Without a break monitor the rate is 0, so no tool line is printed, and the label
                // reads '(none)' in the debug output.
                metrics.topToolBreaksPerMinute = 0; metrics.topTool = "(none)";
            }
            // Jesus heuristic: player stands on water, not in it, without the swimming flag or a vehicle
            boolean jesus = false;
            if (config.isJesusCheckEnabled()) {
                org.bukkit.Location loc = target.getLocation();
                // getBlockY floors the feet position; for example, standing at Y 64.0 checks the
                // block at Y 63.
                org.bukkit.block.Block below = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY()-1, loc.getBlockZ());
                org.bukkit.block.Block feet = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                // This matches any material whose name contains WATER one block down, with none at
                // the feet. The block below uses loc.getBlockY()-1.
                boolean onWater = below.getType().toString().contains("WATER") && !feet.getType().toString().contains("WATER");
                // Riding a vehicle, swimming, being an operator or holding the flight bypass
                // permission each exempt the player. The check reads only the current position, so
                // it reflects this moment, not past movement.
                if (onWater && !target.isInsideVehicle() && !target.isSwimming() && !target.isOp() && !target.hasPermission(config.getFlightBypassPermission())) {
                    jesus = true;
                }
            }
            metrics.suspectedJesus = jesus;
            // Both figures come from lifetime statistics of the live player. An offline target
            // keeps the defaults, which add no session or AFK points.
            metrics.averageSessionLength = calculateAverageSessionLength(target);
            metrics.afkRatio = calculateAFKRatio(target);
            // Pull GhostWatch stats if available
            if (plugin.getGhostWatchCommand() != null) {
                metrics.ghostWatchFreezes = plugin.getGhostWatchCommand().getFreezeCount(target.getUniqueId());
                metrics.ghostWatchTeleports = plugin.getGhostWatchCommand().getTeleportCount(target.getUniqueId());
                // Update reach stats
                metrics.maxReachDistance = plugin.getGhostWatchCommand().getMaxRecentReachDistance(target.getUniqueId());
                metrics.reachSuspiciousHits = plugin.getGhostWatchCommand().getRecentReachSuspiciousHits(target.getUniqueId());
                
                if (config.isPredictDebugMode()) {
                    debugLog.append(String.format("&7- GhostWatch: freezes=%d teleports=%d\n", metrics.ghostWatchFreezes, metrics.ghostWatchTeleports));
                }
            }
        }

        return metrics;
    }

    /**
     * Returns warnings per day over a fixed 30-day window. 15 warnings give 0.5, the boundary
     * above which calculateRiskScore adds 15 points.
     */
    private double calculateWarningFrequency(UUID playerUUID) {
        long warningsLast30Days = plugin.getDatabaseManager().getWarningCountInLastDays(playerUUID, 30);
        return warningsLast30Days / 30.0;
    }

    /**
     * Ticks are divided by 20 with integer division to get whole seconds, then by 60 for minutes.
     * Leaves plus one count the sessions, so a player who never left counts as one session. For
     * example, 144,000 ticks are 120 minutes, which with 3 leaves gives 30 minutes.
     */
    private double calculateAverageSessionLength(Player player) {
        long totalPlaytime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
        long loginCount = player.getStatistic(Statistic.LEAVE_GAME) + 1;
        return loginCount > 0 ? (totalPlaytime / 60.0) / loginCount : 0;
    }

    /**
     * Moving time is capped at total time so the result stays within 0 to 1, and a player with no
     * playtime gets 0.
     */
    private double calculateAFKRatio(Player player) {
        long totalTime = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        // Centimetres are divided by the distance covered per tick walking (about 22 cm),
        // sprinting (28 cm) and crouching (6 cm), giving ticks spent moving. For example, 200,000
        // ticks and 2,200,000 cm walked give 100,000 ticks moving, so the ratio is 0.5.
        long moveTime = player.getStatistic(Statistic.WALK_ONE_CM) / 22;
        moveTime += player.getStatistic(Statistic.SPRINT_ONE_CM) / 28;
        moveTime += player.getStatistic(Statistic.CROUCH_ONE_CM) / 6;
        return totalTime > 0 ? 1.0 - (double) Math.min(moveTime, totalTime) / totalTime : 0;
    }

    /**
     * Qualified statistics are summed over every Material or EntityType, skipping entries the
     * server rejects. USE_ITEM is limited to block materials so that it approximates placements.
     * Other statistics are read directly. Any other failure is logged to the buffer when present
     * and returns 0, so callers never receive an exception.
     */
    private long getAggregatedStatistic(Player p, Statistic statistic) {
        long total = 0;
        try {
            switch (statistic) {
                case MINE_BLOCK:
                case BREAK_ITEM:
                    for (Material material : Material.values()) {
                        try {
                            total += p.getStatistic(statistic, material);
                        } catch (IllegalArgumentException ignored) {}
                    }
                    return total;
                case USE_ITEM:
                    for (Material material : Material.values()) {
                        if (material.isBlock()) {
                            try {
                                total += p.getStatistic(statistic, material);
                            } catch (IllegalArgumentException ignored) {}
                        }
                    }
                    return total;
                case KILL_ENTITY:
                case ENTITY_KILLED_BY:
                    for (org.bukkit.entity.EntityType entity : org.bukkit.entity.EntityType.values()) {
                        try {
                            total += p.getStatistic(statistic, entity);
                        } catch (IllegalArgumentException ignored) {}
                    }
                    return total;
                default:
                    return p.getStatistic(statistic);
            }
        } catch (Exception ex) {
            if (config.isPredictDebugMode() && debugLog != null) {
                debugLog.append(String.format("&7[Debug] Failed to read statistic %s: %s\n", statistic.name(), ex.getMessage()));
            }
            return 0;
        }
    }

    /**
     * Each category produces a sub-score capped at 100, which is scaled by its configured weight
     * percent and added. A composite bonus is then added unweighted, and the total is clamped to
     * 0–100 and rounded. For example, a warning score of 40 at weight 30 adds 12, and a flight
     * score of 100 at weight 20 adds 20, for 32 before the composite.
     */
    private int calculateRiskScore(RiskMetrics metrics) {
        double score = 0;
        
        if (config.isPredictDebugMode()) {
            debugLog.append("\n&6[Debug] Calculating risk score:\n");
        }

        // --- Warning History ---
        double warningScore = 0;
        // For example, 4 active warnings with multiplier 2 give 4 × 2 × 1.5 = 12 points, with a
        // cap of 30.
        warningScore += Math.min(metrics.activeWarnings * config.getWarningMultiplier() * 1.5, 30);
        // The per-day rate times 40 is capped at 20, so 6 warnings in 30 days (0.2) give 8 points.
        warningScore += Math.min(metrics.warningFrequency * 40, 20);
        // Points apply only within 7 days. With impact 2 and a warning 3 days ago, 2 × 4 × 1.5 =
        // 12. The Integer.MAX_VALUE default adds nothing.
        if (metrics.daysSinceLastWarning < 7) {
            int recencyPoints = (int) Math.max(0, config.getWarningRecencyImpact() * (7 - metrics.daysSinceLastWarning) * 1.5);
            warningScore += recencyPoints;
        }
        if (metrics.warningFrequency > 0.5) {
            warningScore += 15;
        }
        warningScore = Math.min(100, warningScore);
        score += (warningScore * config.getWarningHistoryWeight() / 100.0);
        if (config.isPredictDebugMode()) {
            debugLog.append(String.format("&7Warning Score: %.2f (Weight: %d%%)\n", warningScore, config.getWarningHistoryWeight()));
        }

        // --- Block Ratio (Griefing) ---
        double blockScore = 0;
        if (metrics.hasBlockSample && metrics.blockRatio >= config.getBlockRatioThreshold()) {
            // Only ratios at or above the threshold score, at 200 points per unit over it. A
            // threshold of 0.80 with a ratio of 0.90 gives 20, and the most a ratio of 1.0 can
            // give is 40.
            blockScore = Math.min(100, (metrics.blockRatio - config.getBlockRatioThreshold()) * 200);
        }
        score += (blockScore * config.getGriefingPatternsWeight() / 100.0);
        if (config.isPredictDebugMode()) {
            debugLog.append(String.format("&7Block Score: %.2f (Weight: %d%%)\n", blockScore, config.getGriefingPatternsWeight()));
        }

        // --- Session Patterns ---
        double sessionScore = 0;
        if (metrics.averageSessionLength < config.getSessionLengthMin()) {
            // Each minute short of the minimum is worth 3 points, capped at 60. Offline players
            // keep the RiskMetrics default and are not scored here.
            sessionScore += Math.min((config.getSessionLengthMin() - metrics.averageSessionLength) * 3, 60);
        }
        if (metrics.afkRatio > config.getAfkRatioThreshold()) {
            // Adds 150 points per unit of AFK ratio over the threshold, so 0.9 against 0.6 gives
            // 45.
            sessionScore += (metrics.afkRatio - config.getAfkRatioThreshold()) * 150;
        }
        // Sessions under 5 minutes add 20 on top of the shortfall points. A zero average does not
        // add them.
        if (metrics.averageSessionLength > 0 && metrics.averageSessionLength < 5) {
            sessionScore += 20;
        }
        sessionScore = Math.min(100, sessionScore);
        score += (sessionScore * config.getSessionPatternsWeight() / 100.0);
        if (config.isPredictDebugMode()) {
            debugLog.append(String.format("&7Session Score: %.2f (Weight: %d%%)\n", sessionScore, config.getSessionPatternsWeight()));
        }

        // --- Flight / Speed ---
        double flightScore = 0;
        // Suspected flight sets 100 outright. Otherwise any rate over the threshold makes the
        // multiple exceed 1, so the score exceeds 120 and caps at 100.
        if (metrics.suspectedFlight) flightScore = 100;
        else if (metrics.blocksPerMinute > config.getBlocksPerMinuteThreshold()) {
            flightScore = Math.min(100, (metrics.blocksPerMinute / config.getBlocksPerMinuteThreshold()) * 120);
        }
        // Above 200 per minute, 30 points are added; for example, a threshold of 300 with 250
        // blocks per minute gives 30.
        if (metrics.blocksPerMinute > 200) flightScore += 30;
        flightScore = Math.min(100, flightScore);
        score += (flightScore * config.getFlightCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Flight/Speed Score: %.2f (Weight: %d%%) - blocksPerMin=%.2f suspectedFlight=%b\n", flightScore, config.getFlightCheckWeight(), metrics.blocksPerMinute, metrics.suspectedFlight));

        // --- X-Ray (advanced) ---
        double xrayScore = 0;
        boolean highOreRate = metrics.xrayOrePerHour >= config.getPredictXrayOrePerHourThreshold();
        boolean highOreRatio = metrics.xrayOreRatio >= config.getPredictXrayOreRatioThreshold();
        boolean focusedStraight = metrics.xrayStraightness >= config.getPredictXrayStraightnessThreshold()
            && metrics.xrayYStdDev <= config.getPredictXrayYStdDevThreshold();
        // For example, an average ore Y of -54 with focus -58 and tolerance 5 is inside the band.
        boolean narrowYBand = metrics.xrayYStdDev <= config.getPredictXrayYStdDevThreshold()
            && Math.abs(metrics.xrayAverageOreY - config.getPredictXrayFocusYLevel()) <= config.getPredictXrayFocusTolerance();

        // Signals count only in pairs: high rate with high ratio, high rate with straight mining
        // in a narrow Y spread, or high ratio with ores clustered near the focus Y. A single
        // signal on its own scores nothing.
        if ((highOreRate && highOreRatio)
            || (highOreRate && focusedStraight)
            || (highOreRatio && narrowYBand)) {
            // The score is the largest of rate multiple × 60, ratio multiple × 40 and straightness
            // multiple × 30. An ore rate at twice its threshold gives 120, which caps at 100.
            xrayScore = Math.min(100, Math.max(
                Math.max(metrics.xrayOrePerHour / config.getPredictXrayOrePerHourThreshold() * 60,
                    metrics.xrayOreRatio / config.getPredictXrayOreRatioThreshold() * 40),
                metrics.xrayStraightness / config.getPredictXrayStraightnessThreshold() * 30));
        }
        xrayScore = Math.min(100, xrayScore);
        score += (xrayScore * config.getXrayCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7X-Ray Score: %.2f (Weight: %d%%) - ore/hr=%.1f ratio=%.3f straightness=%.2f yσ=%.2f\n",
            xrayScore, config.getXrayCheckWeight(), metrics.xrayOrePerHour, metrics.xrayOreRatio, metrics.xrayStraightness, metrics.xrayYStdDev));

        // --- Nuker ---
        double nukerScore = 0;
        boolean highSpeed = metrics.nukerBlocksPerSecond >= config.getPredictNukerBlocksPerSecondThreshold();
        boolean wideSpread = metrics.nukerMaterialSpread >= config.getPredictNukerMaterialSpreadThreshold();
        // Both speed and material variety must reach their thresholds. The score is then the
        // larger of speed multiple × 70 and spread multiple × 50, so a player exactly at both
        // thresholds gets 70.
        if (highSpeed && wideSpread) {
            nukerScore = Math.min(100, Math.max(
                metrics.nukerBlocksPerSecond / config.getPredictNukerBlocksPerSecondThreshold() * 70,
                metrics.nukerMaterialSpread / config.getPredictNukerMaterialSpreadThreshold() * 50));
        }
        nukerScore = Math.min(100, nukerScore);
        score += (nukerScore * config.getNukerCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Nuker Score: %.2f (Weight: %d%%) - blocks/s=%.2f materials=%d\n",
            nukerScore, config.getNukerCheckWeight(), metrics.nukerBlocksPerSecond, metrics.nukerMaterialSpread));

        // --- Tool Speed ---
        double toolSpeedScore = 0;
        // As with flight, any rate over the threshold exceeds 120 and caps at 100. The extra 20
        // above 50 per minute matters only when the threshold is above 50.
        if (metrics.topToolBreaksPerMinute > config.getToolBreaksPerMinuteThreshold()) {
            toolSpeedScore = Math.min(100, (metrics.topToolBreaksPerMinute / config.getToolBreaksPerMinuteThreshold()) * 120);
        }
        if (metrics.topToolBreaksPerMinute > 50) toolSpeedScore += 20;
        toolSpeedScore = Math.min(100, toolSpeedScore);
        score += (toolSpeedScore * config.getToolSpeedCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Tool Speed Score: %.2f (Weight: %d%%) - topTool=%s bpm=%.1f\n",
            toolSpeedScore, config.getToolSpeedCheckWeight(), metrics.topTool, metrics.topToolBreaksPerMinute));

        // --- Jesus ---
        double jesusScore = 0;
        // A suspected walk on water contributes its full configured weight.
        if (metrics.suspectedJesus) jesusScore = 100;
        if (metrics.suspectedJesus && metrics.blocksPerMinute > 50) jesusScore += 30;
        jesusScore = Math.min(100, jesusScore);
        score += (jesusScore * config.getJesusCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Jesus Score: %.2f (Weight: %d%%) - suspected=%b\n",
            jesusScore, config.getJesusCheckWeight(), metrics.suspectedJesus));

        // --- Reach (from GhostWatch) ---
        double reachScore = 0;
        // Reach beyond the configured maximum scores 100. Below it, the score is the fraction of
        // the maximum times 120, so 4.0 against 5.0 gives 96.
        if (metrics.maxReachDistance > config.getReachMaxDistance()) reachScore = 100;
        else if (metrics.maxReachDistance > 0) reachScore = Math.min(100, (metrics.maxReachDistance / config.getReachMaxDistance()) * 120);
        // Enough suspicious hits raise the score to at least 15 per hit, capped at 100, so 5 hits
        // give at least 75.
        if (metrics.reachSuspiciousHits >= config.getReachSuspiciousCount()) reachScore = Math.max(reachScore, Math.min(100, metrics.reachSuspiciousHits * 15));
        score += (reachScore * config.getReachCheckWeight() / 100.0);
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Reach Score: %.2f (Weight: %d%%) - max=%.2f hits=%d\n",
            reachScore, config.getReachCheckWeight(), metrics.maxReachDistance, metrics.reachSuspiciousHits));

        // --- Composite & GhostWatch ---
        int suspiciousFactors = 0;
        // A category counts as suspicious above 10 points before weighting. Three or more such
        // categories give 5 each, so three give 15 and all nine give 45.
        if (warningScore > 10) suspiciousFactors++;
        if (blockScore > 10) suspiciousFactors++;
        if (sessionScore > 10) suspiciousFactors++;
        if (flightScore > 10) suspiciousFactors++;
        if (xrayScore > 10) suspiciousFactors++;
        if (nukerScore > 10) suspiciousFactors++;
        if (toolSpeedScore > 10) suspiciousFactors++;
        if (jesusScore > 10) suspiciousFactors++;
        if (reachScore > 10) suspiciousFactors++;
        double compositeScore = 0;
        if (suspiciousFactors >= 3) compositeScore = suspiciousFactors * 5;
        // GhostWatch intervention boost
        if (metrics.ghostWatchFreezes > 0 || metrics.ghostWatchTeleports > 0) {
            // Each freeze adds 3 and each teleport 2, up to 25; for example, 4 freezes and 5
            // teleports give 22.
            double interventionScore = Math.min(25, metrics.ghostWatchFreezes * 3 + metrics.ghostWatchTeleports * 2);
            compositeScore += interventionScore;
            if (config.isPredictDebugMode()) debugLog.append(String.format("&7GhostWatch Score: %.2f (freezes=%d teleports=%d)\n", interventionScore, metrics.ghostWatchFreezes, metrics.ghostWatchTeleports));
        }
        compositeScore = Math.min(100, compositeScore);
        // The composite is added without weighting, so it can lift the total by up to 70 on its
        // own before the final clamp.
        score += compositeScore;
        if (config.isPredictDebugMode()) debugLog.append(String.format("&7Composite Score: %.2f (Suspicious Factors: %d)\n", compositeScore, suspiciousFactors));

        // Final clamp
        score = Math.max(0, Math.min(100, score));
        return (int) Math.round(score); // normalized 0-100
    }

    /**
     * Counts ores against natural blocks in a cube centred on the player's block. Ores also count
     * as natural, so 10 ores among 990 stone-like blocks give 0.01. Air is skipped, and other
     * blocks such as dirt or water are not counted at all. Any material with DEEPSLATE in its name
     * counts as natural.
     */
    private double estimateXrayOreRatio(Player player) {
        org.bukkit.Location loc = player.getLocation();
        int radius = 6; // Scan 13^3 ≈ 2197 blocks; keep small for performance
        int oreCount = 0; int naturalCount = 0;
        java.util.Set<org.bukkit.Material> ores = java.util.EnumSet.of(
            org.bukkit.Material.COAL_ORE, org.bukkit.Material.IRON_ORE, org.bukkit.Material.GOLD_ORE,
            org.bukkit.Material.DIAMOND_ORE, org.bukkit.Material.REDSTONE_ORE, org.bukkit.Material.LAPIS_ORE,
            org.bukkit.Material.EMERALD_ORE, org.bukkit.Material.NETHER_QUARTZ_ORE, org.bukkit.Material.NETHER_GOLD_ORE,
            org.bukkit.Material.DEEPSLATE_COAL_ORE, org.bukkit.Material.DEEPSLATE_IRON_ORE, org.bukkit.Material.DEEPSLATE_GOLD_ORE,
            org.bukkit.Material.DEEPSLATE_REDSTONE_ORE, org.bukkit.Material.DEEPSLATE_LAPIS_ORE, org.bukkit.Material.DEEPSLATE_DIAMOND_ORE,
            org.bukkit.Material.DEEPSLATE_EMERALD_ORE
        );
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    org.bukkit.block.Block b = loc.getWorld().getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    org.bukkit.Material t = b.getType();
                    if (t == org.bukkit.Material.AIR) continue;
                    if (ores.contains(t)) { oreCount++; naturalCount++; }
                    else if (t == org.bukkit.Material.STONE || t.name().contains("DEEPSLATE") || t == org.bukkit.Material.NETHERRACK || t == org.bukkit.Material.END_STONE) {
                        naturalCount++;
                    }
                }
            }
        }
        // With no natural blocks in the cube, for example in open air, the ratio is 0 rather than
        // a division by zero.
        double ratio = naturalCount > 0 ? (double) oreCount / naturalCount : 0.0;
        if (config.isPredictDebugMode() && debugLog != null) {
            debugLog.append(String.format("&7Estimated nearby ores: %d naturalBlocks: %d oreRatio: %.4f\n", oreCount, naturalCount, ratio));
        }
        return ratio;
    }

    /**
     * Walks the same cube and ore set as estimateXrayOreRatio but returns only the ore count. Both
     * run on each live-player call, so every block is read twice.
     */
    private int countNearbyOres(Player player) {
        org.bukkit.Location loc = player.getLocation();
        int radius = 6; // same scan volume as ratio
        int oreCount = 0;
        java.util.Set<org.bukkit.Material> ores = java.util.EnumSet.of(
            org.bukkit.Material.COAL_ORE, org.bukkit.Material.IRON_ORE, org.bukkit.Material.GOLD_ORE,
            org.bukkit.Material.DIAMOND_ORE, org.bukkit.Material.REDSTONE_ORE, org.bukkit.Material.LAPIS_ORE,
            org.bukkit.Material.EMERALD_ORE, org.bukkit.Material.NETHER_QUARTZ_ORE, org.bukkit.Material.NETHER_GOLD_ORE,
            org.bukkit.Material.DEEPSLATE_COAL_ORE, org.bukkit.Material.DEEPSLATE_IRON_ORE, org.bukkit.Material.DEEPSLATE_GOLD_ORE,
            org.bukkit.Material.DEEPSLATE_REDSTONE_ORE, org.bukkit.Material.DEEPSLATE_LAPIS_ORE, org.bukkit.Material.DEEPSLATE_DIAMOND_ORE,
            org.bukkit.Material.DEEPSLATE_EMERALD_ORE
        );
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    org.bukkit.block.Block b = loc.getWorld().getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (ores.contains(b.getType())) oreCount++;
                }
            }
        }
        return oreCount;
    }

    /**
     * Value holder filled by calculateRiskMetrics and read by execute and calculateRiskScore. Its
     * defaults for warnings, block ratio and sessions keep those factors from scoring when no data
     * were read.
     */
    private static class RiskMetrics {
        int activeWarnings = 0;
        /**
         * Means no recorded warning, which keeps the recency bonus for warnings under 7 days off.
         */
        long daysSinceLastWarning = Integer.MAX_VALUE;
        double warningFrequency = 0;
        /**
         * Read only when hasBlockSample is true, and calculateRiskMetrics sets that flag together
         * with a computed ratio.
         */
        double blockRatio = 1.0;
        boolean hasBlockSample = false;
        /**
         * Starts at Double.MAX_VALUE so an offline player, whose sessions are not read, gets no
         * session points and no session line.
         */
        double averageSessionLength = Double.MAX_VALUE;
        double afkRatio = 0;
        // Activity heuristics
        double blocksPerMinute = 0.0;
        boolean suspectedFlight = false;
        double xrayOreRatio = 0.0;
        int xrayNearbyOreCount = 0;
        // Advanced X-Ray stats (sampled)
        double xrayOrePerHour = 0.0;
        double xrayStraightness = 0.0;
        double xrayYStdDev = 0.0;
        double xrayAverageOreY = 0.0;
        // Nuker
        double nukerBlocksPerSecond = 0.0;
        int nukerMaterialSpread = 0;
        /**
         * Holds the overall break rate from BreakMonitor, not the rate of the material named in
         * topTool.
         */
        double topToolBreaksPerMinute = 0.0;
        /**
         * Stays empty until a material with a positive rate is found, and is set to '(none)' when
         * no break monitor exists.
         */
        String topTool = "";
        boolean suspectedJesus = false;
        int ghostWatchFreezes = 0;
        int ghostWatchTeleports = 0;
        double maxReachDistance = 0.0;
        int reachSuspiciousHits = 0;
    }
}
