/*
 * Stores moderation records (player bans, mutes, warnings and IP bans) in a local SQLite file and
 * answers the plugin's queries about them. initialize must run first: it opens the one shared
 * connection and creates the four tables, and every other method runs prepared statements on that
 * connection. A lift does not delete a row; it fills the matching by, reason and time columns, and
 * only saveIPBan deletes. A row counts as active while its lift time is NULL and, for bans and
 * mutes, its duration is -1 or start plus duration is still in the future. Failures are logged and
 * returned as false, 0, null or an empty list instead of being thrown.
 */
package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.models.Ban;
import com.quarivel.models.Mute;
import com.quarivel.models.Warning;
import com.quarivel.utils.TimeUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class DatabaseManager {

    private final QuariVel                 plugin;
    /**
     * Single connection reused by every method; it is null until initialize runs, and stays null
     * if setupSQLite failed.
     */
    private       Connection                  connection;

    public DatabaseManager(QuariVel plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the connection before creating tables because createTables needs a live connection; if
     * opening failed it logs and returns early, so the success message only appears after table
     * creation was attempted.
     */
    public void initialize() {
        setupSQLite();

        if (this.connection == null) {
            plugin.getLogger().severe("Database connection could not be established. Skipping table creation.");
            return;
        }

        createTables();
        plugin.getLogger().info("Database initialized successfully!");
    }

    /**
     * Does nothing when the connection was never opened or is already closed, so calling it twice
     * only logs once; a failure while closing is logged and not rethrown.
     */
    public void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();

                plugin.getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close database connection: " + e.getMessage());
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Turns a stored UUID column into a UUID, mapping null, empty and malformed text to null so
     * that one bad row does not abort the whole result loop; callers that need a key, such as
     * getPlayersByIP, skip the null results.
     */
    private UUID toUUID(String uuidString) {
        if ((uuidString == null) || uuidString.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds a file-based JDBC URL inside the plugin data folder and leaves the connection null on
     * any driver or connection failure, which initialize checks right after.
     */
    private void setupSQLite() {
        try {
            File dataFolder = this.plugin.getDataFolder();
            if (!dataFolder.exists()) {
                // A failed mkdirs is only a warning; execution continues and the connection
                // attempt below decides whether setup fails.
                boolean created = dataFolder.mkdirs();
                if (!created) {
                    plugin.getLogger().warning("Could not create plugin data folder: " + dataFolder.getAbsolutePath());
                }
            }
            File databaseFile = new File(dataFolder, "quarivel.db");
            String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
            // Loads the SQLite driver class by name so DriverManager can resolve the jdbc:sqlite
            // URL; if the driver is not on the classpath this throws ClassNotFoundException, which
            // is handled like a connection failure.
            Class.forName("org.sqlite.JDBC");

            this.connection = DriverManager.getConnection(url);
        } catch (SQLException | ClassNotFoundException e) {
            plugin.getLogger().severe("Could not establish SQLite connection: " + e.getMessage());

            this.connection = null;
        }
    }

    /**
     * Creates the four tables with IF NOT EXISTS, so running it on every start leaves existing
     * tables and their data untouched. Times and durations are stored as BIGINT milliseconds, and
     * UUIDs as 36-character text.
     */
    private void createTables() {
        String sqlBan =
            """
                CREATE TABLE IF NOT EXISTS player_bans (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            player_uuid VARCHAR(36) NOT NULL,
                            player_name VARCHAR(16) NOT NULL,
                            banned_by VARCHAR(36) NOT NULL,
                            reason TEXT NOT NULL,
                            ban_time BIGINT NOT NULL,
                            duration BIGINT NOT NULL,
                            unbanned_by VARCHAR(36),
                            unban_reason TEXT,
                            unban_time BIGINT,
                            ip_address VARCHAR(45),
                            FOREIGN KEY (player_uuid) REFERENCES player_data(player_uuid)
                        );
            """;

        String sqlMute =
            """
                CREATE TABLE IF NOT EXISTS player_mutes (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            player_uuid VARCHAR(36) NOT NULL,
                            player_name VARCHAR(16) NOT NULL,
                            muted_by VARCHAR(36) NOT NULL,
                            reason TEXT NOT NULL,
                            mute_time BIGINT NOT NULL,
                            duration BIGINT NOT NULL,
                            unmuted_by VARCHAR(36),
                            unmute_reason TEXT,
                            unmute_time BIGINT,
                            ip_address VARCHAR(45),
                            FOREIGN KEY (player_uuid) REFERENCES player_data(player_uuid)
                        );
            """;

        String sqlWarning =
            """
                CREATE TABLE IF NOT EXISTS player_warnings (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            player_uuid VARCHAR(36) NOT NULL,
                            player_name VARCHAR(16) NOT NULL,
                            warned_by VARCHAR(36) NOT NULL,
                            reason TEXT NOT NULL,
                            warn_time BIGINT NOT NULL,
                            ip_address VARCHAR(45),
                            unwarned_by VARCHAR(36),
                            unwarn_reason TEXT,
                            unwarn_time BIGINT,
                            FOREIGN KEY (player_uuid) REFERENCES player_data(player_uuid)
                        );
            """;

        // ip_address is UNIQUE here, so this table can hold only one row per address, lifted or
        // not; saveIPBan therefore deletes the old row before inserting a new one.
        String sqlIPBan =
            """
                CREATE TABLE IF NOT EXISTS ip_bans (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            ip_address VARCHAR(45) NOT NULL UNIQUE,
                            banned_by VARCHAR(36) NOT NULL,
                            reason TEXT NOT NULL,
                            ban_time BIGINT NOT NULL,
                            duration BIGINT NOT NULL,
                            unbanned_by VARCHAR(36),
                            unban_reason TEXT,
                            unban_time BIGINT
                        );
            """;

        // The statements run in order on one Statement; if one throws, the ones after it are not
        // executed and only the failure is logged.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sqlBan);
            stmt.execute(sqlMute);
            stmt.execute(sqlWarning);
            stmt.execute(sqlIPBan);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }

    /**
     * Inserts a new ban without the lift columns, so the row starts active, and writes the
     * generated row id back into the Ban object; updateBan later matches on that id, so it needs a
     * Ban saved this way or read back from the table.
     */
    public boolean saveBan(Ban ban) {
        String sql =
            "INSERT INTO player_bans (player_uuid, player_name, banned_by, reason, ban_time, duration, ip_address) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, ban.getPlayerUUID()
                             .toString());
            stmt.setString(2, ban.getPlayerName());
            stmt.setString(3, ban.getBannedBy()
                                 .toString());
            stmt.setString(4, ban.getReason());
            stmt.setLong(5, ban.getBanTime());
            stmt.setLong(6, ban.getDuration());
            stmt.setString(7, ban.getIpAddress());

            // Returns true whenever a row was inserted, even if the driver returned no generated
            // key and the id on the object was left unchanged.
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        ban.setId(rs.getInt(1));
                    }
                }

                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save ban: " + e.getMessage());
        }

        return false;
    }

    /**
     * Writes only the three lift columns for the row whose id matches ban.getId(); returns false
     * when no row has that id or the update fails. A null unbannedBy is stored as SQL NULL.
     */
    public boolean updateBan(Ban ban) {
        String sql = "UPDATE player_bans SET unbanned_by = ?, unban_reason = ?, unban_time = ? WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, ban.getUnbannedBy() != null ? ban.getUnbannedBy()
                                                               .toString() : null);
            stmt.setString(2, ban.getUnbanReason());
            stmt.setLong(3, ban.getUnbanTime());
            stmt.setInt(4, ban.getId());

            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update ban: " + e.getMessage());
        }

        return false;
    }

    /**
     * Selects bans not yet lifted that are permanent (duration -1) or not yet expired. Example:
     * ban_time 1,000,000 and duration 3,600,000 give an expiry of 4,600,000, so the row is
     * returned while the current time is below that and dropped from then on.
     */
    public List<Ban> getActiveBans() {
        List<Ban> bans = new ArrayList<>();
        String sql = "SELECT * FROM player_bans WHERE unban_time IS NULL AND (duration = -1 OR (ban_time + duration) > ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Arguments follow the Ban constructor's order, with ip_address before
                    // unban_reason. getLong returns 0 for a SQL NULL, so an active ban is built
                    // with unban time 0.
                    Ban ban = new Ban(rs.getInt("id"),
                                toUUID(rs.getString("player_uuid")),
                                rs.getString("player_name"),
                                toUUID(rs.getString("banned_by")),
                                rs.getString("reason"),
                                rs.getLong("ban_time"),
                                rs.getLong("duration"),
                                toUUID(rs.getString("unbanned_by")),
                                rs.getString("ip_address"),
                                rs.getString("unban_reason"),
                                rs.getLong("unban_time"));
                    bans.add(ban);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get active bans: " + e.getMessage());
        }

        return bans;
    }

    /**
     * Returns every ban for the player, active, expired or lifted, newest ban_time first; an empty
     * list means no rows or a query failure.
     */
    public List<Ban> getPlayerBanHistory(UUID playerUUID) {
        List<Ban> bans = new ArrayList<>();
        String sql = "SELECT * FROM player_bans WHERE player_uuid = ? ORDER BY ban_time DESC";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Ban ban = new Ban(rs.getInt("id"),
                                toUUID(rs.getString("player_uuid")),
                                rs.getString("player_name"),
                                toUUID(rs.getString("banned_by")),
                                rs.getString("reason"),
                                rs.getLong("ban_time"),
                                rs.getLong("duration"),
                                toUUID(rs.getString("unbanned_by")),
                                rs.getString("ip_address"),
                                rs.getString("unban_reason"),
                                rs.getLong("unban_time"));
                    bans.add(ban);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get player ban history: " + e.getMessage());
        }

        return bans;
    }

    /**
     * Same pattern as saveBan: inserts an unlifted mute and copies the generated id into the Mute
     * so updateMute can target the row later.
     */
    public boolean saveMute(Mute mute) {
        String sql =
            "INSERT INTO player_mutes (player_uuid, player_name, muted_by, reason, mute_time, duration, ip_address) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, mute.getPlayerUUID()
                                  .toString());
            stmt.setString(2, mute.getPlayerName());
            stmt.setString(3, mute.getMutedBy()
                                  .toString());
            stmt.setString(4, mute.getReason());
            stmt.setLong(5, mute.getMuteTime());
            stmt.setLong(6, mute.getDuration());
            stmt.setString(7, mute.getIpAddress());

            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        mute.setId(rs.getInt(1));
                    }
                }

                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save mute: " + e.getMessage());
        }

        return false;
    }

    /**
     * Fills the lift columns of the mute row with mute.getId(); returns false when no row matched
     * or the update failed.
     */
    public boolean updateMute(Mute mute) {
        String sql = "UPDATE player_mutes SET unmuted_by = ?, unmute_reason = ?, unmute_time = ? WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, mute.getUnmutedBy() != null ? mute.getUnmutedBy()
                                                                 .toString() : null);
            stmt.setString(2, mute.getUnmuteReason());
            stmt.setLong(3, mute.getUnmuteTime());
            stmt.setInt(4, mute.getId());

            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update mute: " + e.getMessage());
        }

        return false;
    }

    /**
     * Same active rule as getActiveBans, applied to mute_time plus duration, with -1 meaning
     * permanent.
     */
    public List<Mute> getActiveMutes() {
        List<Mute> mutes = new ArrayList<>();
        String sql = "SELECT * FROM player_mutes WHERE unmute_time IS NULL AND (duration = -1 OR (mute_time + duration) > ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Arguments follow the Mute constructor's order; an unlifted row yields unmute
                    // time 0 because getLong maps NULL to 0.
                    Mute mute = new Mute(rs.getInt("id"),
                                   toUUID(rs.getString("player_uuid")),
                                   rs.getString("player_name"),
                                   toUUID(rs.getString("muted_by")),
                                   rs.getString("reason"),
                                   rs.getLong("mute_time"),
                                   rs.getLong("duration"),
                                   toUUID(rs.getString("unmuted_by")),
                                   rs.getString("ip_address"),
                                   rs.getString("unmute_reason"),
                                   rs.getLong("unmute_time"));
                    mutes.add(mute);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get active mutes: " + e.getMessage());
        }

        return mutes;
    }

    /**
     * All mutes for the player, including lifted and expired ones, newest first.
     */
    public List<Mute> getPlayerMuteHistory(UUID playerUUID) {
        List<Mute> mutes = new ArrayList<>();
        String sql = "SELECT * FROM player_mutes WHERE player_uuid = ? ORDER BY mute_time DESC";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Mute mute = new Mute(rs.getInt("id"),
                                   toUUID(rs.getString("player_uuid")),
                                   rs.getString("player_name"),
                                   toUUID(rs.getString("muted_by")),
                                   rs.getString("reason"),
                                   rs.getLong("mute_time"),
                                   rs.getLong("duration"),
                                   toUUID(rs.getString("unmuted_by")),
                                   rs.getString("ip_address"),
                                   rs.getString("unmute_reason"),
                                   rs.getLong("unmute_time"));
                    mutes.add(mute);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get player mute history: " + e.getMessage());
        }

        return mutes;
    }

    /**
     * Warnings have no duration, so a warning stays active until it is lifted. The column list
     * puts ip_address before warn_time, and the parameter indexes below must follow that order
     * rather than the table's.
     */
    public boolean saveWarning(Warning warning) {
        String sql =
            "INSERT INTO player_warnings (player_uuid, player_name, warned_by, reason, ip_address, warn_time) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, warning.getPlayerUUID()
                                     .toString());
            stmt.setString(2, warning.getPlayerName());
            stmt.setString(3, warning.getWarnedBy()
                                     .toString());
            stmt.setString(4, warning.getReason());
            stmt.setString(5, warning.getIpAddress());
            stmt.setLong(6, warning.getWarnTime());

            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        warning.setId(rs.getInt(1));
                    }
                }

                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save warning: " + e.getMessage());
        }

        return false;
    }

    /**
     * Lifts one warning by id; returns true only if a row with that id exists and was updated.
     */
    public boolean updateWarning(Warning warning) {
        String sql = "UPDATE player_warnings SET unwarned_by = ?, unwarn_reason = ?, unwarn_time = ? WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, warning.getUnwarnedBy() != null ? warning.getUnwarnedBy()
                                                                       .toString() : null);
            stmt.setString(2, warning.getUnwarnReason());
            stmt.setLong(3, warning.getUnwarnTime());
            stmt.setInt(4, warning.getId());

            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update warning: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns all warnings for the player, lifted or not, newest first; use getActiveWarningCount
     * when only unlifted warnings matter.
     */
    public List<Warning> getPlayerWarnings(UUID playerUUID) {
        List<Warning> warnings = new ArrayList<>();
        String sql = "SELECT * FROM player_warnings WHERE player_uuid = ? ORDER BY warn_time DESC";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Warning's constructor takes ip_address right after reason, unlike Ban and
                    // Mute, and has no duration; an unlifted row gives unwarn time 0.
                    Warning warning = new Warning(rs.getInt("id"),
                                            toUUID(rs.getString("player_uuid")),
                                            rs.getString("player_name"),
                                            toUUID(rs.getString("warned_by")),
                                            rs.getString("reason"),
                                            rs.getString("ip_address"),
                                            rs.getLong("warn_time"),
                                            toUUID(rs.getString("unwarned_by")),
                                            rs.getString("unwarn_reason"),
                                            rs.getLong("unwarn_time"));
                    warnings.add(warning);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get player warning history: " + e.getMessage());
        }

        return warnings;
    }

    /**
     * Returns the warning with that id whether or not it has been lifted, or null when no row
     * matches or the query fails.
     */
    public Warning getWarningById(int warningId) {
        String sql = "SELECT * FROM player_warnings WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, warningId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new Warning(rs.getInt("id"),
                                 toUUID(rs.getString("player_uuid")),
                                 rs.getString("player_name"),
                                 toUUID(rs.getString("warned_by")),
                                 rs.getString("reason"),
                                 rs.getString("ip_address"),
                                 rs.getLong("warn_time"),
                                 toUUID(rs.getString("unwarned_by")),
                                 rs.getString("unwarn_reason"),
                                 rs.getLong("unwarn_time"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get warning by ID: " + e.getMessage());
        }

        return null;
    }

    /**
     * Counts only warnings whose unwarn_time is still NULL; returns 0 both for a player with none
     * and on failure.
     */
    public int getActiveWarningCount(UUID playerUUID) {
        String sql = "SELECT COUNT(*) FROM player_warnings WHERE player_uuid = ? AND unwarn_time IS NULL";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get active warning count: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Lifts every active warning of the player in one statement, giving all of them the same
     * timestamp, and returns how many rows changed; 0 means none were active or the update failed.
     */
    public int clearActiveWarningsForPlayer(UUID playerUUID, UUID clearedBy, String reason) {
        String sql =
            "UPDATE player_warnings SET unwarned_by = ?, unwarn_reason = ?, unwarn_time = ? WHERE player_uuid = ? AND unwarn_time IS NULL";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, clearedBy != null ? clearedBy.toString() : null);
            stmt.setString(2, reason);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setString(4, playerUUID.toString());

            return stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear active warnings for player " + playerUUID + ": " + e.getMessage());
        }

        return 0;
    }

    /**
     * Looks at the newest warning regardless of whether it was lifted, so clearing warnings does
     * not reset this value.
     */
    public long getDaysSinceLastWarning(UUID playerUUID) {
        String sql = "SELECT warn_time FROM player_warnings WHERE player_uuid = ? ORDER BY warn_time DESC LIMIT 1";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long warnTime = rs.getLong("warn_time");
                    long now = System.currentTimeMillis();

                    // Integer division by 86,400,000 ms truncates to whole days. Example: a
                    // warning 36 hours old gives 129,600,000 / 86,400,000 = 1.
                    return (now - warnTime) / (24 * 60 * 60 * 1000L);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last warning time: " + e.getMessage());
        }

        // Integer.MAX_VALUE is the result when the player has no warnings or the query failed, so
        // a check such as days >= N passes for players never warned.
        return Integer.MAX_VALUE;
    }

    /**
     * Counts warnings issued since the cutoff, including ones later lifted, and returns 0 on
     * failure.
     */
    public int getWarningCountInLastDays(UUID playerUUID, int days) {
        // The 24L literal makes the product long before it can overflow int. Example: days 7 gives
        // 7 × 86,400,000 = 604,800,000 ms before now.
        long cutoffTime = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
        String sql = "SELECT COUNT(*) FROM player_warnings WHERE player_uuid = ? AND warn_time >= ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());
            stmt.setLong(2, cutoffTime);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get warning count in last " + days + " days: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Lifts every active warning whose stored ip_address matches, across all players, and returns
     * the number of rows changed; it stays 0 if the update throws.
     */
    public int clearActiveWarningsForPlayersByIP(String ipAddress, UUID clearedBy, String reason) {
        int total = 0;
        String sql =
            "UPDATE player_warnings SET unwarned_by = ?, unwarn_reason = ?, unwarn_time = ? WHERE ip_address = ? AND unwarn_time IS NULL";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, clearedBy != null ? clearedBy.toString() : null);
            stmt.setString(2, reason);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setString(4, ipAddress);
            total = stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear active warnings by IP " + ipAddress + ": " + e.getMessage());
        }

        return total;
    }

    /**
     * Counts every ban row ever saved, including expired and lifted bans.
     */
    public int getTotalBans() {
        String sql = "SELECT COUNT(*) FROM player_bans";

        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get total bans: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Counts bans whose ban_time is at or after the value TimeUtils.getStartOfDay returns; lifted
     * bans are included.
     */
    public int getBansToday() {
        long midnight = TimeUtils.getStartOfDay();

        String sql = "SELECT COUNT(*) FROM player_bans WHERE ban_time >= ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, midnight);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get bans today: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Same count as getBansToday, with TimeUtils.getStartOfWeek as the lower bound.
     */
    public int getBansThisWeek() {
        long startOfWeek = TimeUtils.getStartOfWeek();

        String sql = "SELECT COUNT(*) FROM player_bans WHERE ban_time >= ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, startOfWeek);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get bans this week: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Records an IP ban with the current time as its start; duration uses the same millisecond and
     * -1 conventions as player bans. Returns false without writing anything when isIPBanned
     * already reports the address, which includes an active player ban carrying this IP.
     */
    public boolean saveIPBan(String ipAddress, UUID bannedBy, String reason, long duration) {
        try {
            // Any exception thrown by the check is ignored and execution continues to the delete
            // and insert.
            if (isIPBanned(ipAddress)) {
                return false;
            }
        } catch (Exception e) {}

        // Removes the address's earlier row, which can only be expired or lifted at this point,
        // because the UNIQUE ip_address column would otherwise reject the insert; a failure here
        // is only a warning, and the insert below then reports its own error.
        String sqlDelete = "DELETE FROM ip_bans WHERE ip_address = ?";
        try (PreparedStatement del = connection.prepareStatement(sqlDelete)) {
            del.setString(1, ipAddress);
            del.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to cleanup old ip_bans rows for " + ipAddress + ": " + e.getMessage());
        }

        String sql = "INSERT INTO ip_bans (ip_address, banned_by, reason, ban_time, duration) VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, ipAddress);
            stmt.setString(2, bannedBy.toString());
            stmt.setString(3, reason);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.setLong(5, duration);

            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save IP ban: " + e.getMessage());
        }

        return false;
    }

    /**
     * Lifts only an active-by-NULL row in ip_bans; player_bans rows with the same IP are not
     * touched, so isIPBanned can still return true afterwards. Returns false when no unlifted row
     * exists for the address.
     */
    public boolean unbanIP(String ipAddress, UUID unbannedBy, String unbanReason) {
        String sql =
            "UPDATE ip_bans SET unbanned_by = ?, unban_reason = ?, unban_time = ? WHERE ip_address = ? AND unban_time IS NULL";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, unbannedBy.toString());
            stmt.setString(2, unbanReason);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setString(4, ipAddress);

            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to unban IP: " + e.getMessage());
        }

        return false;
    }

    /**
     * An address counts as banned if ip_bans has an active row for it or any active player ban
     * stored that address; the second query runs only when the first finds nothing. Each query
     * reads the clock separately when it binds its time parameter.
     */
    public boolean isIPBanned(String ipAddress) {
        String sql =
            "SELECT 1 FROM ip_bans WHERE ip_address = ? AND unban_time IS NULL AND (duration = -1 OR (ban_time + duration) > ?) LIMIT 1";
        String sqlPlayerBans =
            "SELECT 1 FROM player_bans WHERE ip_address = ? AND unban_time IS NULL AND (duration = -1 OR (ban_time + duration) > ?) LIMIT 1";

        try (PreparedStatement stmt = connection.prepareStatement(sql);
            PreparedStatement stmtPlayerBans = connection.prepareStatement(sqlPlayerBans)) {
            stmt.setString(1, ipAddress);
            stmt.setLong(2, System.currentTimeMillis());

            // The ResultSets here are not closed on their own; they close along with their
            // statements at the end of the try block.
            if (stmt.executeQuery()
                    .next()) {
                return true;
            }

            stmtPlayerBans.setString(1, ipAddress);
            stmtPlayerBans.setLong(2, System.currentTimeMillis());

            return stmtPlayerBans.executeQuery()
                .next();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to check IP ban status: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns text describing the active ban on the address, preferring ip_bans and otherwise
     * using the newest active player ban with that IP, prefixed "Related Player Ban: "; null when
     * neither table has a match.
     */
    public String getIPBanReason(String ipAddress) {
        String sql =
            "SELECT reason, ban_time, duration FROM ip_bans WHERE ip_address = ? AND unban_time IS NULL AND (duration = -1 OR (ban_time + duration) > ?) ORDER BY ban_time DESC LIMIT 1";
        String sqlPlayerBans =
            "SELECT reason, ban_time, duration FROM player_bans WHERE ip_address = ? AND unban_time IS NULL AND (duration = -1 OR (ban_time + duration) > ?) ORDER BY ban_time DESC LIMIT 1";

        // Shared row-to-text step for both queries. It catches SQLException itself because
        // Function.apply cannot throw checked exceptions, and returns null for no row or a read
        // failure so the caller moves on to the next table.
        Function<ResultSet, String> processResultSet = rs -> {
            try {
                if (!rs.next()) {
                    return null;
                }

                String reason = rs.getString("reason");
                long banTime = rs.getLong("ban_time");
                long duration = rs.getLong("duration");

                if (duration == -1) {
                    return reason + " (Permanent)";
                } else {
                    // The remaining time is expiry minus now. Example: ban_time 1,000, duration
                    // 60,000 and now 31,000 pass 30,000 ms to TimeUtils.formatDuration.
                    String timeLeft = TimeUtils.formatDuration((banTime + duration) - System.currentTimeMillis());

                    return reason + " (Expires in: " + timeLeft + ")";
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to process IP ban reason result: " + e.getMessage());
            }

            return null;
        };

        // A failure on ip_bans is logged and the player_bans lookup still runs.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, ipAddress);
            stmt.setLong(2, System.currentTimeMillis());

            String ipBanReason = processResultSet.apply(stmt.executeQuery());
            if (ipBanReason != null) {
                return ipBanReason;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get IP ban reason from ip_bans: " + e.getMessage());
        }

        try (PreparedStatement stmtPlayerBans = connection.prepareStatement(sqlPlayerBans)) {
            stmtPlayerBans.setString(1, ipAddress);
            stmtPlayerBans.setLong(2, System.currentTimeMillis());

            String playerBanReason = processResultSet.apply(stmtPlayerBans.executeQuery());
            if (playerBanReason != null) {
                return "Related Player Ban: " + playerBanReason;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get IP ban reason from player_bans: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a UUID-to-name map from ban and mute rows stored with the address; warnings are not
     * searched. Rows with a missing or malformed UUID or a null name are skipped.
     */
    public Map<UUID, String> getPlayersByIP(String ipAddress) {
        Map<UUID, String> players = new HashMap<>();

        String sqlBans = "SELECT DISTINCT player_uuid, player_name FROM player_bans WHERE ip_address = ?";
        String sqlMutes = "SELECT DISTINCT player_uuid, player_name FROM player_mutes WHERE ip_address = ?";

        // Ban rows are read first with put; DISTINCT works on the UUID and name pair, so a player
        // stored under two names gives two rows, and the one read last is kept.
        try (PreparedStatement stmt = connection.prepareStatement(sqlBans)) {
            stmt.setString(1, ipAddress);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = toUUID(rs.getString("player_uuid"));
                    String name = rs.getString("player_name");

                    if ((uuid != null) && (name != null)) {
                        players.put(uuid, name);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to query player_bans for IP: " + e.getMessage());
        }

        // putIfAbsent keeps any name already taken from the ban rows, so mute rows only add
        // players not found there.
        try (PreparedStatement stmt = connection.prepareStatement(sqlMutes)) {
            stmt.setString(1, ipAddress);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = toUUID(rs.getString("player_uuid"));
                    String name = rs.getString("player_name");

                    if ((uuid != null) && (name != null)) {
                        players.putIfAbsent(uuid, name);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to query player_mutes for IP: " + e.getMessage());
        }

        return players;
    }

    /**
     * Returns the IP from the player's newest ban that has one, and only if there is none, from
     * the newest mute; a mute newer than the ban does not win. Warnings are not checked, and null
     * means no IP was found.
     */
    public String getLastKnownIP(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }

        String sql = "SELECT ip_address FROM player_bans WHERE player_uuid = ? AND ip_address IS NOT NULL ORDER BY ban_time DESC LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String ip = rs.getString("ip_address");
                    if ((ip != null) && !ip.isEmpty()) return ip;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last known IP from player_bans: " + e.getMessage());
        }

        // Reached only when the ban lookup found no usable IP or failed; an empty string found
        // there also falls through to this query.
        String sqlMute = "SELECT ip_address FROM player_mutes WHERE player_uuid = ? AND ip_address IS NOT NULL ORDER BY mute_time DESC LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sqlMute)) {
            stmt.setString(1, playerUUID.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String ip = rs.getString("ip_address");
                    if ((ip != null) && !ip.isEmpty()) return ip;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last known IP from player_mutes: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup as getLastKnownIP but keyed on the stored player_name, and with warnings as a
     * third fallback. Names must match the stored text exactly as SQLite compares it.
     */
    public String getLastKnownIPByName(String playerName) {
        if ((playerName == null) || playerName.isEmpty()) {
            return null;
        }

        String sql = "SELECT ip_address FROM player_bans WHERE player_name = ? AND ip_address IS NOT NULL ORDER BY ban_time DESC LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String ip = rs.getString("ip_address");
                    if ((ip != null) && !ip.isEmpty()) return ip;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last known IP by name from player_bans: " + e.getMessage());
        }

        String sqlMute = "SELECT ip_address FROM player_mutes WHERE player_name = ? AND ip_address IS NOT NULL ORDER BY mute_time DESC LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sqlMute)) {
            stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String ip = rs.getString("ip_address");
                    if ((ip != null) && !ip.isEmpty()) return ip;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last known IP by name from player_mutes: " + e.getMessage());
        }

        // Checked only after both ban and mute lookups came up empty; it uses the newest warning
        // by warn_time.
        String sqlWarn = "SELECT ip_address FROM player_warnings WHERE player_name = ? AND ip_address IS NOT NULL ORDER BY warn_time DESC LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sqlWarn)) {
            stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String ip = rs.getString("ip_address");
                    if ((ip != null) && !ip.isEmpty()) return ip;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get last known IP by name from player_warnings: " + e.getMessage());
        }
        return null;
    }

}
