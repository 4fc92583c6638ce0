/*
 * Drives the warning and IP-ban console commands through ServerTest's run helper, with players
 * joined under loopback addresses. Each test checks the printed replies, the active warning counts
 * kept by the plug-in's warning manager, and whether later joins on the address are let in or
 * refused.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class WarningIPCommandsTest extends ServerTest {

    /**
     * Resolves the name to a UUID through the offline-player lookup and counts only active
     * warnings, so a cleared warning no longer adds to the total.
     */
    private int warnings(String name) {
        UUID id = server.getOfflinePlayer(name).getUniqueId();
        return plugin().getWarningManager().getActiveWarningCount(id);
    }

    @Test
    void unwarnClearsTheWarningAndNamesThePlayer() {
        run("join Steve 127.0.0.2", "warn Steve spam");
        // In a fresh server the first warning issued gets ID 1, which this call depends on.
        String out = run("unwarn 1 appealed");
        assertTrue(out.contains("Cleared warning #1"), out);
        assertTrue(out.contains("A warning for Steve was cleared by Console"), out);
        assertEquals(0, warnings("Steve"));

        // Repeating unwarn on the same ID reports it as already cleared, and a non-numeric ID is
        // echoed back as invalid.
        assertTrue(run("unwarn 1").contains("already cleared"));
        assertTrue(run("unwarn 1x").contains("Invalid warning ID: 1x"));
    }

    @Test
    void tempbanipBansTheAddressForTheTime() {
        run("join Steve 127.0.0.3");
        String out = run("tempbanip Steve 1h griefing");
        assertTrue(out.contains("Banned IP 127.0.0.3"), out);
        assertTrue(out.contains("[Steve] kicked:"), out);
        out = run("join Alex 127.0.0.3");
        // A different player on the same address is refused at login with the reason and an
        // expiry.
        assertTrue(out.contains("[Alex] login refused:") && out.contains("griefing (Expires in:"), out);

        // Neither bad call bans anything: "soon" is not a duration, and Nobody never joined, so
        // Bob can still join on 127.0.0.4.
        assertTrue(run("tempbanip 127.0.0.4 soon x").contains("Invalid duration"));
        assertTrue(run("tempbanip Nobody 1h x").contains("Could not resolve"));
        assertTrue(run("join Bob 127.0.0.4").contains("Bob joined the game"));
    }

    @Test
    void unbanipLiftsTheBanAndClearsTheAddressWarnings() {
        // Steve's warning is tied to the address, so lifting the ban below brings his count back
        // to 0.
        run("join Steve 127.0.0.5", "warn Steve spam", "tempbanip 127.0.0.5 1h x");
        String out = run("unbanip 127.0.0.5");
        assertTrue(out.contains("Unbanned IP 127.0.0.5"), out);
        assertEquals(0, warnings("Steve"));
        assertTrue(run("join Steve 127.0.0.5").contains("Steve joined the game"));

        assertTrue(run("unbanip 127.0.0.5").contains("is not currently banned"));
    }

    @Test
    void warnipWarnsTheAddressAndBansItAtTheThreshold() {
        // Two players share one address, so warnip given either name reaches both.
        run("join Steve 127.0.0.6", "join Alex 127.0.0.6");
        String out = run("warnip Steve spam");
        assertTrue(out.contains("Warned 2 player(s)"), out);
        assertTrue(out.contains("[Alex] This is warning 1/3"), out);

        // The second and third warnip, by address and then by the other name, reach the 3 shown as
        // the limit in the first reply; both players are kicked.
        out = run("warnip 127.0.0.6 spam", "warnip Alex spam");
        assertTrue(out.contains("[Steve] kicked:") && out.contains("[Alex] kicked:"), out);
        assertEquals(0, warnings("Steve") + warnings("Alex"));
        // The automatic ban outlasts the kicks and refuses a third player on the address, giving
        // the threshold as the reason.
        assertTrue(run("join Bob 127.0.0.6").contains("Automatic IP ban: reached 3 warnings"));

        // An address that no player has joined from matches nobody.
        assertTrue(run("warnip 127.0.0.9 x").contains("No players found"));
    }
}
