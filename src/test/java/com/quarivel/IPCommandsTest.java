/*
 * Tests the address-based commands banip, kickip and dupeip, covering both dupeip's text listing
 * and its comparison inventory, and checks the address that an ordinary ban records. Each test
 * joins players on shared or separate loopback addresses and runs a command either from a player
 * holding only that permission node or from the console. It then matches the message each
 * recipient gets in the output that run returns. Names that cannot be resolved and addresses with
 * nobody on them must each give their own message.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPCommandsTest extends ServerTest {

    @Test
    void banIPKicksEveryoneOnTheAddressAndRefusesNewLogins() {
        // Ann and Bob share .5 while Cat, who issues the ban, is alone on .6, so the issuer is not
        // hit by the ban.
        run("join Ann 127.0.0.5", "join Bob 127.0.0.5", "join Cat 127.0.0.6", "perm Cat quarivel.banip");
        // The target here is a player name, which is resolved to that player's address.
        String out = run("chat Cat /banip Ann vpn abuse");
        assertTrue(out.contains("[Cat] [QuariVel] Banned IP 127.0.0.5."), out);
        assertTrue(out.contains("IP 127.0.0.5 was banned by Cat for: vpn abuse (Permanent)"), out);
        assertTrue(out.contains("[Ann] kicked: [QuariVel] IP Banned!"), out);
        assertTrue(out.contains("[Bob] kicked: [QuariVel] IP Banned!"), out);
        assertFalse(out.contains("[Cat] kicked"), out);
        assertTrue(plugin().getIPBanManager().isIPBanned("127.0.0.5"));
        // A new account on the banned address is refused at login.
        assertTrue(run("join Dan 127.0.0.5").contains("[Dan] login refused: "));
        // A second ban of the same address fails, and a name that never joined cannot be resolved
        // to an address.
        assertTrue(run("banip 127.0.0.5").contains("Failed to ban IP 127.0.0.5"));
        assertTrue(run("banip Nobody").contains("Could not resolve an IP"));
    }

    @Test
    void kickIPKicksOnlyThatAddress() {
        run("join Ann 127.0.0.5", "join Bob 127.0.0.5", "join Cat 127.0.0.6", "perm Cat quarivel.kickip");
        // Here kickip is given an address rather than a name.
        String out = run("chat Cat /kickip 127.0.0.5 bye");
        assertTrue(out.contains("[Ann] kicked: You have been kicked for: bye"), out);
        assertTrue(out.contains("[Bob] kicked: You have been kicked for: bye"), out);
        assertTrue(out.contains("[Cat] [QuariVel] Kicked 2 player(s) on IP 127.0.0.5."), out);
        assertTrue(out.contains("Players with IP 127.0.0.5 were kicked by Cat for: bye (2)"), out);
        // Cat is on a different address, so he stays online.
        assertTrue(server.getPlayer("Cat") != null);
        assertTrue(run("kickip 127.0.0.5").contains("No online players on IP 127.0.0.5."));
        // Ann is offline after the kick, and kickip does not resolve her name to an address.
        assertTrue(run("kickip Ann").contains("Could not resolve an IP"));
    }

    @Test
    void dupeIPListsAccountsOnTheAddress() {
        // All three accounts joined from .5: Ann is banned and so kicked, Bob is muted and then
        // quits, and Cy stays online.
        run("join Ann 127.0.0.5", "join Bob 127.0.0.5", "join Cy 127.0.0.5", "ban Ann alt", "mute Bob spam", "quit Bob");
        String out = run("dupeip Ann");
        assertTrue(out.contains("Accounts on IP 127.0.0.5 (3):"), out);
        assertTrue(out.contains("- Ann offline (banned)"), out);
        // The newline right after "offline" shows that Bob's mute gets no marker of the kind Ann's
        // ban gets.
        assertTrue(out.contains("- Bob offline\n"), out);
        assertTrue(out.contains("- Cy online"), out);
        // An address nobody joined from lists no accounts.
        assertTrue(run("dupeip 127.0.0.9").contains("No accounts found on IP 127.0.0.9."));
        assertTrue(run("dupeip Nobody").contains("Could not resolve IP"));
    }

    /** The page turn reopens the view; the close it causes must not end the session. */
    @Test
    void dupeIPOpensTheComparisonAndTurnsPages() {
        run("join Ann 127.0.0.5", "join Bob 127.0.0.5", "join Mod 127.0.0.3", "perm Mod quarivel.dupeip");
        run("chat Mod /dupeip 127.0.0.5");
        // The first line of the inv output is the open view's title. The order of the pair is not
        // fixed, so either order is accepted.
        String title = run("inv Mod").lines().findFirst().get();
        assertTrue(title.matches("Comparing: (Ann vs Bob|Bob vs Ann)"), title);
        // Slot 52 turns forward and slot 50 turns back, and page 2 of 2 shows slot 14 as a gray
        // pane labelled Offhand.
        run("click Mod 52");
        String page2 = run("inv Mod");
        assertTrue(page2.contains("Page 2 / 2") && page2.contains("14: GRAY_STAINED_GLASS_PANE x1 \"Offhand\""), page2);
        run("click Mod 50");
        String out = run("inv Mod");
        // Back on page 1, the title must be the same as before.
        assertTrue(out.startsWith(title) && out.contains("Page 1 / 2"), out);
        // A target who left ends the comparison and closes its window.
        assertTrue(run("quit Bob", "click Mod 52").contains("One or both players went offline."));
        // Mod's own inventory comes first in the output, so the comparison window has been closed.
        assertTrue(run("inv Mod").startsWith("Mod's inventory"));
    }

    /** Issue 4 point 5: the ban records the address, so another account on it is refused. */
    @Test
    void banOfAnOnlinePlayerRefusesOtherAccountsOnItsAddress() {
        // Ann is online when banned, so her address .7 is stored as IP banned.
        run("join Ann 127.0.0.7", "ban Ann griefing");
        assertTrue(plugin().getDatabaseManager().isIPBanned("127.0.0.7"));
        String out = run("join Alt 127.0.0.7");
        assertTrue(out.contains("[Alt] login refused: ") && out.contains("Related Player Ban: griefing (Permanent)"), out);
        // An account on another address is not affected.
        assertTrue(run("join Eve 127.0.0.8").contains("Eve joined the game"));
    }
}
