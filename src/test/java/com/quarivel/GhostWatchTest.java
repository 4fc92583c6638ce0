/*
 * Drives GhostWatch through scripted server lines and checks the detection text in the output that
 * run returns. A non-op is refused, and an op turns on watch mode before another player breaks,
 * hits or places blocks. The first test also reads player locations to check that the flagged
 * player is held in place and the watcher is moved, and that a dismiss lifts the hold. The last
 * test writes the burst threshold into config.yml on disk and reloads before any player joins, so
 * the new value is in force when the places happen.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

class GhostWatchTest extends ServerTest {

    @Test
    void watchFlagsFastBreakerFreezesTeleportsAndDismisses() {
        // Joe is never made op, so the bare command is refused before any watch mode exists.
        assertTrue(run("join Joe 127.0.0.4", "chat Joe /ghostwatch").contains("[Joe] You do not have permission"));
        // Bob is placed at 10 64 10 before the breaks, which is where the later location checks
        // expect him to stay; /mx ghostwatch turns the mode on here and /ghostwatch turns it off
        // at the end.
        String out = run("op Alex", "join Alex 127.0.0.1", "join Bob 127.0.0.2", "move Bob 10 64 10",
                "chat Alex /mx ghostwatch", "give Bob DIAMOND_PICKAXE");
        assertTrue(out.contains("GhostWatch mode enabled"), out);
        // 221 breaks in the 60 s window exceed the default 220 blocks/minute.
        for (int i = 0; i < 221; i++) {
            // The breaks fill rows of 15 columns and drop one layer per row, so no block is broken
            // twice: i = 0 to 14 break at Y 62, i = 15 starts Y 61, and i = 220 lands on X 10, Y
            // 48.
            run("break Bob " + i % 15 + " " + (62 - i / 15) + " 0");
        }
        // The wait gives the detection time to run, and the move attempt shows whether Bob is
        // held: his X must stay 10 rather than become 20.
        out = run("wait 1", "move Bob 20 64 20");
        assertTrue(out.contains("Bob detected for: Breaking 221.0 blocks/minute"), out);
        assertTrue(out.contains("title: SUSPICIOUS ACTIVITY"), out);
        // Alex ends at Bob's X with a Y of 66, two blocks above Bob's Y of 64.
        Location alex = server.player("Alex").getLocation();
        assertEquals(10.0, alex.getX());
        assertEquals(66.0, alex.getY());
        assertEquals(10.0, server.player("Bob").getLocation().getX());

        // The move between the two dismisses must now succeed, and the second dismiss targets a
        // player no longer under investigation.
        out = run("chat Alex /ghostwatch dismiss Bob", "move Bob 20 64 20", "chat Alex /ghostwatch dismiss Bob");
        assertTrue(out.contains("Bob has been dismissed") && out.contains("[Bob] [QuariVel] You have been dismissed"), out);
        assertTrue(out.contains("Bob is not under GhostWatch investigation"), out);
        // X 20 shows that the dismiss lifted the hold on Bob's movement.
        assertEquals(20.0, server.player("Bob").getLocation().getX());
        assertTrue(run("chat Alex /ghostwatch").contains("GhostWatch mode disabled"));
    }

    /** Standing in water is not walking on it; a sweep's far victim is no reach hit, a far direct hit is. */
    @Test
    void watchSparesWaderAndSweepButFlagsFarHit() {
        // Cy stands at Y 64 in water with more water at Y 63 below him, which must not count as
        // walking on water.
        run("op Alex", "join Alex 127.0.0.1", "join Cy 127.0.0.3", "join Joe 127.0.0.4", "chat Alex /ghostwatch",
                "setblock world 30 63 30 WATER", "setblock world 30 64 30 WATER", "move Cy 30 64 30");
        // The sweep damage event is fired directly, with Cy as the damager and Joe as the victim,
        // because no script line produces a sweep attack.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(server.player("Cy"), server.player("Joe"),
                DamageCause.ENTITY_SWEEP_ATTACK));
        String out = run("wait 1");
        assertFalse(out.contains("detected for"), out);
        // The same pair in a direct hit must be flagged for reach.
        assertTrue(run("hit Cy Joe", "wait 1").contains("Cy detected for: Possible reach hack"));
    }

    /**
     * Issue 5 point 2: three places 400 ms apart are a burst only under the configured
     * threshold (1000 ms), not under the fixed 150 ms the check used before.
     */
    @Test
    void fastPlaceBurstUsesConfiguredThreshold() throws Exception {
        // The threshold goes into the plugin's config.yml on disk, and the mx reload on the next
        // run line is what puts it into effect.
        File file = new File(plugin().getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("ghostwatch.fastplace.burst-threshold-ms", 1000);
        config.save(file);
        run("mx reload", "op Alex", "join Alex 127.0.0.1", "join Bob 127.0.0.2", "chat Alex /ghostwatch");
        for (int i = 0; i < 3; i++) {
            // Sleeps of 0, 200 and 200 ms put the three places at about 0, 200 and 400 ms, all
            // under the 1000 ms set above.
            Thread.sleep(i == 0 ? 0 : 200);
            run("place Bob STONE " + i + " 64 3");
        }
        String out = run("wait 1");
        assertTrue(out.contains("Bob detected for: Possible FastPlace"), out);
    }
}
