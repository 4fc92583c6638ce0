/*
 * Tracks each player's recent block breaks in a sliding time window and derives mining metrics
 * from them. recordBreak appends an event per break and trims events older than the window; every
 * query trims again against the current clock before reading. getRecentBreakStats walks the
 * remaining events to compute break rate, ore share, ore rate per hour, how straight and how often
 * the path between ores turns, and the spread of ore heights. The per-player deques are created on
 * demand and shared by all callers.
 */
package com.quarivel.managers;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.Material;

public class BreakMonitor {

    /**
     * Each deque is in arrival order; trimming from the head assumes timestamps do not decrease
     * along it.
     */
    private final Map<UUID, Deque<BreakEvent>> recentBreaks = new ConcurrentHashMap<>();
    private final int windowSeconds;

    public BreakMonitor(int windowSeconds) {
        this.windowSeconds = windowSeconds;
    }

    public void recordBreak(UUID player, Material material, Location location, long epochMillis) {
        Deque<BreakEvent> dq = recentBreaks.computeIfAbsent(player, k -> new ConcurrentLinkedDeque<>());
        // Only block coordinates are kept, so world and sub-block position are dropped.
        dq.addLast(new BreakEvent(epochMillis, material, location.getBlockX(), location.getBlockY(), location.getBlockZ()));
        purgeOld(dq, epochMillis);
    }

    private void purgeOld(Deque<BreakEvent> dq, long nowMillis) {
        long cutoff = nowMillis - windowSeconds * 1000L;
        // Stops at the first event inside the window, so an older event behind a newer one stays
        // until the head is removed.
        while (true) {
            BreakEvent first = dq.peekFirst();
            if (first == null) break;
            if (first.timestamp >= cutoff) break;
            dq.pollFirst();
        }
    }

    public double getBreaksPerMinute(UUID player) {
        Deque<BreakEvent> dq = recentBreaks.get(player);
        if (dq == null) return 0.0;
        purgeOld(dq, System.currentTimeMillis());
        long count = dq.size();
        // Divides by at least one minute, e.g. a 300 s window with 40 breaks gives 8.0, while a 30
        // s window with 40 breaks also reports 40.0.
        double minutes = Math.max(1.0, windowSeconds / 60.0);
        return count / minutes;
    }

    public double getBreaksPerMinuteForMaterial(UUID player, Material mat) {
        Deque<BreakEvent> dq = recentBreaks.get(player);
        if (dq == null) return 0.0;
        long now = System.currentTimeMillis();
        purgeOld(dq, now);
        long count = 0;
        for (BreakEvent e : dq) {
            if (e.material == mat) count++;
        }
        double minutes = Math.max(1.0, windowSeconds / 60.0);
        return count / minutes;
    }

