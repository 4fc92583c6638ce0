/*
 * Bans a given number of players and then opens the dashboard for an op. The tests then drive it
 * by clicking slot numbers and read either the top inventory or the output of an inv line to check
 * each screen. One helper builds this setup, and another asks the ban manager whether a name is
 * still banned. The tests cover the statistics item, the history screen with its clear action, the
 * ban management pages with right-click unban, and the settings toggles with save, reload and
 * reset. They also check how those switches change the results of later ban, IP ban and IP warning
 * commands.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.quarivel.managers.ConfigManager;

class GuiTest extends ServerTest {

    /** Bans n players who joined and were banned online, then opens the dashboard for op Alex. */
    private String bansAndDashboard(int n) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Player i gets address 127.0.0.(i + 2), so P0 is at .2 and P29 at .31; each address
            // is distinct and none is Alex's .1.
            lines.add("join P" + i + " 127.0.0." + (i + 2));
            lines.add("ban P" + i + " griefing");
        }
        lines.addAll(List.of("op Alex", "join Alex 127.0.0.1", "chat Alex /mx gui"));
        // All lines go to a single run call, so the returned text holds the ban output together
        // with the dashboard's.
        return run(lines.toArray(new String[0]));
    }

    private boolean banned(String name) {
        // The lookup goes through getOfflinePlayer because a banned player has been kicked and is
        // no longer online.
        return plugin().getBanManager().isBanned(server.getOfflinePlayer(name).getUniqueId());
    }

    @Test
    void dashboardShowsStatisticsOpensHistoryAndQuickBan() {
        bansAndDashboard(2);
        // Slot 13 of the dashboard holds the statistics item. Its lore lines are joined, and each
        // § with the character after it is removed, so the colour codes do not split the matched
        // text.
        String stats = String.join(" ", server.player("Alex").getOpenInventory().getTopInventory()
                .getItem(13).getItemMeta().getLore()).replaceAll("§.", "");
        assertTrue(stats.contains("Total Bans: 2") && stats.contains("Active Bans: 2"), stats);

        // Slot 20 opens the punishment history, and slot 51 there performs an action that leaves
        // no ban entries listed and neither P0 nor P1 banned.
        String out = run("click Alex 20", "inv Alex");
        assertTrue(out.contains("Punishment History - Page 1") && out.contains("\"Ban: P1\""), out);
        out = run("click Alex 51", "inv Alex");
        assertTrue(out.contains("Action performed successfully."), out);
        assertFalse(out.contains("Ban: P"), out);
        assertFalse(banned("P0") || banned("P1"));

        // Slot 40 on a freshly opened dashboard runs /ban with no arguments, so its usage text
        // appears and inv shows Alex's own inventory instead of the dashboard.
        out = run("chat Alex /mx gui", "click Alex 40", "inv Alex");
        assertTrue(out.contains("Usage: /ban") && out.contains("Alex's inventory"), out);
    }

    /**
     * The dashboard is opened twice before the head click, so one click must still unban once
     * (issue 4 point 2); a left click on a head only shows details (issue 5 point 3).
     */
    @Test
    void banManagementPagesAndUnbansOnRightClickOnce() {
        // Thirty bans fill page 1's 28 head slots (0 to 27) and leave two heads, P28 and P29, for
        // slots 0 and 1 of page 2.
        bansAndDashboard(30);
        String out = run("chat Alex /mx gui", "click Alex 24", "inv Alex");
        assertTrue(out.contains("Ban Management - Page 1") && out.contains("27: PLAYER_HEAD"), out);
        assertFalse(out.contains("28: PLAYER_HEAD"), out);
        // Slot 53 turns to the next page and slot 45 turns back.
        out = run("click Alex 53", "inv Alex");
        assertTrue(out.contains("Page 2") && out.contains("1: PLAYER_HEAD x1 \"P29\""), out);
        assertFalse(out.contains("2: PLAYER_HEAD"), out);
        out = run("click Alex 45", "inv Alex");
        assertTrue(out.contains("Page 1") && out.contains("0: PLAYER_HEAD x1 \"P0\""), out);

        // A plain click on P0's head leaves his ban in place.
        run("click Alex 0");
        assertTrue(banned("P0"));
        out = run("click Alex 0 right", "inv Alex");
        // With a limit of -1, split keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of times the message appears: one message gives two pieces.
        assertEquals(1, out.split("Action performed successfully.", -1).length - 1, out);
        assertFalse(out.contains("Failed to unban"), out);
        assertFalse(banned("P0"));
        // After the unban the page is rebuilt and P1 moves up into slot 0.
        assertTrue(out.contains("0: PLAYER_HEAD x1 \"P1\""), out);

        // Slot 49 on the ban management page returns to the dashboard.
        assertTrue(run("click Alex 49", "inv Alex").contains("QuariVel Dashboard"));
    }

    /**
     * Issue 4 points 3 and 4: the dashboard's settings item opens the settings screen, its
     * toggles write the keys ConfigManager reads, and Reload Settings rereads ConfigManager's copy.
     */
    @Test
    void settingsToggleSaveReloadResetAndBack() throws Exception {
        bansAndDashboard(0);
        ConfigManager config = plugin().getConfigManager();
        // Slot 22 of the dashboard is the settings item. In the settings screen slot 10 is IP
        // banning and slot 11 is broadcasts, each shown as an emerald when on and as redstone when
        // off.
        String out = run("inv Alex", "click Alex 22", "inv Alex");
        assertTrue(out.contains("22: COMPARATOR x1 \"Settings & Configuration\""), out);
        assertTrue(out.contains("QuariVel Settings") && out.contains("10: EMERALD"), out);

        // Each toggle changes ConfigManager's values at once, before anything is saved.
        out = run("click Alex 10", "click Alex 11", "inv Alex");
        assertTrue(out.contains("IP banning disabled") && out.contains("10: REDSTONE"), out);
        assertFalse(config.isIPBanningEnabled() || config.isBroadcastEnabled());

        File file = new File(plugin().getDataFolder(), "config.yml");
        // Slot 48 saves to config.yml. The file is read back with a default of true, so a missing
        // key would also fail the check.
        assertTrue(run("click Alex 48").contains("Settings saved"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        assertFalse(saved.getBoolean("features.ip-banning-enabled", true));

        // The file is edited behind the open screen, and Reload (slot 49) must pick up broadcasts
        // as on while IP banning stays off as saved.
        saved.set("features.broadcast-enabled", true);
        saved.save(file);
        out = run("click Alex 49", "inv Alex");
        assertTrue(config.isBroadcastEnabled() && !config.isIPBanningEnabled());
        assertTrue(out.contains("11: EMERALD") && out.contains("10: REDSTONE"), out);

        // Slot 50 resets to defaults, which turns IP banning back on, and slot 53 leads back to
        // the dashboard.
        out = run("click Alex 50", "inv Alex");
        assertTrue(out.contains("reset to defaults") && out.contains("10: EMERALD"), out);
        assertTrue(config.isIPBanningEnabled());
        assertTrue(run("click Alex 53", "inv Alex").contains("QuariVel Dashboard"));
    }

    /** Issues 10 and 14: with Broadcasts and IP Banning switched off, a ban or IP warning is not broadcast and no address is banned. */
    @Test
    void settingsSwitchesSilenceBroadcastsAndStopIPBans() {
        bansAndDashboard(0);
        // Alex turns off both IP banning and broadcasts and saves. Steve at .2 and Cy at .6 are
        // the targets.
        run("join Steve 127.0.0.2", "join Cy 127.0.0.6", "click Alex 22", "click Alex 10", "click Alex 11", "click Alex 48");
        String out = run("ban Steve griefing", "banip 127.0.0.6 alt", "tempbanip 127.0.0.6 1h alt");
        // Steve is still kicked, but no broadcast of the ban reaches Alex.
        assertTrue(out.contains("[Steve] kicked: ") && !out.contains("[Alex] Steve was banned"), out);
        assertTrue(out.contains("Failed to ban IP 127.0.0.6") && out.contains("Failed to temporarily ban IP 127.0.0.6"), out);
        // With IP banning off, both IP ban commands fail, Cy stays online and the database holds
        // no ban for the address.
        assertFalse(out.contains("[Cy] kicked") || plugin().getDatabaseManager().isIPBanned("127.0.0.6"), out);
        out = run("warnip 127.0.0.6 ip warn test");
        // The IP warning still reaches Cy, but no broadcast of it is sent.
        assertTrue(out.contains("Warned 1 player(s)") && out.contains("[Cy] You have been warned!") && !out.contains("received a warning by"), out);
    }
}
