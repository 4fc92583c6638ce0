/*
 * Checks that a ban refuses logins, both for the banned name and for another name on the same
 * address. It also checks that timed player and address bans stop refusing once they expire, and
 * that a mute blocks chat until a timed mute runs out.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnforcementTest extends ServerTest {

    @Test
    void bannedPlayerAndTheirAddressAreRefusedUntilTheBanExpires() throws Exception {
        run("join Steve 127.0.0.2", "ban Steve cheating");
        String out = run("join Steve 127.0.0.2", "join Alex 127.0.0.2");
        assertTrue(out.contains("[Steve] login refused:") && out.contains("cheating"), out);
        assertTrue(out.contains("[Alex] login refused:") && out.contains("Related Player Ban: cheating"), out);

        run("join Bob 127.0.0.3", "tempban Bob 1s x", "tempbanip 127.0.0.4 1s y");
        assertTrue(run("join Bob 127.0.0.3").contains("login refused"));
        // Sleeping past the 1 s bans and then running "wait 300" lets the expiry be recorded as
        // "Ban expired" in the ban history.
        Thread.sleep(1100);
        run("wait 300");
        assertEquals("Ban expired", plugin().getBanManager()
                .getPlayerBanHistory(server.getOfflinePlayer("Bob").getUniqueId()).get(0).getUnbanReason());
        out = run("join Bob 127.0.0.3", "join Carl 127.0.0.4");
        assertTrue(out.contains("Bob joined") && out.contains("Carl joined"), out);
    }

    @Test
    void mutedPlayerCannotChatUntilTheMuteExpires() throws Exception {
        run("join Steve 127.0.0.2", "join Alex 127.0.0.3", "mute Steve spamming", "tempmute Alex 1s x");
        String out = run("chat Steve hello");
        assertTrue(out.contains("[Steve] You are currently muted. Reason: spamming"), out);
        assertFalse(out.contains("hello"), out);

        // 1.1 s passes Alex's 1 s mute, while Steve's untimed mute stays.
        Thread.sleep(1100);
        assertTrue(run("chat Alex hi").contains("<Alex> hi"));
    }
}
