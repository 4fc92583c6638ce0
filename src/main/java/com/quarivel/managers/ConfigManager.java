/*
 * Owns the plugin's config.yml. On construction it makes sure the data folder and file exist,
 * loads the file, layers the bundled config.yml underneath as defaults, writes any missing keys
 * back, and then normalizes the command-blacklist section. Every getter reads the current
 * FileConfiguration through getConfig on each call, with an inline fallback, so new values apply
 * right after reloadConfigValues or resetToDefaults without any cached copies. Kick, ban and mute
 * texts accept a legacy top-level key that is checked before the newer messages.* key. The
 * blacklist helpers share reservedKeys to tell settings keys apart from world names.
 */
package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.utils.TimeUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /**
     * The owning plugin supplies the data folder, the bundled config.yml resource, the logger and
     * the server's world list.
     */
    private final QuariVel plugin;
    /**
     * Fixed path of the user's config.yml inside the data folder; saveConfig writes here.
     */
    private final File configFile;
    /**
     * Replaced wholesale by reloadConfigValues and resetToDefaults, so callers should not hold on
     * to the returned object across a reload.
     */
    private FileConfiguration config;
    // These keys of command-blacklist are settings, not world names. They are skipped during
    // migration and written first when the section is reordered.
    private final Set<String> reservedKeys = new LinkedHashSet<>(Arrays.asList("debug", "staff-bypass", "bypass-permission", "message", "messages", "global"));

    /**
     * Setup must run before the first load, so that a first start loads the copied bundled file
     * instead of parsing a file that does not exist yet.
     */
    public ConfigManager(QuariVel plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        setupConfigFiles();
        reloadConfigValues();
    }

    /**
     * Lazily loads if nothing has been loaded yet; after construction config is already set, so
     * this normally just returns the current object.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfigValues();
        }
        return config;
    }

    /**
     * Failures are only logged, never thrown, so a caller cannot tell whether the write succeeded;
     * the in-memory config is unchanged either way.
     */
    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save config to " + configFile + ": " + e.getMessage());
        }
    }

    /**
     * Rebuilds config from disk. The file is parsed first, then the bundled config.yml is attached
     * as defaults. Blacklist normalization runs last, after defaults exist, because
     * getDefaultWorldCommands reads them.
     */
    public void reloadConfigValues() {
        plugin.getLogger().info("[ConfigManager] Loading configuration from " + configFile.getAbsolutePath());
        config = YamlConfiguration.loadConfiguration(configFile);

        // Any failure while opening or parsing the bundled resource is logged, and the
        // configuration keeps whatever was read from disk, without defaults attached.
        try (InputStreamReader defaults = new InputStreamReader(plugin.getResource("config.yml"), StandardCharsets.UTF_8)) {
            if (defaults != null) {
                YamlConfiguration defaultValues = YamlConfiguration.loadConfiguration(defaults);
                config.setDefaults(defaultValues);
                // With copyDefaults enabled, keys present in the bundle but absent from the user's
                // file become part of the saved file, so each reload can grow the user's file when
                // the bundle gains new keys.
                config.options().copyDefaults(true);
                saveConfig();
                plugin.getLogger().info("[ConfigManager] Applied default values to config.yml");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load default config values: " + e.getMessage());
        }

        // Runs even when defaults failed to load; new worlds then get whatever
        // getDefaultWorldCommands can find, which is an empty list when no defaults are attached.
        ensureCommandBlacklistDefaults();
    }

    /**
     * Copies the bundled config.yml only when no file exists. The false flag to saveResource also
     * refuses to overwrite, so user edits survive restarts.
     */
    private void setupConfigFiles() {

        if (!plugin.getDataFolder().exists()) {
            // The boolean result is only logged, not acted on.
            boolean created = plugin.getDataFolder().mkdirs();
            plugin.getLogger().info("[ConfigManager] Data folder " + plugin.getDataFolder().getAbsolutePath() + " created -> " + created);
        } else {
            plugin.getLogger().info("[ConfigManager] Data folder exists: " + plugin.getDataFolder().getAbsolutePath());
        }

        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
            plugin.getLogger().info("[ConfigManager] Copied default config.yml to " + configFile.getAbsolutePath());
        } else {
            plugin.getLogger().info("[ConfigManager] config.yml already present at " + configFile.getAbsolutePath());
        }
    }

    /**
     * The prefix is prepended by the getters below that build complete player lines; templates
     * such as broadcast formats, default reasons and predict messages are returned without it.
     */
    public String getPrefix() {
        return getConfig().getString("messages.prefix", "&7[&cQuariVel&7] ");
    }
    public String getNoPermissionMessage() {
        return getPrefix() + getConfig().getString("messages.no-permission", "&cYou do not have permission to use this command.");
    }
    /**
     * The {player} placeholder is left in the text for the caller to replace.
     */
    public String getPlayerNotFoundMessage() {
        return getPrefix() + getConfig().getString("messages.player-not-found", "&cPlayer &f{player}&c not found.");
    }
    public String getPlayerOfflineMessage() {
        return getPrefix() + getConfig().getString("messages.player-offline", "&cPlayer is not online.");
    }
    /**
     * The command name becomes part of the key: "ban" reads messages.usage.ban. An unconfigured
     * command falls back to a generic line that names it.
     */
    public String getUsageMessage(String command) {
        return getPrefix() + getConfig().getString("messages.usage." + command, "&cIncorrect usage. See /help " + command);
    }
    public String getSuccessMessage(String action) {
        return getPrefix() + getConfig().getString("messages.success." + action, "&aAction performed successfully.");
    }
    /**
     * Keyed by action like getSuccessMessage, but returned without the prefix because it is
     * inserted into other text.
     */
    public String getDefaultReason(String action) {
        return getConfig().getString("messages.default-reason." + action, "No reason specified.");
    }

    /**
     * Predict settings: each getter reads one key under predict with its own literal fallback, so
     * a key missing from both the file and the bundled defaults still yields a usable value.
     */
    public boolean isPredictEnabled() {
        return getConfig().getBoolean("predict.enabled", true);
    }

    public boolean isPredictDebugMode() {
        return getConfig().getBoolean("predict.debug-mode", false);
    }

    public int getDefaultPredictThreshold() {
        return getConfig().getInt("predict.default-threshold", 70);
    }

    /**
     * Unlike the moderation broadcasts, this switch is not gated by features.broadcast-enabled.
     */
    public boolean shouldBroadcastHighRisk() {
        return getConfig().getBoolean("predict.broadcast-high-risk", false);
    }

    public String getPredictBroadcastFormat() {
        return getConfig().getString("predict.broadcast-format", "&8[&4⚠&8] &c{player} &7has been flagged as &c{risk_level} &7(Score: {score})");
    }

    /**
     * The four category weight fallbacks sum to 100 (40 + 25 + 20 + 15), matching the score out of
     * 100 shown in getPredictRiskLevel's template.
     */
    public int getWarningHistoryWeight() {
        return getConfig().getInt("predict.weights.warning-history", 40);
    }

    public int getGriefingPatternsWeight() {
        return getConfig().getInt("predict.weights.griefing-patterns", 25);
    }

    public int getSessionPatternsWeight() {
        return getConfig().getInt("predict.weights.session-patterns", 20);
    }

    public int getChatBehaviorWeight() {
        return getConfig().getInt("predict.weights.chat-behavior", 15);
    }

    /**
     * The fallbacks put the high-risk cut-off at 70, the same as getDefaultPredictThreshold, and
     * the moderate cut-off at 40.
     */
    public int getHighRiskThreshold() {
        return getConfig().getInt("predict.thresholds.high-risk", 70);
    }

    public int getModerateRiskThreshold() {
        return getConfig().getInt("predict.thresholds.moderate-risk", 40);
    }

    public int getWarningFrequencyThreshold() {
        return getConfig().getInt("predict.thresholds.warning-frequency", 3);
    }

    /**
     * Ratio thresholds here and in block-ratio are doubles in the 0 to 1 style of their fallbacks
     * (0.4, 0.7), not percentages.
     */
    public double getAfkRatioThreshold() {
        return getConfig().getDouble("predict.thresholds.afk-ratio", 0.4);
    }

    public int getShortSessionThreshold() {
        return getConfig().getInt("predict.thresholds.short-session", 10);
    }

    public double getBlockRatioThreshold() {
        return getConfig().getDouble("predict.thresholds.block-ratio", 0.7);
    }

    /**
     * flight-enabled and jesus-enabled are the two on/off check switches in this group; the other
     * checks have only thresholds and weights.
     */
    public boolean isFlightCheckEnabled() {
        return getConfig().getBoolean("predict.checks.flight-enabled", true);
    }

    public String getFlightBypassPermission() {
        return getConfig().getString("predict.checks.flight-bypass-permission", "quarivel.bypass.flight");
    }

    public double getBlocksPerMinuteThreshold() {
        return getConfig().getDouble("predict.checks.blocks-per-minute-threshold", 50.0);
    }

    public double getXrayOreRatioThreshold() {
        return getConfig().getDouble("predict.checks.xray-ore-ratio-threshold", 0.02);
    }

    public int getXrayMinimumOreCount() {
        return getConfig().getInt("predict.checks.xray-minimum-ore-count", 3);
    }

    public double getFlightDetectionThreshold() {
        return getConfig().getDouble("predict.checks.flight-detection-threshold", 100.0);
    }

    public int getFlightCheckWeight() {
        return getConfig().getInt("predict.scoring.flight-weight", 20);
    }

    public int getSpeedCheckWeight() {
        return getConfig().getInt("predict.scoring.speed-weight", 15);
    }

    public int getXrayCheckWeight() {
        return getConfig().getInt("predict.scoring.xray-weight", 25);
    }

    /**
     * There are two separate xray and nuker groups, ghostwatch.* and predict.checks.*, with
     * different fallbacks: ghostwatch's ore-ratio threshold is 0.30 against 0.15 for predict, and
     * it needs 80 sample breaks against 60. Changing one group never affects the other. Sample
     * windows are milliseconds; 240_000 is four minutes.
     */
    public long getGhostWatchXraySampleWindowMs() {
        return getConfig().getLong("ghostwatch.xray.sample-window-ms", 240_000L);
    }

    public int getGhostWatchXrayMinimumBreaks() {
        return getConfig().getInt("ghostwatch.xray.minimum-sample-breaks", 80);
    }

    public double getGhostWatchXrayOreRatioThreshold() {
        return getConfig().getDouble("ghostwatch.xray.ore-ratio-threshold", 0.30d);
    }

    public double getGhostWatchXrayOrePerHourThreshold() {
        return getConfig().getDouble("ghostwatch.xray.ore-per-hour-threshold", 220.0d);
    }

    public double getGhostWatchXrayStraightnessThreshold() {
        return getConfig().getDouble("ghostwatch.xray.straightness-threshold", 0.92d);
    }

    public int getGhostWatchXrayMaxDirectionChanges() {
        return getConfig().getInt("ghostwatch.xray.max-direction-changes", 2);
    }

    public double getGhostWatchXrayYStdDevThreshold() {
        return getConfig().getDouble("ghostwatch.xray.y-stddev-threshold", 2.5d);
    }

    public double getGhostWatchXrayFocusYLevel() {
        return getConfig().getDouble("ghostwatch.xray.focus-y-level", 12.0d);
    }

    public double getGhostWatchXrayFocusTolerance() {
        return getConfig().getDouble("ghostwatch.xray.focus-y-tolerance", 4.0d);
    }

    /**
     * 90_000 ms is a 90 second window.
     */
    public long getGhostWatchNukerSampleWindowMs() {
        return getConfig().getLong("ghostwatch.nuker.sample-window-ms", 90_000L);
    }

    public int getGhostWatchNukerMinimumBreaks() {
        return getConfig().getInt("ghostwatch.nuker.minimum-breaks", 60);
    }

    public double getGhostWatchNukerBlocksPerSecondThreshold() {
        return getConfig().getDouble("ghostwatch.nuker.blocks-per-second-threshold", 12.0d);
    }

    public int getGhostWatchNukerMaterialSpreadThreshold() {
        return getConfig().getInt("ghostwatch.nuker.material-spread-threshold", 16);
    }

    /**
     * 180_000 ms is three minutes. This predict xray group also allows 4 direction changes and a y
     * standard deviation of 3.5, looser than ghostwatch's 2 and 2.5.
     */
    public long getPredictXraySampleWindowMs() {
        return getConfig().getLong("predict.checks.xray.sample-window-ms", 180_000L);
    }

    public int getPredictXrayMinimumBreaks() {
        return getConfig().getInt("predict.checks.xray.minimum-sample-breaks", 60);
    }

    public double getPredictXrayOrePerHourThreshold() {
        return getConfig().getDouble("predict.checks.xray.ore-per-hour-threshold", 160.0d);
    }

    public double getPredictXrayStraightnessThreshold() {
        return getConfig().getDouble("predict.checks.xray.straightness-threshold", 0.80d);
    }

    public double getPredictXrayOreRatioThreshold() {
        return getConfig().getDouble("predict.checks.xray.ore-ratio-threshold", 0.15d);
    }

    public double getPredictXrayFocusYLevel() {
        return getConfig().getDouble("predict.checks.xray.focus-y-level", 12.0d);
    }

    public int getPredictXrayMaxDirectionChanges() {
        return getConfig().getInt("predict.checks.xray.max-direction-changes", 4);
    }

    public double getPredictXrayYStdDevThreshold() {
        return getConfig().getDouble("predict.checks.xray.y-stddev-threshold", 3.5d);
    }

    public double getPredictXrayFocusTolerance() {
        return getConfig().getDouble("predict.checks.xray.focus-y-tolerance", 8.0d);
    }

    /**
     * 60_000 ms is one minute. The blocks-per-second fallback is 6.5 here against 12.0 in the
     * ghostwatch nuker group.
     */
    public long getPredictNukerSampleWindowMs() {
        return getConfig().getLong("predict.checks.nuker.sample-window-ms", 60_000L);
    }

    public int getPredictNukerMinimumBreaks() {
        return getConfig().getInt("predict.checks.nuker.minimum-breaks", 40);
    }

    public double getPredictNukerBlocksPerSecondThreshold() {
        return getConfig().getDouble("predict.checks.nuker.blocks-per-second-threshold", 6.5d);
    }

    public int getPredictNukerMaterialSpreadThreshold() {
        return getConfig().getInt("predict.checks.nuker.material-spread-threshold", 10);
    }

    public int getNukerCheckWeight() {
        return getConfig().getInt("predict.scoring.nuker-weight", 20);
    }

    public double getToolBreaksPerMinuteThreshold() {
        return getConfig().getDouble("predict.checks.tool-breaks-per-minute-threshold", 30.0);
    }

    public int getToolSpeedCheckWeight() {
        return getConfig().getInt("predict.scoring.tool-speed-weight", 15);
    }

    public boolean isJesusCheckEnabled() {
        return getConfig().getBoolean("predict.checks.jesus-enabled", true);
    }

    public int getJesusCheckWeight() {
        return getConfig().getInt("predict.scoring.jesus-weight", 15);
    }

    /**
     * Of the two reach distances, max-distance (3.3) is the larger and suspicious-distance (3.0)
     * the lower; suspicious-count (3) is read alongside them.
     */
    public double getReachMaxDistance() {
        return getConfig().getDouble("predict.checks.reach.max-distance", 3.3);
    }

    public double getReachSuspiciousDistance() {
        return getConfig().getDouble("predict.checks.reach.suspicious-distance", 3.0);
    }

    public int getReachSuspiciousCount() {
        return getConfig().getInt("predict.checks.reach.suspicious-count", 3);
    }

    public int getReachCheckWeight() {
        return getConfig().getInt("predict.scoring.reach-weight", 15);
    }

    /**
     * Flight and boatfly thresholds live under ghostwatch, while their weights live under
     * predict.scoring. Durations are milliseconds, so 5_000 is five seconds.
     */
    public long getFlightDurationThresholdMs() {
        return getConfig().getLong("ghostwatch.flight-check.duration-threshold-ms", 5_000L);
    }

    public double getFlightHorizontalThreshold() {
        return getConfig().getDouble("ghostwatch.flight-check.horizontal-threshold", 15.0d);
    }

    public double getFlightVerticalThreshold() {
        return getConfig().getDouble("ghostwatch.flight-check.vertical-threshold", 4.0d);
    }

    public long getBoatDurationThresholdMs() {
        return getConfig().getLong("ghostwatch.boatfly.duration-threshold-ms", 4_000L);
    }

    public double getBoatAltitudeThreshold() {
        return getConfig().getDouble("ghostwatch.boatfly.altitude-threshold", 1.5d);
    }

    public double getBoatHorizontalSpeedThreshold() {
        return getConfig().getDouble("ghostwatch.boatfly.horizontal-speed-threshold", 10.0d);
    }

    public int getVehicleCheckWeight() {
        return getConfig().getInt("predict.scoring.vehicle-weight", 12);
    }

    public int getWarningMultiplier() {
        return getConfig().getInt("predict.scoring.warning-multiplier", 15);
    }

    public int getWarningRecencyImpact() {
        return getConfig().getInt("predict.scoring.warning-recency-impact", 2);
    }

    public double getBlockRatioMin() {
        return getConfig().getDouble("predict.scoring.block-ratio-min", 0.5);
    }

    public int getSessionLengthMin() {
        return getConfig().getInt("predict.scoring.session-length-min", 15);
    }

    public int getChatViolationWeight() {
        return getConfig().getInt("predict.scoring.chat-violation-weight", 5);
    }

    /**
     * Report templates carry brace placeholders such as {player}, {score} and {color}. No
     * substitution happens here; callers must replace them.
     */
    public String getPredictReportHeader() {
        return getConfig().getString("predict.messages.report-header", "&6----- Risk Assessment Report -----");
    }

    public String getPredictPlayerInfo() {
        return getConfig().getString("predict.messages.player-info", "&7Player: &f{player}");
    }

    public String getPredictRiskLevel() {
        return getConfig().getString("predict.messages.risk-level", "&7Risk Level: {color}{level} &7({score}/100)");
    }

    public String getPredictFactorsHeader() {
        return getConfig().getString("predict.messages.factors-header", "&7Primary Factors:");
    }

    public String getPredictFactorWarning() {
        return getConfig().getString("predict.messages.factor-warning", "&7- Recent warnings: &c{count} &7(Last: {days} days ago)");
    }

    public String getPredictFactorBlocks() {
        return getConfig().getString("predict.messages.factor-blocks", "&7- Block ratio (placed/broken): {color}{ratio}");
    }

    public String getPredictFactorSession() {
        return getConfig().getString("predict.messages.factor-session", "&7- Session length: {color}{length} minutes");
    }

    public String getPredictFactorAfk() {
        return getConfig().getString("predict.messages.factor-afk", "&7- AFK time: {color}{percent}%");
    }

    public String getPredictFactorChat() {
        return getConfig().getString("predict.messages.factor-chat", "&7- Chat violations: {color}{count} in last 24h");
    }

    /**
     * The legacy key kick.message wins when present; otherwise messages.kick.message is used, with
     * a literal fallback.
     */
    public String getKickMessage() {
        if (getConfig().contains("kick.message")) return getConfig().getString("kick.message");
        return getConfig().getString("messages.kick.message", "&cYou have been kicked for: &f{reason}");
    }
    /**
     * The global broadcast switch is checked first, so when features.broadcast-enabled is false no
     * per-action key matters.
     */
    public boolean isKickBroadcastEnabled() {
        if (!isBroadcastEnabled()) return false;
        if (getConfig().contains("kick.broadcast-kicks")) return getConfig().getBoolean("kick.broadcast-kicks", false);
        return getConfig().getBoolean("messages.kick.broadcast-enabled", true);
    }
    public String getKickBroadcastFormat() {
        if (getConfig().contains("kick.broadcast-format")) return getConfig().getString("kick.broadcast-format");
        return getConfig().getString("messages.kick.broadcast-format", "&c{player} was kicked by {staff} for: &f{reason}");
    }

    /**
     * Same legacy-first order as kicks: ban.message before messages.ban.message-permanent.
     */
    public String getBanMessage() {
        if (getConfig().contains("ban.message")) return getConfig().getString("ban.message");
        return getConfig().getString("messages.ban.message-permanent", "&cYou have been banned permanently for: &f{reason}");
    }
    /**
     * Three-step lookup: ban.message-temp, then the legacy permanent ban.message, then
     * messages.ban.message-temp. A file with only ban.message therefore shows the same text for
     * temporary and permanent bans.
     */
    public String getTempBanMessage() {
        if (getConfig().contains("ban.message-temp")) return getConfig().getString("ban.message-temp");
        if (getConfig().contains("ban.message")) return getConfig().getString("ban.message");
        return getConfig().getString("messages.ban.message-temp", "&cYou have been banned for: &f{reason}\n&cDuration: &f{duration}\n&cExpires: &f{expires}");
    }
    public boolean isBanBroadcastEnabled() {
        if (!isBroadcastEnabled()) return false;
        if (getConfig().contains("ban.broadcast-bans")) return getConfig().getBoolean("ban.broadcast-bans", true);
        return getConfig().getBoolean("messages.ban.broadcast-enabled", true);
    }
    public String getBanBroadcastFormat() {
        if (getConfig().contains("ban.broadcast-format")) return getConfig().getString("ban.broadcast-format");
        return getConfig().getString("messages.ban.broadcast-format", "&c{player} was banned by {staff} for: &f{reason} ({duration})");
    }
    /**
     * Unban has no legacy key, so only messages.unban.broadcast-enabled and the global switch
     * decide.
     */
    public boolean isUnbanBroadcastEnabled() {
        return isBroadcastEnabled() && getConfig().getBoolean("messages.unban.broadcast-enabled", true);
    }
    public String getUnbanBroadcastFormat() {
        return getConfig().getString("messages.unban.broadcast-format", "&a{player} was unbanned by {staff}.");
    }

    public String getMuteMessage() {
        if (getConfig().contains("mute.message")) return getConfig().getString("mute.message");
        return getConfig().getString("messages.mute.message-permanent", "&cYou are permanently muted for: &f{reason}");
    }
    /**
     * Same three-step order as getTempBanMessage, using the mute.* and messages.mute.* keys.
     */
    public String getTempMuteMessage() {
        if (getConfig().contains("mute.message-temp")) return getConfig().getString("mute.message-temp");
        if (getConfig().contains("mute.message")) return getConfig().getString("mute.message");
        return getConfig().getString("messages.mute.message-temp", "&cYou are temporarily muted for: &f{reason}\n&cDuration: &f{duration}\n&cExpires: &f{expires}");
    }
    public boolean isMuteBroadcastEnabled() {
        if (!isBroadcastEnabled()) return false;
        if (getConfig().contains("mute.broadcast-mutes")) return getConfig().getBoolean("mute.broadcast-mutes", false);
        return getConfig().getBoolean("messages.mute.broadcast-enabled", true);
    }
    public String getMuteBroadcastFormat() {
        if (getConfig().contains("mute.broadcast-format")) return getConfig().getString("mute.broadcast-format");
        return getConfig().getString("messages.mute.broadcast-format", "&c{player} was muted by {staff} for: &f{reason} ({duration})");
    }
    /**
     * Shown to a muted player who tries to chat; legacy mute.attempt-message takes precedence.
     */
    public String getMuteAttemptMessage() {
        if (getConfig().contains("mute.attempt-message")) return getConfig().getString("mute.attempt-message");
        return getConfig().getString("messages.mute.attempt-message", "&cYou cannot speak while muted. Reason: &f{reason} &cExpires: &f{expires}");
    }

    /**
     * Delegates to TimeUtils and turns any exception into -1, so callers test for a negative
     * result instead of catching.
     */
    public long parseDuration(String input) {
        try {
            return TimeUtils.parseDuration(input);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getInvalidDurationMessage() {
        return getPrefix() + getConfig().getString("messages.invalid-duration", "&cInvalid duration. Examples: 1d, 2h30m, 15m");
    }

    public String getKickIPBroadcastFormat() {
        return getConfig().getString("messages.kickip.broadcast-format", "&cPlayers with IP {ip} were kicked by {staff} for: &f{reason} ({count})");
    }
    public String getBanIPBroadcastFormat() {
        return getConfig().getString("messages.banip.broadcast-format", "&cIP {ip} was banned by {staff} for: &f{reason} ({duration})");
    }
    public boolean isIPBanningEnabled() {
        return getConfig().getBoolean("features.ip-banning-enabled", true);
    }
    public boolean isBroadcastEnabled() {
        return getConfig().getBoolean("features.broadcast-enabled", true);
    }

    /**
     * Replaces the in-memory configuration with a fresh parse of the bundled config.yml and writes
     * it over the user's file, discarding every user value. Unlike reloadConfigValues, it neither
     * attaches defaults nor runs blacklist normalization, so those apply only after the next
     * reload.
     */
    public void resetToDefaults() {
        try (InputStreamReader defaults = new InputStreamReader(plugin.getResource("config.yml"), StandardCharsets.UTF_8)) {
            if (defaults != null) {
                YamlConfiguration defaultValues = YamlConfiguration.loadConfiguration(defaults);
                this.config = defaultValues;
                saveConfig();
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to reset config to defaults: " + e.getMessage());
        }
    }

    public String getUnmuteMessage() {
        return getPrefix() + getConfig().getString("messages.unmute.message", "&aYou have been unmuted.");
    }

    /**
     * Builds the full IP-ban screen text. Placeholders are substituted in a fixed order, and null
     * reason or ip become fixed text. For example, reason null with duration -1 gives "Reason: No
     * reason specified" and "Duration: Permanent"; any other duration is formatted by TimeUtils.
     */
    public String getIPBanMessage(String reason, String ip, long duration) {
        String template = getConfig().getString("ip-ban.message", "&cIP Banned!\n\nReason: {reason}\nYour IP: {ip}\nDuration: {duration}\n\nAppeal at: {appeal}");
        String durationStr = (duration == -1) ? "Permanent" : TimeUtils.formatDuration(duration);
        String appeal = getConfig().getString("ip-ban.appeal-url", "https://yourserver.com/appeal");

        template = template.replace("{reason}", (reason == null) ? "No reason specified" : reason);
        template = template.replace("{ip}", (ip == null) ? "(ip)" : ip);
        template = template.replace("{duration}", (durationStr == null) ? "(duration)" : durationStr);
        template = template.replace("{appeal}", appeal);

        // Unlike the other format getters, the prefix is added here, after substitution.
        return getPrefix() + template;
    }

    public String getWarnMessage() {
        return getConfig().getString("messages.warn.message", "&eYou have been warned for: &f{reason}");
    }
    public boolean isWarnBroadcastEnabled() {
        return isBroadcastEnabled() && getConfig().getBoolean("messages.warn.broadcast-enabled", true);
    }
    public String getWarnBroadcastFormat() {
        return getConfig().getString("messages.warn.broadcast-format", "&e{player} was warned by {staff} for: &f{reason}");
    }
    /**
     * A numeric limit stored under messages.warn, with fallback 3.
     */
    public int getMaxWarnings() {
        return getConfig().getInt("messages.warn.max-warnings", 3);
    }
    /**
     * Returned as raw text with fallback none; which values are meaningful is not checked here.
     */
    public String getWarningAction() {
        return getConfig().getString("messages.warn.action", "none");
    }
    public boolean isUnwarnBroadcastEnabled() {
        return isBroadcastEnabled() && getConfig().getBoolean("messages.unwarn.broadcast-enabled", true);
    }
    public String getUnwarnBroadcastFormat() {
        return getConfig().getString("messages.unwarn.broadcast-format", "&aA warning for {player} was cleared by {staff}.");
    }

    public boolean canExemptPlayersBypassIPBan() {
        return getConfig().getBoolean("exemptions.bypass-ip-ban", false);
    }

    public boolean isLoggingEnabled() {
        return getConfig().getBoolean("logging.enabled", true);
    }
    public boolean logToConsole() {
        return getConfig().getBoolean("logging.log-to-console", true);
    }
    public boolean logToFile() {
        return getConfig().getBoolean("logging.log-to-file", true);
    }
    public String getLogFormat() {
        return getConfig().getString("logging.log-format", "[{date}] {type}: {player} -> {action} by {staff} for {reason}");
    }
    /**
     * Bukkit's getStringList yields an empty list when the key is missing or not a list.
     */
    public List<String> getLogTypes() {
        return getConfig().getStringList("logging.log-types");
    }

    /**
     * Same key and fallback that ensureCommandBlacklistDefaults writes, so the value matches even
     * before normalization has run.
     */
    public String getCommandBlacklistBypassPermission() {
        return getConfig().getString("command-blacklist.bypass-permission", "quarivel.commandblacklist.bypass");
    }

    public boolean isStaffBypassEnabled() {
        return getConfig().getBoolean("command-blacklist.staff-bypass", true);
    }

    /**
     * Lookup order: a per-command text under messages.specific keyed by the lowercased command,
     * used only when non-empty; then messages.default; then the legacy command-blacklist.message;
     * then a literal. For example, a command of "Home" reads messages.specific.home first.
     */
    public String getCommandBlacklistMessage(String command) {
        String specificMessage = getConfig().getString("command-blacklist.messages.specific." + command.toLowerCase());
        if (specificMessage != null && !specificMessage.isEmpty()) {
            return specificMessage;
        }
        return getConfig().getString("command-blacklist.messages.default", getConfig().getString("command-blacklist.message", "&cThis command is blacklisted in this world."));
    }

    @Deprecated
    public String getCommandBlacklistMessage() {
        return getCommandBlacklistMessage("");
    }

    /**
     * Returns a new list, so callers may modify it without touching the configuration.
     */
    public List<String> getCommandBlacklistGlobalCommands() {
        return new ArrayList<>(getConfig().getStringList("command-blacklist.global"));
    }

    /**
     * Resolves a world's blacklist. Square brackets are removed anywhere in the name and it is
     * lowercased, so "[World_Nether]" and "world_nether" read the same key. A plain list under the
     * world key is returned as a copy. A nested section is tried as a list, then under a commands
     * child, then via the bundled defaults for that world, and finally its child key names are
     * treated as the commands.
     */
    public List<String> getCommandBlacklistCommands(String worldName) {
        // Null or empty names have no key to read.
        if (worldName == null || worldName.isEmpty()) {
            return Collections.emptyList();
        }
        String cleanWorldName = worldName.replaceAll("[\\[\\]]", "").toLowerCase();
        String worldPath = "command-blacklist." + cleanWorldName;

        if (getConfig().isList(worldPath)) {
            return new ArrayList<>(getConfig().getStringList(worldPath));
        }

        ConfigurationSection worldSection = getConfig().getConfigurationSection(worldPath);
        if (worldSection == null) {
            // Retry once with the bracketed form of the world name
            if (cleanWorldName.equals(worldName)) {
                // The bracketed name cleans back to the same key but differs from its cleaned
                // form, so the recursive call ends after this one extra level.
                return getCommandBlacklistCommands("[" + worldName + "]");
            }
            return Collections.emptyList();
        }

        if (worldSection.isList("")) {
            return new ArrayList<>(worldSection.getStringList(""));
        }

        if (worldSection.isList("commands")) {
            return new ArrayList<>(worldSection.getStringList("commands"));
        }

        List<String> commands = getConfig().getStringList(worldPath);
        if (!commands.isEmpty()) {
            return commands;
        }

        // getDefaultWorldCommands can fall back to the nether, end or global default lists when
        // the world has none of its own.
        List<String> defaults = getDefaultWorldCommands(cleanWorldName);
        if (!defaults.isEmpty()) {
            return defaults;
        }

        // Last resort: a section such as {home: ..., tp: ...} yields [home, tp].
        return new ArrayList<>(worldSection.getKeys(false));
    }

    /**
     * Every top-level child except the settings keys is reported as a world.
     */
    public List<String> getCommandBlacklistDefinedWorlds() {
        ConfigurationSection section = getConfig().getConfigurationSection("command-blacklist");
        if (section == null) {
            return Collections.emptyList();
        }
        // Keys are lowercased only for the reserved check; they are returned in their stored case
        // and in section order, which after normalization is alphabetical.
        Set<String> keys = section.getKeys(false);
        List<String> worlds = new ArrayList<>();
        for (String key : keys) {
            if (reservedKeys.contains(key.toLowerCase())) continue;
            worlds.add(key);
        }
        return worlds;
    }

    /**
     * Normalizes the command-blacklist section in place. It adds missing settings with typed
     * defaults, rewrites world keys to bare lowercase names, adds an entry for each loaded world
     * that lacks one, and reorders the section. It saves once at the end, only if anything
     * changed.
     */
    private void ensureCommandBlacklistDefaults() {
        if (config == null) return;

        ConfigurationSection commandBlacklistSection = config.getConfigurationSection("command-blacklist");
        if (commandBlacklistSection == null) {
            commandBlacklistSection = config.createSection("command-blacklist");
        }

        boolean updated = false;

        // Each setting is reset when it is absent or of the wrong type; for example, staff-bypass:
        // "yes" as a string is replaced by true.
        if (!commandBlacklistSection.isBoolean("debug")) {
            commandBlacklistSection.set("debug", Boolean.FALSE);
            updated = true;
        }
        if (!commandBlacklistSection.isBoolean("staff-bypass")) {
            commandBlacklistSection.set("staff-bypass", Boolean.TRUE);
            updated = true;
        }
        if (!commandBlacklistSection.isString("bypass-permission")) {
            commandBlacklistSection.set("bypass-permission", "quarivel.commandblacklist.bypass");
            updated = true;
        }
        if (!commandBlacklistSection.isList("global")) {
            commandBlacklistSection.set("global", new ArrayList<String>());
            updated = true;
        }

        // Normalize world keys: strip surrounding brackets and lowercase
        Set<String> keys = new HashSet<>(commandBlacklistSection.getKeys(false));
        // Iterates a copy of the key set because entries are added and removed inside the loop.
        // The reserved check here is exact-case, unlike getCommandBlacklistDefinedWorlds, so a key
        // such as "Debug" goes through normalization.
        for (String key : keys) {
            if (reservedKeys.contains(key)) continue;

            String cleanKey = key;
            // Only one pair of outer brackets is removed; then case is folded with Locale.ROOT and
            // spaces are trimmed, so "[ World ]" becomes "world".
            if (key.startsWith("[") && key.endsWith("]")) {
                cleanKey = key.substring(1, key.length() - 1);
            }
            cleanKey = cleanKey.toLowerCase(Locale.ROOT).trim();
            // A key that is empty after cleaning, such as "[]", is deleted.
            if (cleanKey.isEmpty()) {
                commandBlacklistSection.set(key, null);
                updated = true;
                continue;
            }

            if (!cleanKey.equals(key)) {
                Object value = commandBlacklistSection.get(key);
                // If the clean key already exists, it is kept and the old entry's value is
                // dropped, so a duplicate never overwrites an existing list.
                if (!commandBlacklistSection.isSet(cleanKey)) {
                    commandBlacklistSection.set(cleanKey, value);
                    plugin.getLogger().info("[CommandBlacklist] Migrated world blacklist from [" + key + "] to " + cleanKey);
                }
                commandBlacklistSection.set(key, null);
                updated = true;
            }
        }

        // Each world the server reports at this moment gets an entry under its lowercased name;
        // existing entries are left as they are.
        for (World world : plugin.getServer().getWorlds()) {
            String worldName = world.getName().toLowerCase(Locale.ROOT);
            if (!commandBlacklistSection.isSet(worldName)) {
                List<String> defaults = getDefaultWorldCommands(worldName);
                commandBlacklistSection.set(worldName, defaults);
                plugin.getLogger().info("[CommandBlacklist] Added command blacklist defaults for world: " + worldName);
                updated = true;
            }
        }

        // Reserved keys first, then world keys alphabetically
        List<String> originalOrder = new ArrayList<>(commandBlacklistSection.getKeys(false));
        // Example: keys [world, debug, global, Alpha] become [debug, global, Alpha, world].
        // Reserved keys follow reservedKeys' declared order, not file order.
        Map<String, Object> reordered = new LinkedHashMap<>();
        for (String key : reservedKeys) {
            if (commandBlacklistSection.isSet(key)) {
                reordered.put(key, prepareForSection(commandBlacklistSection.get(key)));
            }
        }

        List<String> remainingKeys = new ArrayList<>();
        for (String key : commandBlacklistSection.getKeys(false)) {
            if (reservedKeys.contains(key)) continue;
            remainingKeys.add(key);
        }
        // compareToIgnoreCase puts Alpha before beta whatever their case.
        remainingKeys.sort((first, second) -> first.compareToIgnoreCase(second));

        for (String key : remainingKeys) {
            reordered.put(key, prepareForSection(commandBlacklistSection.get(key)));
        }

        List<String> newOrder = new ArrayList<>(reordered.keySet());
        // The section is rebuilt only when the order differs. createSection turns nested maps back
        // into child sections, which is why values were flattened with prepareForSection first.
        if (!originalOrder.equals(newOrder)) {
            // Clearing first is needed because setting keys on the existing section would keep its
            // original order.
            config.set("command-blacklist", null);
            config.createSection("command-blacklist", reordered);
            updated = true;
        }

        // One save covers all the changes above, and nothing is written when the section was
        // already normalized.
        if (updated) {
            saveConfig();
        }
    }

    /**
     * Resolves the bundled default list for a world, falling through in order: an exact entry for
     * the name; then world_nether for names containing nether, or world_the_end for names
     * containing end; then global. Matching is by substring, so "mining_nether" uses the nether
     * list and "legend" the end list. Always returns a new mutable list, empty when no defaults
     * are attached.
     */
    private List<String> getDefaultWorldCommands(String worldName) {
        Configuration defaults = config.getDefaults();
        List<String> defaultCommands = Collections.emptyList();
        if (defaults != null) {
            defaultCommands = defaults.getStringList("command-blacklist." + worldName);
            if (defaultCommands.isEmpty()) {
                // nether is tested before end, so a name containing both uses the nether list.
                if (worldName.contains("nether")) {
                    defaultCommands = defaults.getStringList("command-blacklist.world_nether");
                } else if (worldName.contains("end")) {
                    defaultCommands = defaults.getStringList("command-blacklist.world_the_end");
                }
            }
            if (defaultCommands.isEmpty()) {
                defaultCommands = defaults.getStringList("command-blacklist.global");
            }
        }
        return new ArrayList<>(defaultCommands);
    }

    // Converts sections to plain maps so they can be re-created in a new section
    private Object prepareForSection(Object value) {
        // Recurses through nested sections so the whole subtree is copied out as plain maps before
        // the original section is removed.
        if (value instanceof ConfigurationSection) {
            ConfigurationSection section = (ConfigurationSection) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, prepareForSection(section.get(key)));
            }
            return map;
        }

        // Lists are copied into new ArrayLists; other values, such as strings and booleans, are
        // returned as they are.
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }

        return value;
    }

    /**
     * The date pattern and the timezone id below are returned unparsed, with fallbacks yyyy-MM-dd
     * HH:mm:ss and UTC.
     */
    public String getDateFormat() {
        return getConfig().getString("time-format.date-format", "yyyy-MM-dd HH:mm:ss");
    }
    public String getTimezone() {
        return getConfig().getString("time-format.timezone", "UTC");
    }
    public boolean useRelativeTime() {
        return getConfig().getBoolean("time-format.use-relative-time", true);
    }

    public boolean isWarnIpEnabled() {
        return getConfig().getBoolean("warnip.enabled", true);
    }

    /**
     * Warning count that triggers the IP ban. The ban duration below is kept as a string such as
     * 3d and is not parsed by this getter.
     */
    public int getWarnIpThreshold() {
        return getConfig().getInt("warnip.warn-count-before-ban", 3);
    }

    public String getWarnIpBanDurationString() {
        return getConfig().getString("warnip.ban-duration-on-threshold", "3d");
    }

    public String getWarnIpBroadcastFormat() {
        return getConfig().getString("warnip.broadcast-format", "&8[&e⚠&8] &cIP {ip} &7received a warning by &c{staff} &7for: &f{reason}");
    }

    public String getWarnIpMessage() {
        return getConfig().getString("warnip.message", "&6You have been warned!\n&7Reason: &f{reason}\n&7This is warning &e{warning_count}&7/&c{threshold}");
    }

    /**
     * Two key names are accepted, messages.reloaded first and then messages.reloaded-message,
     * before a literal; every branch adds the prefix.
     */
    public String getReloadMessage() {
        if (getConfig().contains("messages.reloaded")) {
            return getPrefix() + getConfig().getString("messages.reloaded");
        }
        if (getConfig().contains("messages.reloaded-message")) {
            return getPrefix() + getConfig().getString("messages.reloaded-message");
        }
        return getPrefix() + "&aConfiguration and extensions reloaded.";
    }
}
