/*
 * Tests the /mx command and its subcommands help, predict, reload, toggle chatfilter and tab
 * completion, along with the command blacklist and the built-in extensions. Config changes are
 * made by editing plugins/QuariVel/config.yml under the test folder and then running mx reload, so
 * edited keys take effect only through that reload. Predict output is matched with regular
 * expressions where the score varies, and with exact text where the setup fixes a threshold or a
 * factor.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class QuariVelCommandTest extends ServerTest {

    /** Sets keys in the plug-in's config.yml on disk (a null value removes the key). */
    private void edit(Object... keysAndValues) throws Exception {
        File file = new File(folder, "plugins/QuariVel/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Arguments are read as key, value pairs, so index i is a key and i + 1 is its value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        config.save(file);
    }

    @Test
    void helpListsUnwarnById() {
        String out = run("mx");
        assertTrue(out.contains("/unwarn <id> [reason] - Remove a specific warning."), out);
        // An unknown subcommand falls back to the help listing.
        assertTrue(run("mx bogus").contains("/mx chunklock"));
    }

    @Test
    void predictReportsScoreAndFactors() {
        // Two warnings and thirty breaks at Y 63 give the predictor both warning data and block
        // data to score.
        run("join Steve 127.0.0.2", "warn Steve griefing", "warn Steve spam");
        for (int x = 0; x < 30; x++) {
            run("break Steve " + x + " 63 5");
        }
        String out = run("mx predict Steve 5");
        // (?s) lets the dot match newlines, so the pattern can span the whole multi-line output.
        assertTrue(out.matches("(?s).*Risk Level: \\w+ Risk \\(\\d+/100\\).*"), out);
        assertTrue(out.contains("meets or exceeds custom threshold (5)"), out);
        assertTrue(out.contains("Recent warnings: 2"), out);
        assertTrue(out.matches("(?s).*Block ratio.*: 1\\.00\n.*"), out);

        // A threshold must be a number from 0 to 100, and anything that is not a number is
        // rejected with its own message.
        assertTrue(run("mx predict Steve 101").contains("Threshold must be between 0 and 100"));
        assertTrue(run("mx predict Steve many").contains("Invalid threshold value"));
        assertTrue(run("mx predict Nobody").contains("Player not found or has never joined"));
        // A steady walker is not idle; standing in water is not walking on it, standing on it is.
        out = run("wait 10", "setblock world 43 63 5 WATER", "setblock world 43 64 5 WATER", "move Steve 43 64 5",
                "mx predict Steve");
        assertFalse(out.contains("AFK time") || out.contains("Possible Jesus"), out);
        // Moving Steve up to Y 65 puts him on top of the water at Y 64, which is flagged.
        assertTrue(run("move Steve 43 65 5", "mx predict Steve").contains("Possible Jesus"));
        // Offline, only the stored warnings are scored.
        out = run("quit Steve", "mx predict Steve");
        assertTrue(out.contains("Recent warnings: 2") && !out.contains("Block ratio") && !out.contains("Session length"), out);
    }

    @Test
    void riskTierFollowsThresholds() throws Exception {
        run("join Alex 127.0.0.3");
        String out = run("mx predict Alex");
        // With no history, Alex scores 9, which is Low Risk under the default thresholds.
        assertTrue(out.contains("Low Risk (9/100)"), out);
        // A moderate bound of 9 and a high bound of 10 place the score of 9 exactly on the
        // moderate bound, and it counts as Moderate, so the bound is inclusive.
        edit("predict.thresholds.moderate-risk", 9, "predict.thresholds.high-risk", 10);
        assertTrue(run("mx reload", "mx predict Alex").contains("Moderate Risk (9/100)"));
        // Lowering the high bound to 9 makes the same score High Risk, and with broadcasting on,
        // the flag is announced.
        edit("predict.thresholds.high-risk", 9, "predict.broadcast-high-risk", true);
        out = run("mx reload", "mx predict Alex");
        assertTrue(out.contains("Risk Level: High Risk (9/100)"), out);
        assertTrue(out.contains("Alex has been flagged as High Risk"), out);
    }

    @Test
    void chatFilterBlocksWordsAndAddressesWhenToggledOn() throws Exception {
        // The blocked phrase is loaded, but the filter stays off until it is toggled, so the
        // phrase still goes through.
        edit("chatfilter.blocked-words", List.of("bad word"));
        run("mx reload", "join Steve 127.0.0.2");
        assertTrue(run("chat Steve bad word").contains("<Steve> bad word"));

        assertTrue(run("mx toggle chatfilter").contains("Chat filter has been enabled."));
        // Five variants must all be blocked: different case with punctuation, an IP address, the
        // phrase inside /tell with extra spaces, an address inside /msg, and dots between the
        // letters.
        String out = run("chat Steve so BAD, word!", "chat Steve join 10.0.0.1", "chat Steve /tell Bob bad   word",
                "chat Steve /msg Bob at 10.0.0.1", "chat Steve b.a.d word");
        assertEquals(5, out.split("contains blocked content and was not sent", -1).length - 1, out);
        // Blocked commands must not reach command handling either, so no Unknown command message
        // appears.
        assertFalse(out.contains("<Steve>") || out.contains("Unknown command"), out);
        assertTrue(run("chat Steve hello").contains("<Steve> hello"));

        assertTrue(run("mx toggle chatfilter").contains("Chat filter has been disabled."));
        assertTrue(run("chat Steve bad word").contains("<Steve> bad word"));
    }

    @Test
    void reloadAppliesEditedConfig() throws Exception {
        run("join Steve 127.0.0.2");
        // Changing the prefix and turning predict off shows that the edited file was read.
        edit("messages.prefix", "<one> ", "predict.enabled", false);
        String out = run("mx reload");
        assertTrue(out.contains("<one> Configuration and extensions reloaded."), out);
        assertTrue(out.contains("Reloaded extension config: IPModeration"), out);
        assertFalse(out.contains("Failed to reload GhostWatch"), out);
        assertTrue(run("mx predict Steve").contains("<one> The prediction system is currently disabled."));

        edit("messages.prefix", "<two> ", "predict.enabled", true);
        // The separate mxreload command also rereads the file, and the <two> prefix then shows on
        // the next message.
        assertTrue(run("mxreload").contains("Reload complete!"));
        assertTrue(run("mx predict Nobody").contains("<two> Player not found"));
    }

    /** Issue 4 point 1: both built-in extensions are registered, so /mxreload has an executor. */
    @Test
    void builtInExtensionsAreRegistered() {
        // The names are sorted, so the check does not depend on registration order.
        List<String> names = plugin().getExtensionManager().getExtensions().stream()
                .map(e -> e.getName()).sorted().collect(Collectors.toList());
        assertEquals(List.of("CoreReload", "IPModeration"), names);
        assertTrue(run("mxreload").contains("Reload complete!"));
    }

    @Test
    void blacklistRefusesGlobalAndWorldCommandsWithoutBypass() throws Exception {
        // Global entries apply in every world, while the list under world applies only in the
        // world named world. In world_nether, /fly is therefore not blocked and ends as an unknown
        // command.
        edit("command-blacklist.global", List.of("spawn"), "command-blacklist.world", List.of("fly"));
        run("mx reload", "join Steve 127.0.0.2");
        String refused = "This command is blacklisted in this world.";
        assertTrue(run("chat Steve /spawn now").contains(refused));
        assertTrue(run("chat Steve /fly").contains(refused));
        // A namespaced form of a listed command is refused too.
        assertTrue(run("chat Steve /essentials:spawn").contains(refused));
        assertTrue(run("move Steve 0 64 0 world_nether", "chat Steve /fly").contains("Unknown command"));
        // The bypass node lets a blacklisted command through.
        assertTrue(run("perm Steve quarivel.commandblacklist.bypass", "chat Steve /spawn").contains("Unknown command"));
    }

    @Test
    void blacklistNormalisesNamesAndLooksUpWorlds() throws Exception {
        // The global entry carries a leading space, a slash and capitals, the world key is
        // bracketed and in mixed case, and world_the_end uses a nested commands list.
        edit("command-blacklist.global", List.of(" /SPAWN"), "command-blacklist.[Mining_World]", List.of("Fly"),
                "command-blacklist.world_the_end.commands", List.of("fly"));
        run("mx reload", "join Steve 127.0.0.2");
        // A lookup by a bracketed upper-case name finds the Fly list, and after the reload the
        // file holds that key as mining_world.
        assertEquals(List.of("Fly"), plugin().getConfigManager().getCommandBlacklistCommands("[MINING_WORLD]"));
        assertTrue(YamlConfiguration.loadConfiguration(new File(folder, "plugins/QuariVel/config.yml"))
                .isList("command-blacklist.mining_world"));
        String refused = "This command is blacklisted in this world.";
        assertTrue(run("chat Steve /Spawn").contains(refused));
        // Steve is in world, whose entries do not include fly, so /fly is unknown rather than
        // refused.
        assertTrue(run("chat Steve /fly").contains("Unknown command"));
        // The nested commands list for world_the_end applies whatever the case of the command and
        // with arguments present.
        assertTrue(run("move Steve 0 64 0 world_the_end", "chat Steve /FLY high").contains(refused));
    }

    @Test
    void tabCompletesSubcommandsByPermission() {
        run("join Steve 127.0.0.2", "join Alex 127.0.0.3", "op Steve", "perm Alex quarivel.predict");
        // An op sees all six subcommands in this order, while Alex, holding only the predict node,
        // sees only predict.
        assertEquals("gui, reload, predict, ghostwatch, toggle, chunklock\n", run("tab Steve mx "));
        assertEquals("predict\n", run("tab Alex mx "));
        // Prefix matching ignores case, so G matches both gui and ghostwatch.
        assertEquals("gui, ghostwatch\n", run("tab Steve mx G"));
        assertEquals("chatfilter\n", run("tab Steve mx toggle c"));
        assertEquals("lock, list\n", run("tab Steve mx chunklock l"));
        // The lock subcommand offers chunk coordinates as x,z pairs.
        assertEquals("0,0, -1,-1, 1,1\n", run("tab Steve mx chunklock lock "));
        // dismiss offers all and any online name that starts with a, ignoring case.
        assertEquals("all, Alex\n", run("tab Steve mx ghostwatch dismiss a"));
    }
}
