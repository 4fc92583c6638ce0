/*
 * Checks lower-level rules directly: how TimeUtils parses and formats durations, the statistics
 * BreakMonitor derives from scripted and hand-recorded breaks, and how the database and managers
 * drop expired or lifted bans and mutes. The last test restarts the server on the same folder so
 * that the state is loaded again from storage. Unlike the command tests, these call plugin classes
 * and read their fields and return values instead of only matching chat output.
 */
package com.quarivel;

import static com.quarivel.utils.TimeUtils.formatDuration;
import static com.quarivel.utils.TimeUtils.parseDuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.quarivel.managers.BreakMonitor;
import com.quarivel.managers.BreakMonitor.BreakStats;
import com.quarivel.models.Ban;
import com.quarivel.models.Mute;

import standin.StandInServer;

class RulesTest extends ServerTest {

    @Test
    void timeUtilsParsesAndFormatsDurations() {
        assertEquals(30_000, parseDuration("30s"));
        assertEquals(900_000, parseDuration("15m"));
        assertEquals(9_000_000, parseDuration("2h30m"));
        assertEquals(86_400_000, parseDuration("1d"));
        assertEquals(604_800_000, parseDuration("1W"));
        // Every bad input gives -1: null, empty, a number with no unit, an unknown unit, a space
        // between parts, a unit with no number and a value too large.
        for (String bad : new String[] {null, "", "30", "5x", "2h 30m", "h", "99999999999999w"}) {
            assertEquals(-1, parseDuration(bad), bad);
        }
        // Formatting leaves out zero parts and drops any remainder under a second: 90 061 000 ms
        // is 1 d + 1 h + 1 m + 1 s, and both 999 ms and a negative value give 0s.
        assertEquals("2h 30m", formatDuration(9_000_000));
        assertEquals("1d 1h 1m 1s", formatDuration(90_061_000));
        assertEquals("0s", formatDuration(999));
        assertEquals("0s", formatDuration(-5_000));
    }

    @Test
    void breakMonitorMeasuresRateOresAndStraightness() {
        // Three ores in a row at Y 10 plus a grass block at 5 63 5 give 3 ores out of 4 breaks, a
        // ratio of 0.75.
        run("setblock world 0 10 0 DIAMOND_ORE", "setblock world 1 10 0 IRON_ORE", "setblock world 2 10 0 COAL_ORE",
                "join Bob 127.0.0.1", "break Bob 0 10 0", "break Bob 1 10 0", "break Bob 2 10 0", "break Bob 5 63 5");
        BreakMonitor monitor = plugin().getBreakMonitor();
        UUID bob = server.player("Bob").getUniqueId();
        BreakStats stats = monitor.getRecentBreakStats(bob, 0);
        assertEquals(4, stats.totalBreaks);
        assertEquals(0.75, stats.oreRatio);
        assertEquals(1.0, stats.straightness);
        assertEquals(0, stats.directionChanges);
        // Four breaks in the window give 4 per minute, and only one of them was grass.
        assertEquals(4.0, monitor.getBreaksPerMinute(bob));
        assertEquals(1.0, monitor.getBreaksPerMinuteForMaterial(bob, Material.GRASS_BLOCK));

        // An L-shaped path of 3 + 4 blocks ends 5 blocks from its start; the oldest break leaves the window.
        UUID other = UUID.randomUUID();
        long now = System.currentTimeMillis();
        Location at = new Location(server.getWorld("world"), 0, 20, 0);
        // The break 61 s ago falls outside the 60 s window, which leaves three.
        monitor.recordBreak(other, Material.STONE, at, now - 61_000);
        monitor.recordBreak(other, Material.GOLD_ORE, at, now - 2_000);
        monitor.recordBreak(other, Material.GOLD_ORE, at.clone().add(3, 0, 0), now - 1_000);
        monitor.recordBreak(other, Material.GOLD_ORE, at.clone().add(3, 0, 4), now);
        stats = monitor.getRecentBreakStats(other, 0);
        assertEquals(3, stats.totalBreaks);
        // Three breaks over 2 s give 1.5 per second.
        assertEquals(1.5, stats.blocksPerSecond);
        // Straightness is the displacement over the path walked: 5 / (3 + 4) ≈ 0.714.
        assertEquals(5 / 7.0, stats.straightness, 1e-9);
        assertEquals(1, stats.directionChanges);
        // With 500 as the second argument only the newest break counts, and one break is not a
        // sufficient sample for 2.
        assertEquals(1, monitor.getRecentBreakStats(other, 500).totalBreaks);
        assertFalse(monitor.getRecentBreakStats(other, 500).hasSufficientSample(2));
    }

    /** Lapsed and lifted rows leave the active queries, and a restart loads only the live ones. */
    @Test
    void activeQueriesDropExpiredAndLiftedRows() throws InterruptedException {
        // Ann's and Dan's 1 s punishments lapse during the sleep of 1.1 s, Cid's tempban is lifted
        // by the unban, and Bob's ban and Cid's mute remain.
        run("join Ann 127.0.0.2", "join Bob 127.0.0.3", "join Cid 127.0.0.4", "join Dan 127.0.0.5",
                "tempban Ann 1s x", "ban Bob y", "tempban Cid 1h z", "unban Cid",
                "tempmute Dan 1s a", "mute Cid b");
        Thread.sleep(1_100);
        assertEquals(List.of("Bob"), plugin().getDatabaseManager().getActiveBans().stream().map(Ban::getPlayerName).toList());
        assertEquals(List.of("Cid"), plugin().getDatabaseManager().getActiveMutes().stream().map(Mute::getPlayerName).toList());
        assertFalse(plugin().getBanManager().isBanned(server.getOfflinePlayer("Ann").getUniqueId()));
        assertFalse(plugin().getMuteManager().isMuted(server.player("Dan").getUniqueId()));
        // Ann's lapsed ban stays in her history even though it is no longer active.
        assertEquals(1, plugin().getBanManager().getPlayerBanHistory(server.getOfflinePlayer("Ann").getUniqueId()).size());

        // Restarting on the same folder rebuilds the plugin from stored data, so only Bob's ban is
        // loaded and Cid's mute still keeps his chat from appearing.
        server.stop();
        server = StandInServer.startFromClasspath(folder);
        String out = run("wait 1", "join Ann 127.0.0.2", "join Bob 127.0.0.3", "join Cid 127.0.0.4", "chat Cid hi");
        assertTrue(out.contains("Loaded 1 active bans"), out);
        assertTrue(out.contains("Ann joined the game"), out);
        assertTrue(out.contains("[Bob] login refused"), out);
        assertFalse(out.contains("<Cid> hi"), out);
    }
}