    public BreakStats getRecentBreakStats(UUID player, long windowMillis) {
        BreakStats stats = new BreakStats();
        Deque<BreakEvent> dq = recentBreaks.get(player);
        if (dq == null) {
            return stats;
        }
        long now = System.currentTimeMillis();
        purgeOld(dq, now);

        // A zero or negative windowMillis falls back to the stored window; a longer one cannot
        // reach events already trimmed.
        long effectiveWindow = windowMillis > 0 ? windowMillis : windowSeconds * 1000L;
        long cutoff = now - effectiveWindow;
        List<BreakEvent> windowEvents = new ArrayList<>();
        for (BreakEvent event : dq) {
            if (event.timestamp >= cutoff) {
                windowEvents.add(event);
            }
        }
        if (windowEvents.isEmpty()) {
            return stats;
        }

        stats.totalBreaks = windowEvents.size();
        // Span from first to last event, at least 1 ms, e.g. 5 breaks over 2000 ms give 2.5 blocks
        // per second; a single break gives 1000.
        stats.sampleDurationMillis = Math.max(windowEvents.get(windowEvents.size() - 1).timestamp - windowEvents.get(0).timestamp, 1L);
        stats.blocksPerSecond = stats.sampleDurationMillis > 0 ? (stats.totalBreaks * 1000.0 / stats.sampleDurationMillis) : stats.totalBreaks;

        BreakEvent firstOre = null;
        BreakEvent lastOre = null;
        BreakEvent previousOre = null;
        double prevDx = 0, prevDy = 0, prevDz = 0;
        double pathDistance = 0.0;
        double prevLength = 0.0;
        int directionChanges = 0;
        List<Integer> oreYValues = new ArrayList<>();

        for (BreakEvent event : windowEvents) {
            stats.materialCounts.merge(event.material, 1, Integer::sum);
            if (BreakStats.ORE_MATERIALS.contains(event.material)) {
                stats.oreBreaks++;
                oreYValues.add(event.y);
                if (firstOre == null) {
                    firstOre = event;
                }
                // Each step runs from one ore to the next ore, skipping non-ore breaks in between.
                if (previousOre != null) {
                    double dx = event.x - previousOre.x;
                    double dy = event.y - previousOre.y;
                    double dz = event.z - previousOre.z;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Steps of zero length (same block position) add no distance and do not
                    // replace the previous direction.
                    if (length > 0) {
                        pathDistance += length;
                        if (prevLength > 0) {
                            double dot = dx * prevDx + dy * prevDy + dz * prevDz;
                            double cos = dot / (length * prevLength);
                            // A turn sharper than 35 degrees counts; e.g. ores at (0,0,0),
                            // (3,0,0), (3,4,0) turn 90 degrees, cos 0, so one change.
                            if (cos < BreakStats.DIRECTION_COS_THRESHOLD) {
                                directionChanges++;
                            }
                        }
                        prevDx = dx;
                        prevDy = dy;
                        prevDz = dz;
                        prevLength = length;
                    }
                }
                previousOre = event;
                lastOre = event;
            }
        }
        stats.directionChanges = directionChanges;
        stats.uniqueMaterials = stats.materialCounts.size();
        stats.oreRatio = stats.totalBreaks > 0 ? stats.oreBreaks / (double) stats.totalBreaks : 0.0;
        long durationForRate = Math.max(stats.sampleDurationMillis, 1L);
        // E.g. 2 ores over a 60,000 ms span give 120 per hour.
        stats.orePerHour = stats.oreBreaks * 3_600_000.0 / durationForRate;

        if (firstOre != null && lastOre != null && pathDistance > 0) {
            double dx = lastOre.x - firstOre.x;
            double dy = lastOre.y - firstOre.y;
            double dz = lastOre.z - firstOre.z;
            double directDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Direct distance from first to last ore over path length; for the three ores above, 5
            // / 7 ≈ 0.71. Stays 0 when fewer than two distinct ore positions exist.
            stats.straightness = Math.min(1.0, directDistance / pathDistance);
        }

        if (!oreYValues.isEmpty()) {
            double sum = 0.0;
            for (int y : oreYValues) {
                sum += y;
            }
            stats.averageOreY = sum / oreYValues.size();
            double varianceSum = 0.0;
            for (int y : oreYValues) {
                double diff = y - stats.averageOreY;
                varianceSum += diff * diff;
            }
            // Population standard deviation, dividing by the count rather than count minus one.
            stats.oreYStdDev = Math.sqrt(varianceSum / oreYValues.size());
        }

        return stats;
    }

    public static class BreakStats {
        /**
         * The set of materials that count as ore for every ore metric in getRecentBreakStats.
         */
        private static final Set<Material> ORE_MATERIALS = EnumSet.of(
            Material.COAL_ORE,
            Material.DEEPSLATE_COAL_ORE,
            Material.IRON_ORE,
            Material.DEEPSLATE_IRON_ORE,
            Material.GOLD_ORE,
            Material.DEEPSLATE_GOLD_ORE,
            Material.COPPER_ORE,
            Material.DEEPSLATE_COPPER_ORE,
            Material.REDSTONE_ORE,
            Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_ORE,
            Material.DEEPSLATE_LAPIS_ORE,
            Material.DIAMOND_ORE,
            Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE,
            Material.DEEPSLATE_EMERALD_ORE,
            Material.NETHER_QUARTZ_ORE,
            Material.NETHER_GOLD_ORE
        );

        private static final double DIRECTION_COS_THRESHOLD = Math.cos(Math.toRadians(35));

        public final Map<Material, Integer> materialCounts = new EnumMap<>(Material.class);
        public int totalBreaks;
        public int oreBreaks;
        public double oreRatio;
        public double orePerHour;
        public double straightness;
        public int directionChanges;
        public double oreYStdDev;
        public double averageOreY;
        public long sampleDurationMillis;
        public double blocksPerSecond;
        /**
         * Number of distinct materials observed in the sample window.
         */
        public int uniqueMaterials;
        /**
         * Not set by getRecentBreakStats, so it stays 0 unless a caller fills it in.
         */
        public long sampleTimestamp;

        public boolean hasSufficientSample(int minimumBreaks) {
            // Also requires at least one ore break, since the ore metrics stay zero without one.
            return totalBreaks >= minimumBreaks && oreBreaks > 0;
        }
    }

    private static class BreakEvent {
        final long timestamp;
        final Material material;
        final int x;
        final int y;
        final int z;

        BreakEvent(long timestamp, Material material, int x, int y, int z) {
            this.timestamp = timestamp;
            this.material = material;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
