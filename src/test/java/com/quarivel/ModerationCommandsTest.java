/*
 * Tests the player moderation commands ban, tempban, unban, mute, tempmute, unmute, kick, warn and
 * history. Each is issued either by a player holding only the needed permission node or by the
 * console. Each test checks what the target, the issuer and the broadcast receive in the output
 * that run returns. It then confirms the stored state through the ban, mute and warning managers,
 * keyed by the UUID from getOfflinePlayer. Repeat and missing-target cases check the
 * already-banned, not-banned and not-found messages, and the last two tests loop over the commands
 * to check permission, usage and duration errors.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ModerationCommandsTest extends ServerTest {

    private UUID uuid(String name) {
        // getOfflinePlayer still yields the UUID after a player has been kicked or has quit, which
        // most of these tests need.
        return server.getOfflinePlayer(name).getUniqueId();
    }

    @Test
    void banKicksAndRefusesLoginUntilUnban() {
        run("join Steve 127.0.0.2", "join Mod 127.0.0.3", "perm Mod quarivel.ban");
        String out = run("chat Mod /ban Steve griefing");
        assertTrue(out.contains("[Steve] kicked: You have been banned permanently for: griefing"), out);
        assertTrue(out.contains("[Mod] [QuariVel] Banned Steve."), out);
        assertTrue(out.contains("Steve was banned by Mod for: griefing (Permanent)"), out);
        // A permanent ban is stored with a duration of -1.
        assertEquals(-1, plugin().getBanManager().getActiveBan(uuid("Steve")).getDuration());
        assertTrue(run("ban Steve").contains("Steve is already banned."));
        // A tempban is refused while a permanent ban is active, so it does not replace the ban.
        assertTrue(run("tempban Steve 1h extra").contains("Steve is already banned."));
        assertTrue(run("join Steve 127.0.0.2").contains("[Steve] login refused: "));

        // The unban is issued from the console, so the broadcast names Console as the one who
        // lifted it.
        out = run("unban Steve appeal");
        assertTrue(out.contains("Action performed successfully."), out);
        assertTrue(out.contains("Steve was unbanned by Console."), out);
        assertTrue(run("unban Steve").contains("Steve is not currently banned."));
        // After the unban, the same name and address join normally.
        assertTrue(run("join Steve 127.0.0.2").contains("Steve joined the game"));
    }

    @Test
    void tempBanKicksForTheGivenTime() {
        run("join Steve 127.0.0.2");
        String out = run("tempban Steve 2h xray");
        assertTrue(out.contains("[Steve] kicked: You have been banned for: xray"), out);
        assertTrue(out.contains("Banned Steve for 2h."), out);
        assertTrue(out.contains("Steve was banned by Console for: xray (2h)"), out);
        // 2h is 2 × 3 600 000 ms = 7 200 000 ms.
        assertEquals(7_200_000L, plugin().getBanManager().getActiveBan(uuid("Steve")).getDuration());
        assertTrue(run("join Steve 127.0.0.2").contains("login refused"));
    }

    @Test
    void muteSilencesChatUntilUnmute() {
        run("join Steve 127.0.0.2", "join Mod 127.0.0.3", "perm Mod quarivel.mute", "perm Mod quarivel.unmute");
        String out = run("chat Mod /mute Steve spam");
        assertTrue(out.contains("[Steve] You are permanently muted for: spam"), out);
        assertTrue(out.contains("[Mod] [QuariVel] Muted Steve."), out);
        assertTrue(out.contains("Steve was muted by Mod for: spam (Permanent)"), out);
        // A muted player's chat is not broadcast, and he gets the muted notice instead.
        assertTrue(run("chat Steve hello").contains("[Steve] You are currently muted."));
        assertTrue(run("mute Steve").contains("Steve is already muted."));
        assertTrue(run("tempmute Steve 1h more").contains("Steve is already muted."));

        out = run("chat Mod /unmute Steve");
        assertTrue(out.contains("[Steve] [QuariVel] You have been unmuted."), out);
        assertTrue(out.contains("[Mod] [QuariVel] Unmuted Steve."), out);
        // After the unmute, the same message reaches chat in the usual <name> form.
        assertTrue(run("chat Steve hello").contains("<Steve> hello"));
        assertTrue(run("unmute Steve").contains("Steve is not currently muted."));
    }

    @Test
    void tempMuteTellsTheTargetHowLong() {
        run("join Steve 127.0.0.2");
        String out = run("tempmute Steve 10m");
        // With no reason given, the default text is used.
        assertTrue(out.contains("[Steve] You are temporarily muted for: No reason specified."), out);
        assertTrue(out.contains("[Steve] Duration: 10m"), out);
        assertTrue(out.contains("Muted Steve for 10m."), out);
        // 10m is 10 × 60 000 ms = 600 000 ms.
        assertEquals(600_000L, plugin().getMuteManager().getMute(uuid("Steve")).getDuration());
    }

    @Test
    void kickRemovesAnOnlinePlayer() {
        run("join Steve 127.0.0.2", "join Mod 127.0.0.3", "perm Mod quarivel.kick");
        String out = run("chat Mod /kick Steve go away");
        assertTrue(out.contains("[Steve] kicked: You have been kicked for: go away"), out);
        assertTrue(out.contains("[Mod] [QuariVel] Kicked Steve."), out);
        assertTrue(out.contains("Steve was kicked by Mod for: go away"), out);
        // getPlayer returns null once Steve has been kicked.
        assertNull(server.getPlayer("Steve"));
    }

    @Test
    void warnCountsAndTellsTheTarget() {
        run("join Steve 127.0.0.2", "join Mod 127.0.0.3", "perm Mod quarivel.warn");
        // The console gives the first warning, so Mod's warning is the second active one.
        run("warn Steve first");
        String out = run("chat Mod /warn Steve bad language");
        assertTrue(out.contains("[Steve] You have been warned for: bad language"), out);
        assertTrue(out.contains("[Mod] [QuariVel] Warned Steve. Active warnings: 2"), out);
        assertTrue(out.contains("Steve was warned by Mod for: bad language"), out);
        assertEquals(2, plugin().getWarningManager().getActiveWarningCount(uuid("Steve")));
        // The default action is none: the third warning punishes nobody.
        assertFalse(run("warn Steve third").contains("kicked"));
    }

    @Test
    void warnThresholdAppliesTheConfiguredAction() {
        // The limit and action are set on the config held in memory, without writing or reloading
        // the file, and they already apply to the next warning.
        plugin().getConfigManager().getConfig().set("messages.warn.max-warnings", 2);
        plugin().getConfigManager().getConfig().set("messages.warn.action", "ban");
        run("join Steve 127.0.0.2", "warn Steve one");
        assertFalse(plugin().getBanManager().isBanned(uuid("Steve")));
        String out = run("warn Steve two");
        // The second warning reaches the limit of 2, and the resulting permanent ban names that
        // count in its reason.
        assertTrue(out.contains("[Steve] kicked: You have been banned permanently for: Reached 2 warnings"), out);
        assertTrue(plugin().getBanManager().isBanned(uuid("Steve")));
    }

    @Test
    void historyListsRecordsNewestFirst() throws Exception {
        // Steve quits first, so every later command here targets an offline player.
        run("join Steve 127.0.0.2", "quit Steve");
        assertTrue(run("history Steve").contains("No punishment history for Steve."));
        run("ban Steve griefing");
        // The short sleeps give each record a distinct timestamp, so the newest-first order is
        // well defined.
        Thread.sleep(5);
        run("unban Steve");
        Thread.sleep(5);
        run("tempmute Steve 1h spam");
        Thread.sleep(5);
        run("warn Steve rude");
        String out = run("history Steve");
        // Four actions give three records, because the unban marks the ban as lifted instead of
        // adding a row.
        assertTrue(out.contains("History of Steve (3 records):"), out);
        // indexOf finds the first place each kind appears, and warn before mute before ban is
        // newest first.
        int warn = out.indexOf("WARN #1 "), mute = out.indexOf("MUTE "), ban = out.indexOf("BAN ");
        assertTrue(warn >= 0 && warn < mute && mute < ban, out);
        assertTrue(out.contains("rude (active)"), out);
        assertTrue(out.contains("spam (1h, active)"), out);
        assertTrue(out.contains("griefing (Permanent, lifted)"), out);
    }

    /** Every command checks its own permission node and its own argument count. */
    @Test
    void refusesWithoutPermissionOrArguments() {
        run("join Joe 127.0.0.4");
        // Joe holds no node, so each command sent through chat is refused. The same bare name sent
        // from the console has no arguments and must print that command's usage line.
        String[] commands = {"ban", "tempban", "unban", "mute", "tempmute", "unmute", "kick", "warn", "history",
                "dupeip", "banip", "kickip"};
        for (String c : commands) {
            String out = run("chat Joe /" + c + " Steve 1h x");
            assertTrue(out.contains("[Joe] [QuariVel] You do not have permission"), c + ": " + out);
            out = run(c);
            assertTrue(out.contains("Usage: /" + c + " <"), c + ": " + out);
        }
        // Argument counts differ per command: tempban needs a reason after the duration, tempmute
        // needs a duration and warn needs a reason, so each short form prints usage and Joe stays
        // unbanned.
        assertTrue(run("tempban Joe 1h").contains("Usage: /tempban"));
        assertTrue(run("tempmute Joe").contains("Usage: /tempmute"));
        assertTrue(run("warn Joe").contains("Usage: /warn"));
        assertFalse(plugin().getBanManager().isBanned(uuid("Joe")));
    }

    @Test
    void refusesBadDurationsAndUnknownPlayers() {
        run("join Steve 127.0.0.2");
        // A zero duration, a word and a bare word with no unit are all rejected before anything is
        // applied, so Steve is neither banned nor muted.
        for (String c : new String[] {"tempban Steve 0m x", "tempban Steve soon x", "tempmute Steve abc"}) {
            assertTrue(run(c).contains("Invalid duration."), c);
        }
        assertFalse(plugin().getBanManager().isBanned(uuid("Steve")));
        assertTrue(run("chat Steve hello").contains("<Steve> hello"));
        for (String c : new String[] {"ban", "tempban", "unban", "mute", "tempmute", "unmute", "warn", "history"}) {
            // Nobody never joined, so every name-based command reports the name as not found,
            // while kick only accepts online players and gives its own message.
            String out = run(c + " Nobody 1h x");
            assertTrue(out.contains("Player Nobody not found."), c + ": " + out);
        }
        assertTrue(run("kick Nobody").contains("Player is not online."));
    }
}
