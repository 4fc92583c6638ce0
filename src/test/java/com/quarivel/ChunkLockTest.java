/*
 * Drives the chunk lock feature through scripted server commands, then checks the text output and
 * the state of the world or the lock store. The tests cover area locks and the bypass permission,
 * locks placed around a player or a wand selection, and timed locks that lapse by wall-clock time.
 * They also cover the particle walls drawn around locked chunks until a lock expires.
 */
package com.quarivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class ChunkLockTest extends ServerTest {

    /**
     * Cast so that the tests can read particle counts and block types from the world.
     */
    private StandInWorld world() {
        return (StandInWorld) server.getWorld("world");
    }

    /**
     * Counts every locked chunk, so one lock with area size 3 adds 9.
     */
    private int locks() {
        return plugin().getChunkLockManager().getAllLocks().size();
    }

    /** Issue 5 point 1a: area-size 3 freezes exactly 3 x 3 chunks, the chunk two away is free. */
    @Test
    void lockFreezesTheAreaForPlayersWithoutBypass() {
        String out = run("join Bob 127.0.0.1", "join Ann 127.0.0.2", "op Ann", "mx chunklock lock 0,0");
        assertTrue(out.contains("Chunk locked!"), out);
        assertTrue(out.contains("[Ann] [ChunkLock] Console locked chunk at 0,0"), out);
        // A 3 x 3 area around chunk 0,0 covers chunks -1 to 1 on both axes.
        assertEquals(9, locks());

        out = run("break Bob 20 63 20", "place Bob STONE -10 64 -10", "interact Bob right 1 63 1",
                "give Bob WATER_BUCKET", "interact Bob right 2 63 2", "break Bob 33 63 0", "break Bob -17 63 0");
        // A block's chunk is its coordinate >> 4. Blocks at 20,20, -10,-10, 1,1 and 2,2 fall in
        // locked chunks, which gives the four refusals. 33 maps to chunk 2 and -17 to chunk -2,
        // both outside the area, so those two breaks succeed.
        assertEquals(4, out.split("Chunk locked!", -1).length - 1, out);
        assertEquals(Material.GRASS_BLOCK, world().getBlockAt(20, 63, 20).getType());
        assertEquals(Material.AIR, world().getBlockAt(-10, 64, -10).getType());
        assertEquals(Material.AIR, world().getBlockAt(33, 63, 0).getType());
        assertEquals(Material.AIR, world().getBlockAt(-17, 63, 0).getType());
        // Bucket events are fired directly and must come back cancelled.
        for (PlayerEvent e : new PlayerEvent[] {
                new PlayerBucketEmptyEvent(server.player("Bob"), world().getBlockAt(3, 63, 3)),
                new PlayerBucketFillEvent(server.player("Bob"), world().getBlockAt(3, 63, 3))}) {
            server.getPluginManager().callEvent(e);
            assertTrue(((org.bukkit.event.Cancellable) e).isCancelled());
        }

        out = run("perm Bob quarivel.chunklock.bypass", "break Bob 4 63 4", "break Ann 5 63 5");
        assertFalse(out.contains("Chunk locked"), out);
        assertEquals(Material.AIR, world().getBlockAt(4, 63, 4).getType());

        // 1,1 lies inside the existing area, a console lock needs coordinates, and "1,2,world" is
        // not accepted as coordinates; the second unlock of 0,0 finds nothing to unlock.
        out = run("mx chunklock lock 1,1", "mx chunklock lock", "mx chunklock lock 1,2,world",
                "mx chunklock unlock 0,0", "mx chunklock unlock 0,0");
        assertTrue(out.contains("already locked"), out);
        assertTrue(out.contains("must specify coordinates") && out.contains("Invalid chunk coordinates"), out);
        assertTrue(out.contains("Chunk unlocked!"), out);
        assertTrue(out.contains("not locked"), out);
        // Unlocking the centre chunk must clear all nine chunks of its area.
        assertEquals(0, locks());
    }

    /** Issue 5 point 1b, 1c, 1e. */
    @Test
    void playerLocksAroundItselfOrTheWandSelection() {
        String out = run("join Ann 127.0.0.2", "op Ann", "join Bob 127.0.0.1", "perm Bob quarivel.chunklock",
                "chat Ann /mx chunklock lock", "chat Bob /mx chunklock unlock all");
        assertTrue(out.contains("[Ann] [⚠] Chunk locked!"), out);
        assertFalse(out.contains("1/9"), out);
        assertTrue(out.contains("[Bob] [QuariVel] You don't have permission to use unlock all."), out);
        assertEquals(9, locks());
        assertTrue(run("mx chunklock unlock all").contains("Successfully unlocked 9 chunk(s)."));

        out = run("chat Ann /mx chunklock wand", "interact Ann left 0 63 0", "interact Ann right 20 63 -1",
                "chat Ann /mx chunklock lock");
        assertTrue(out.contains("[Ann] Position 1 set at 0, 63, 0"), out);
        assertTrue(out.contains("[Ann] Position 2 set at 20, 63, -1"), out);
        // Position 1 is in chunk 0,0 and position 2 in chunk 1,-1, so the selection spans x 0 to 1
        // and z -1 to 0, which is four chunks.
        assertEquals(4, locks());
        assertTrue(plugin().getChunkLockManager().isChunkLocked(1, -1, "world"));
        assertFalse(plugin().getChunkLockManager().isChunkLocked(-1, 0, "world"));
    }

    /** Issue 5 point 1d: list shows the seconds left; the lock then lapses in real time. */
    @Test
    void listShowsTimeLeftAndLocksExpire() throws InterruptedException {
        run("join Bob 127.0.0.1", "mx chunklock lock 0,0 world 2s", "mx chunklock lock 9,9 world permanent");
        // About 0.6 s into a 2 s lock, roughly 1.4 s remain, which list must show as "1s".
        Thread.sleep(600);
        String out = run("mx chunklock list");
        assertTrue(out.contains("world 0,0 by Console (1s remaining)"), out);
        assertTrue(out.contains("world 9,9 by Console (permanent)"), out);

        // The total sleep of 2.1 s passes the 2 s expiry, while the permanent 9,9 area keeps its
        // nine locks.
        Thread.sleep(1500);
        out = run("break Bob 1 63 1", "mx chunklock list");
        assertFalse(out.contains("Chunk locked") || out.contains("0,0 by"), out);
        assertEquals(Material.AIR, world().getBlockAt(1, 63, 1).getType());
        assertEquals(9, locks());
    }

    /** Particles wall in each locked chunk until the lock's scheduled expiry removes it. */
    @Test
    void particlesMarkLockedChunksUntilExpiry() {
        run("join Ann 127.0.0.2", "op Ann", "mx chunklock lock 0,0 world 2s", "wait 1");
        // 64 flame particles for each of the nine locked chunks.
        assertEquals(9 * 64, world().particleCount(Particle.FLAME));
        String out = run("wait 1");
        assertTrue(out.contains("[Ann] [ChunkLock] System expired chunk at 1,1"), out);
        assertEquals(0, locks());
        // Taken after expiry, so the +10 below also shows that no walls are drawn for the expired
        // locks.
        int flames = world().particleCount(Particle.FLAME);
        run("wait 1", "chat Ann /mx chunklock testparticles");
        assertEquals(flames + 10, world().particleCount(Particle.FLAME));
        assertEquals(10, world().particleCount(Particle.CRIT));
        assertTrue(run("mx chunklock testparticles").contains("only be used by players"));
    }
}
