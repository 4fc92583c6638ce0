/*
 * Runs a staff-driven cheat watch over online players. Toggling the command adds or removes the
 * caller from a watch list, and while that list is not empty a task runs once a second. The task
 * passes every online player who is neither exempt nor op through a fixed chain of detectors and
 * acts on the first reason returned. Event listeners feed those detectors with attack times, hit
 * distances, placement times and movement, while break-based checks read rates and stats from the
 * plugin's BreakMonitor. On a hit outside the per-target cooldown, the target is frozen (potion
 * effects plus cancelled moves), and each watching staff member not yet sent to that target is
 * teleported to it. The dismiss subcommand reverses the freeze for one or all frozen players.
 */
package com.quarivel.commands;

import com.quarivel.QuariVel;
import com.quarivel.managers.BreakMonitor;
import com.quarivel.managers.ConfigManager;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as both command handler and event listener over one set of maps, so data recorded by the
 * listeners and toggles made by the command are read directly by the monitoring task. The task and
 * these events run on the server thread, so plain HashMaps are used without locking.
 */
public class GhostWatchCommand implements CommandExecutor, Listener {

    private final QuariVel plugin;
    /**
     * UUIDs of staff in watch mode; the command toggles membership, and the monitoring task and
     * handleSuspiciousActivity do nothing while the set is empty.
     */
    private final Set<UUID> activeStaff = new HashSet<>();
    /**
     * Time in epoch milliseconds of the last accepted trigger per target; handleSuspiciousActivity
     * compares against it to enforce triggerCooldownSeconds.
     */
    private final Map<UUID, Long> lastTriggerTime = new HashMap<>();
    private final Map<UUID, String> triggerReasons = new HashMap<>();
    /**
     * Targets whose PlayerMoveEvents are cancelled; freezePlayer adds them and unfreezePlayer
     * removes them.
     */
    private final Set<UUID> frozenPlayers = new HashSet<>();
    /**
     * Maps a staff UUID to the targets that staff member has already been teleported to, so each
     * staff member is moved to a given target once. An entry is removed when that target is
     * unfrozen, and the whole map is cleared whenever any staff member turns watch mode on.
     */
    private final Map<UUID, Set<UUID>> notifiedStaffMap = new HashMap<>();
    
    // Tracking data for detection
    private final Map<UUID, List<Long>> combatTimestamps = new HashMap<>();
    /**
     * Filled by onEntityDamageByEntity and onBlockPlace, which keep the last 5 seconds of
     * timestamps; isKillAura and isFastPlace look only at the last second of each list.
     */
    private final Map<UUID, List<Long>> placeTimestamps = new HashMap<>();
    /**
     * How often each player has been frozen and how often a trigger has fired for them; both only
     * grow and are read through the public getters.
     */
    private final Map<UUID, Integer> freezeCounts = new HashMap<>();
    private final Map<UUID, Integer> teleportCounts = new HashMap<>();
    /**
     * Latest destination of each move event seen by handleFlightDetection.
     */
    private final Map<UUID, Location> lastPosition = new HashMap<>();
    private final Map<UUID, Double> verticalVelocity = new HashMap<>();
    /**
     * Start of the current airborne stretch and the sum of vertical deltas since then, kept by
     * handleFlightDetection and removed once the player is back on ground.
     */
    private final Map<UUID, Long> airTimeStart = new HashMap<>();
    private final Map<UUID, Double> accumulatedVerticalMovement = new HashMap<>();
    private final Map<UUID, Integer> groundCheckDistance = new HashMap<>();
    private final Map<UUID, MovementSample> lastMovementSample = new HashMap<>();
    private final Map<UUID, FlightSession> flightSessions = new HashMap<>();
    /**
     * Per-flight state of isFlyingWithoutPermission: when the current flight was first seen, where
     * the last sample was taken, and the distance summed between samples. All three are removed
     * whenever the player stops flying, glides or is excused.
     */
    private final Map<UUID, Long> flightStartTime = new HashMap<>();
    private final Map<UUID, Location> lastFlyingLocation = new HashMap<>();
    private final Map<UUID, Double> flightDistance = new HashMap<>();
    /**
     * Rolling history of the last 20 locations sampled by updateMovementTracking, roughly twenty
     * seconds at one sample per task run.
     */
    private final Map<UUID, List<Location>> playerLocations = new HashMap<>();
    /**
     * Last time a player was considered in contact with terrain; isFlyingWithoutPermission refuses
     * to flag until 4000 ms have passed since this time.
     */
    private final Map<UUID, Long> lastGroundContact = new HashMap<>();
    /**
     * Recent direct-hit distances per attacker, filled by onEntityDamageByEntity and pruned to the
     * last 3000 ms by pruneReachData.
     */
    private final Map<UUID, ReachData> reachDataMap = new HashMap<>();
    
    // Configuration values
    private double blocksPerMinuteThreshold = 220.0;
    /**
     * Per-target cooldown; with 45, a player triggered at t=0 ms cannot trigger again until
     * t=45000 ms.
     */
    private int triggerCooldownSeconds = 45;
    private double flyThreshold = 140.0; // Accumulated flight distance in blocks
    /**
     * Breaks per minute above which isFastToolUsage flags; compared with a strict greater-than.
     */
    private int toolBreaksPerMinuteThreshold = 90;
    private boolean flightCheckEnabled = true;
    private String flightBypassPermission = "quarivel.flight.bypass";
    private boolean flightLaunchGraceEnabled = true;
    /**
     * Time after flight starts during which distance is reset instead of accumulated; 0 or less
     * turns the launch grace off through flightLaunchGraceEnabled.
     */
    private long flightLaunchGraceMillis = 7000L;
        /**
         * Grace window after an upward jump larger than 0.6 blocks in one move, recorded by
         * handleFlightDetection into lastLaunchBoostTime.
         */
        private long flightExternalLaunchGraceMillis = 7000L;
    /**
     * Both must hold, together with flyThreshold, before a flight is flagged: elapsed flight time
     * of at least this many milliseconds and a height above the first solid block of at least
     * flightMinAltitude.
     */
    private long flightMinDurationMillis = 6000L;
    private double flightMinAltitude = 5.0D;
    /**
     * Attacks in the last second must exceed this for isKillAura, and placements in the last
     * second must exceed maxBlocksPerSecond for isFastPlace.
     */
    private int maxAttacksPerSecond = 28;
    private int maxBlocksPerSecond = 32;
    
    // Game mode specific configurations
    private boolean flightCheckCreativeMode = false;
    /**
     * Each flag enables its check for that game mode; game modes other than CREATIVE and ADVENTURE
     * are not gated by these flags.
     */
    private boolean flightCheckAdventureMode = true;
    private boolean toolSpeedCheckCreativeMode = false;
    private boolean toolSpeedCheckAdventureMode = true;
    private boolean killauraCheckCreativeMode = false;
    private boolean killauraCheckAdventureMode = true;
    private boolean fastplaceCheckCreativeMode = false;
    private boolean fastplaceCheckAdventureMode = true;

    /**
     * Reach limits in blocks: any recent hit farther than reachMaxDistance flags at once,
     * otherwise reachSuspiciousCount hits at or beyond reachSuspiciousDistance within 3 seconds
     * flag.
     */
    private double reachMaxDistance = 3.5D;
    private double reachSuspiciousDistance = 3.2D;
    private int reachSuspiciousCount = 5;

    /**
     * Loaded from config; the burst check in isFastPlace tests against it.
     */
    private int fastPlaceBurstThresholdMs = 120;

    /**
     * Last BreakStats per player for the X-Ray and Nuker checks, reused for 1500 ms so
     * BreakMonitor is not asked for a fresh sample on every task run.
     */
    private final Map<UUID, BreakMonitor.BreakStats> cachedXrayStats = new HashMap<>();
    private final Map<UUID, BreakMonitor.BreakStats> cachedNukerStats = new HashMap<>();

    
    /**
     * Read once in loadConfigValues; gates the task, the listeners and freeze/unfreeze. The
     * command itself reads the config key live.
     */
    private boolean ghostWatchEnabled = true;
    
    /**
     * Config is loaded before the listener is registered and the task is started, so the first
     * events and task runs already see configured thresholds.
     */
    public GhostWatchCommand(QuariVel plugin) {
        this.plugin = plugin;
        
        // Load configuration values
        loadConfigValues();
        
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        startMonitoringTask();
    }

    /**
     * Holds hits in arrival order; onEntityDamageByEntity caps the list at 50 entries by dropping
     * the oldest.
     */
    private static class ReachData {
        final List<ReachHit> lastHitDistances = new ArrayList<>();
    }

    /**
     * Distance is stored squared, so thresholds are squared before comparing and only the reported
     * maximum needs a square root.
     */
    private static class ReachHit {
        final long timestamp;
        final double distanceSquared;

        ReachHit(long timestamp, double distanceSquared) {
            this.timestamp = timestamp;
            this.distanceSquared = distanceSquared;
        }
    }

        private static class MovementSnapshot {
            final Location location;
            final long timestamp;

            MovementSnapshot(Location location, long timestamp) {
                this.location = location;
                this.timestamp = timestamp;
            }
        }

    private static class MovementSample {
        final Location location;
        final long timestamp;

        MovementSample(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }
    }

    private static class FlightSnapshot extends MovementSnapshot {
        FlightSnapshot(Location location, long timestamp) {
            super(location, timestamp);
        }
    }

    private static class BoatSnapshot extends MovementSnapshot {
        final boolean inBoat;

        BoatSnapshot(Location location, long timestamp, boolean inBoat) {
            super(location, timestamp);
            this.inBoat = inBoat;
        }
    }

    private static class FlightSession {
        long startTime;
        double startY;
        double maxY;
        double horizontalDistance;

        void start(long start, double initialY) {
            this.startTime = start;
            this.startY = initialY;
            this.maxY = initialY;
            this.horizontalDistance = 0.0D;
        }
    }

    private static class BoatSession {
        long startTime;
        double startY;
        double maxAltitude;
        double horizontalDistance;

        void start(long start, double initialAltitude) {
            this.startTime = start;
            this.startY = initialAltitude;
            this.maxAltitude = initialAltitude;
            this.horizontalDistance = 0.0D;
        }
    }

    /**
     * Drops hits older than 3000 ms; a hit stamped at 1000 stays until now reaches 4000 and is
     * removed from 4001 on.
     */
    private void pruneReachData(ReachData data, long now) {
        data.lastHitDistances.removeIf(hit -> now - hit.timestamp > 3000L);
    }

    /**
     * Each default here matches the field's initial value, so a missing key leaves behaviour
     * unchanged. Values are read only when this runs from the constructor.
     */
    private void loadConfigValues() {
        this.ghostWatchEnabled = plugin.getConfig().getBoolean("ghostwatch.enabled", true);
        this.blocksPerMinuteThreshold = plugin.getConfig().getDouble("ghostwatch.blocks-per-minute-threshold", 220.0D);
        this.triggerCooldownSeconds = plugin.getConfig().getInt("ghostwatch.trigger-cooldown", 45);
        this.flyThreshold = plugin.getConfig().getDouble("ghostwatch.flight-check.threshold", 140.0D);
        this.flightLaunchGraceMillis = plugin.getConfig().getLong("ghostwatch.flight-check.launch-grace-ms", 7000L);
        this.flightExternalLaunchGraceMillis = plugin.getConfig().getLong("ghostwatch.flight-check.external-launch-grace-ms", 7000L);
        this.flightMinDurationMillis = plugin.getConfig().getLong("ghostwatch.flight-check.min-duration-ms", 6000L);
        this.flightMinAltitude = plugin.getConfig().getDouble("ghostwatch.flight-check.min-altitude", 5.0D);
        this.toolBreaksPerMinuteThreshold = plugin.getConfig().getInt("ghostwatch.tool-speed.threshold", 90);
        this.flightCheckEnabled = plugin.getConfig().getBoolean("ghostwatch.flight-check.enabled", true);
        this.flightBypassPermission = plugin.getConfig().getString("ghostwatch.flight-check.bypass-permission", "quarivel.flight.bypass");
        // Derived rather than read: a launch-grace of 0 disables that grace, while a positive
        // value such as 7000 enables it.
        this.flightLaunchGraceEnabled = this.flightLaunchGraceMillis > 0L;
        this.maxAttacksPerSecond = plugin.getConfig().getInt("ghostwatch.killaura.max-attacks-per-second", 28);
        this.maxBlocksPerSecond = plugin.getConfig().getInt("ghostwatch.fastplace.max-blocks-per-second", 32);
        
        // Load game mode specific configurations
        this.flightCheckCreativeMode = plugin.getConfig().getBoolean("ghostwatch.flight-check.check-creative-mode", false);
        this.flightCheckAdventureMode = plugin.getConfig().getBoolean("ghostwatch.flight-check.check-adventure-mode", true);
        this.toolSpeedCheckCreativeMode = plugin.getConfig().getBoolean("ghostwatch.tool-speed.check-creative-mode", false);
        this.toolSpeedCheckAdventureMode = plugin.getConfig().getBoolean("ghostwatch.tool-speed.check-adventure-mode", true);
        this.killauraCheckCreativeMode = plugin.getConfig().getBoolean("ghostwatch.killaura.check-creative-mode", false);
        this.killauraCheckAdventureMode = plugin.getConfig().getBoolean("ghostwatch.killaura.check-adventure-mode", true);
        this.fastplaceCheckCreativeMode = plugin.getConfig().getBoolean("ghostwatch.fastplace.check-creative-mode", false);
        this.fastplaceCheckAdventureMode = plugin.getConfig().getBoolean("ghostwatch.fastplace.check-adventure-mode", true);

        this.reachMaxDistance = plugin.getConfig().getDouble("ghostwatch.reach.max-distance", 3.5D);
        this.reachSuspiciousDistance = plugin.getConfig().getDouble("ghostwatch.reach.suspicious-distance", 3.2D);
        this.reachSuspiciousCount = plugin.getConfig().getInt("ghostwatch.reach.suspicious-count", 5);

        this.fastPlaceBurstThresholdMs = plugin.getConfig().getInt("ghostwatch.fastplace.burst-threshold-ms", 120);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are rejected because the toggle and teleports need
        // a player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command."));
            return true;
        }
        
        // Checks the live config value, unlike the ghostWatchEnabled field the task and listeners
        // use.
        if (!plugin.getConfig().getBoolean("ghostwatch.enabled", true)) {
            sender.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cGhostWatch feature is currently disabled."));
            return true;
        }
        
        Player staff = (Player) sender;
        UUID staffUUID = staff.getUniqueId();
        
        // Handle dismiss subcommand
        if (args.length > 0 && args[0].equalsIgnoreCase("dismiss")) {
            // With a name, dismisses that one player; without one, dismisses every frozen player
            // who is online.
            if (args.length > 1) {
                // Dismiss specific player by name
                String targetName = args[1];
                Player target = Bukkit.getPlayer(targetName);
                
                // Bukkit.getPlayer by name only finds online players, so an offline frozen player
                // cannot be dismissed this way.
                if (target == null) {
                    staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cPlayer not found."));
                    return true;
                }
                
                // Check if the target is frozen (under investigation)
                if (frozenPlayers.contains(target.getUniqueId())) {
                    // unfreezePlayer already sends the target an unfreeze message, so the target
                    // receives that one and the dismissal message below.
                    unfreezePlayer(target);
                    staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&aPlayer " + target.getName() + " has been dismissed from GhostWatch mode and can move freely again."));
                    target.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&aYou have been dismissed from GhostWatch investigation and can move freely again."));
                } else {
                    staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&cPlayer " + target.getName() + " is not under GhostWatch investigation."));
                }
            } else {
                // Dismiss all frozen players
                int count = 0;
                // Iterates a copy because unfreezePlayer removes entries from frozenPlayers during
                // the loop.
                for (UUID playerUUID : new HashSet<>(frozenPlayers)) {
                    Player target = Bukkit.getPlayer(playerUUID);
                    // Offline frozen players are skipped and stay in frozenPlayers, and the count
                    // includes only the players actually unfrozen.
                    if (target != null) {
                        unfreezePlayer(target);
                        count++;
                    }
                }
                
                staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&a" + count + " players have been dismissed from GhostWatch mode."));
            }
            return true;
        }
        
        // Without the dismiss subcommand the command is a toggle: a second use by the same staff
        // member turns watch mode off.
        if (activeStaff.contains(staffUUID)) {
            activeStaff.remove(staffUUID);
            staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&aGhostWatch mode disabled."));
        } else {
            activeStaff.add(staffUUID);
            // Clearing every staff member's notified set means any target may teleport any watcher
            // again on its next trigger.
            notifiedStaffMap.clear();
            
            staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&aGhostWatch mode enabled. You will be teleported to suspicious players automatically."));
            staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&7Detected activities: Breaking over " + blocksPerMinuteThreshold + " blocks/minute, Fly hack, Jesus hack, X-Ray, KillAura, Nuke hack, FastPlace/FastBreak"));
        }
        
        return true;
    }
    
    /**
     * Schedules the checks with a 20-tick delay and a 20-tick period, about once a second at the
     * normal tick rate; runTaskTimer runs them on the server thread.
     */
    private void startMonitoringTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Skips all detection while the feature is off or no staff member is watching, so
                // the tracking maps are not refreshed during that time.
                if (!ghostWatchEnabled || activeStaff.isEmpty()) {
                    return;
                }
                
                for (Player target : Bukkit.getOnlinePlayers()) {
                    // Exempt players and ops are never checked by this task;
                    // checkForSuspiciousActivity and most detectors repeat the exempt test for
                    // other callers.
                    if (target.hasPermission("quarivel.exempt") || target.isOp()) {
                        continue;
                    }
                    
                    String reason = checkForSuspiciousActivity(target);
                    if (reason != null) {
                        handleSuspiciousActivity(target, reason);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }
    
    /**
     * Records one location per task run into a 20-entry rolling history and keeps the newest
     * sample with its time.
     */
    private void updateMovementTracking(Player player, long now) {
        UUID uuid = player.getUniqueId();
        
        // We'll track locations to detect patterns of consistent movement
        Location currentLocation = player.getLocation();
        
        // Add to player locations history
        List<Location> locations = playerLocations.computeIfAbsent(uuid, k -> new ArrayList<>());
        locations.add(currentLocation);
        
        // Keep only the last 20 locations
        if (locations.size() > 20) {
            // Drops the oldest entry so the list never holds more than 20 locations.
            locations.remove(0);
        }
        
        // Update last movement sample
        lastMovementSample.put(uuid, new MovementSample(currentLocation, now));
        
    }

    /**
     * Wraps the boolean flight check in the reason-string form used by the detector chain; now is
     * not used.
     */
    private String getFlightViolationReason(Player player, long now) {
        if (isFlyingWithoutPermission(player)) {
            return "Flying without operator privileges";
        }
        return null;
    }

    /**
     * Flags a rider whose vehicle is a Boat while the player reports flying or gliding; any other
     * vehicle or state returns null.
     */
    private String getBoatViolationReason(Player player, long now) {
        if (player.hasPermission("quarivel.exempt")) {
            return null;
        }
        
        // Flag players flying or gliding while in a boat
        if (player.isInsideVehicle() && player.getVehicle() != null) {
            org.bukkit.entity.Entity vehicle = player.getVehicle();
            if (vehicle instanceof org.bukkit.entity.Boat && 
                (player.isFlying() || player.isGliding())) {
                return "Flying with boat (possible boat hack)";
            }
        }
        
        return null;
    }
    
    /**
     * Runs the detectors in a fixed order and returns the first non-null reason, so a player
     * matching several checks is reported for the earliest one only. Movement tracking is updated
     * before any detector runs.
     */
    private String checkForSuspiciousActivity(Player target) {
        if (target.hasPermission("quarivel.exempt")) {
            return null;
        }
        
        long now = System.currentTimeMillis();
        
        // Update movement tracking first
        updateMovementTracking(target, now);
        
        // Flight is checked first; isFlyingWithoutPermission also updates its flight and
        // ground-contact maps on every call, so this call must not be skipped or reordered after
        // an early return.
        String flightReason = getFlightViolationReason(target, now);
        if (flightReason != null) {
            return flightReason;
        }
        
        // Check for boat-based fly hack
        String boatReason = getBoatViolationReason(target, now);
        if (boatReason != null) {
            return boatReason;
        }
        
        String xrayReason = getXrayViolationReason(target, now);
        if (xrayReason != null) {
            return xrayReason;
        }
        
        String nukerReason = getNukerViolationReason(target, now);
        if (nukerReason != null) {
            return nukerReason;
        }
        
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        double blocksPerMinute = breakMonitor.getBreaksPerMinute(target.getUniqueId());
        
        // With the default 220, a rate of 230 breaks per minute is reported here only if the
        // player is not flying, not on a water surface, and holding a tool or block item.
        if (blocksPerMinute > blocksPerMinuteThreshold) {
            // Fliers and players on water are excused from the break-rate rule here only. The
            // later checks still run, and the break-rate ones apply their own exclusions.
            if (!target.isFlying() && !isOnWaterSurface(target) && isActuallyBreakingBlocks(target)) {
                return "Breaking " + String.format("%.1f", blocksPerMinute) + " blocks/minute";
            }
        }
        
        // Reached only when no earlier check returned a reason.
        if (isJesusHack(target)) {
            return "Possible Jesus hack (walking on water)";
        }
        
        // With default thresholds, a rate above 90 breaks per minute is reported here if the
        // break-rate rule above did not claim it.
        if (isFastToolUsage(target)) {
            return "Fast tool usage detected";
        }
        
        if (isAutomaticMining(target)) {
            return "Possible Automatic Mining hack usage";
        }
        
        // Shares the flying and game-mode exclusions of isFastToolUsage, so with default
        // thresholds a rate high enough here has already been reported as fast tool usage.
        if (isFastBreak(target)) {
            return "Possible FastBreak hack usage";
        }
        
        if (isKillAura(target)) {
            return "Possible KillAura hack usage";
        }
        
        if (isFastPlace(target)) {
            return "Possible FastPlace hack usage";
        }

        // Reach is the last detector; it also prunes stale hit data as a side effect.
        String reachReason = getReachViolationReason(target);
        if (reachReason != null) {
            return reachReason;
        }
        
        return null;
    }
    
    private String checkForFlightActivity(Player target) {
        if (isFlyingWithoutPermission(target)) {
            return "Flying without operator privileges";
        }
        return null;
    }
    
    /**
     * Matches by enum name, so any material whose name contains WATER at the feet block or the
     * block below counts, not only still water.
     */
    private boolean isOnWaterSurface(Player player) {
        Location loc = player.getLocation();
        Block below = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        Block feet = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        
        return below.getType().toString().contains("WATER") || feet.getType().toString().contains("WATER");
    }
    
    /**
     * Returns true for the listed pickaxes, axes and shovels or for any item that is a placeable
     * block; an empty or air hand returns false, as does any other item.
     */
    private boolean isActuallyBreakingBlocks(Player player) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        
        // Check if the player has a mining tool in hand
        if (itemInHand != null && !itemInHand.getType().isAir()) {
            Material type = itemInHand.getType();
            switch (type) {
                case WOODEN_PICKAXE:
                case STONE_PICKAXE:
                case IRON_PICKAXE:
                case GOLDEN_PICKAXE:
                case DIAMOND_PICKAXE:
                case NETHERITE_PICKAXE:
                case WOODEN_AXE:
                case STONE_AXE:
                case IRON_AXE:
                case GOLDEN_AXE:
                case DIAMOND_AXE:
                case NETHERITE_AXE:
                case WOODEN_SHOVEL:
                case STONE_SHOVEL:
                case IRON_SHOVEL:
                case GOLDEN_SHOVEL:
                case DIAMOND_SHOVEL:
                case NETHERITE_SHOVEL:
                    return true;
                default:
                    // Check if the item is a block (placeable)
                    if (itemInHand.getType().isBlock()) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
    
    /**
     * Flags sustained flight while isFlying() is true. A per-player flight record starts on the
     * first flying call, distance is held at zero through the launch grace and through any
     * external boost grace, then summed between calls once the player has been clear of terrain
     * for 4000 ms. Example with defaults: the grace ends at 7000 ms, so the 6000 ms duration is
     * already met, and at 10 blocks per one-second sample the 140-block threshold is reached after
     * 14 samples, provided the player is at least 5 blocks above the first solid block.
     */
    private boolean isFlyingWithoutPermission(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }

        if (!flightCheckEnabled) {
            return false;
        }
        
        if (player.hasPermission("minecraft.command.fly")) {
            return false;
        }
        
        if (player.hasPermission(flightBypassPermission)) {
            return false;
        }
        
        // Gliding resets the flight record and counts as ground contact, so time spent gliding
        // never adds to a later flight.
        if (player.isGliding()) {
            UUID uuid = player.getUniqueId();
            flightStartTime.remove(uuid);
            lastFlyingLocation.remove(uuid);
            flightDistance.remove(uuid);
            lastGroundContact.put(uuid, System.currentTimeMillis());
            return false;
        }

        // Wearing an elytra resets the same state even when not gliding.
        ItemStack chest = player.getInventory().getChestplate();
        if (chest != null && chest.getType() == Material.ELYTRA) {
            UUID uuid = player.getUniqueId();
            flightStartTime.remove(uuid);
            lastFlyingLocation.remove(uuid);
            flightDistance.remove(uuid);
            lastGroundContact.put(uuid, System.currentTimeMillis());
            return false;
        }
        
        UUID playerUUID = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Stopping flight wipes the record and any pending boost. Ground contact is refreshed only
        // when the player is on ground or something solid lies within three blocks below, so a
        // fall keeps the older time.
        if (!player.isFlying()) {
            flightStartTime.remove(playerUUID);
            lastFlyingLocation.remove(playerUUID);
            flightDistance.remove(playerUUID);
            lastLaunchBoostTime.remove(playerUUID);
            if (player.isOnGround() || !isElevatingWithoutTouchingTerrain(player)) {
                lastGroundContact.put(playerUUID, now);
            }
            return false;
        }

        // The first flying call opens the record and returns; later calls within the grace keep
        // moving the last location while forcing distance back to zero.
        if (flightLaunchGraceEnabled) {
            Long launchTime = flightStartTime.get(playerUUID);
            if (launchTime == null) {
                flightStartTime.put(playerUUID, now);
                lastFlyingLocation.put(playerUUID, player.getLocation());
                flightDistance.put(playerUUID, 0.0D);
                return false;
            }

            // The record's start time is kept, so once the grace ends the elapsed flight time
            // already includes the grace period.
            if (now - launchTime <= flightLaunchGraceMillis) {
                lastFlyingLocation.put(playerUUID, player.getLocation());
                flightDistance.put(playerUUID, 0.0D);
                return false;
            }
        }

        // A boost recorded by handleFlightDetection within the external grace keeps distance at
        // zero, as the launch grace does.
        if (flightExternalLaunchGraceMillis > 0L) {
            Long boostTime = lastLaunchBoostTime.get(playerUUID);
            if (boostTime != null && now - boostTime <= flightExternalLaunchGraceMillis) {
                lastFlyingLocation.put(playerUUID, player.getLocation());
                flightDistance.put(playerUUID, 0.0D);
                return false;
            }
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        // Excused game modes reset the record and count as ground contact, so switching back does
        // not resume an older flight.
        if (gameMode.equals("CREATIVE") && !flightCheckCreativeMode) {
            flightStartTime.remove(playerUUID);
            lastFlyingLocation.remove(playerUUID);
            flightDistance.remove(playerUUID);
            lastGroundContact.put(playerUUID, now);
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !flightCheckAdventureMode) {
            flightStartTime.remove(playerUUID);
            lastFlyingLocation.remove(playerUUID);
            flightDistance.remove(playerUUID);
            lastGroundContact.put(playerUUID, now);
            return false;
        }
        
        // Any solid block within three blocks below resets the record and refreshes ground
        // contact.
        if (!isElevatingWithoutTouchingTerrain(player)) {
            flightStartTime.remove(playerUUID);
            lastFlyingLocation.remove(playerUUID);
            flightDistance.remove(playerUUID);
            lastGroundContact.put(playerUUID, now);
            return false;
        }

        // A first sighting without a stored contact time counts as contact now, starting the 4000
        // ms wait rather than flagging at once.
        Long groundTime = lastGroundContact.get(playerUUID);
        if (groundTime == null) {
            lastGroundContact.put(playerUUID, now);
            groundTime = now;
        }

        // Returns before distance accumulates, so distance from the first 4000 ms after contact is
        // not counted.
        if (now - groundTime < 4000L) {
            return false;
        }

        Long startTime = flightStartTime.get(playerUUID);
        Location currentLocation = player.getLocation();

        // Only reached when the launch grace is off, since the grace branch always creates the
        // record first.
        if (startTime == null) {
            flightStartTime.put(playerUUID, now);
            lastFlyingLocation.put(playerUUID, currentLocation);
            flightDistance.put(playerUUID, 0.0D);
            return false;
        }

        Location lastLocation = lastFlyingLocation.get(playerUUID);
        if (lastLocation != null) {
            // Adds the straight-line distance since the previous call, which includes vertical
            // movement; samples come about once a second from the task.
            double distance = currentLocation.distance(lastLocation);
            double accumulated = flightDistance.getOrDefault(playerUUID, 0.0D) + distance;
            flightDistance.put(playerUUID, accumulated);
            lastFlyingLocation.put(playerUUID, currentLocation);

            long flightTime = now - startTime;
            // Both limits must hold: with defaults, 6500 ms and 150 blocks pass, while 5000 ms and
            // 200 blocks do not.
            if (flightTime >= flightMinDurationMillis && accumulated >= flyThreshold) {
                double altitude = distanceAboveGround(currentLocation);
                if (altitude >= flightMinAltitude) {
                    return true;
                }
            }
        } else {
            lastFlyingLocation.put(playerUUID, currentLocation);
        }

        return false;
    }

    /**
     * True when the three blocks directly below the player's block, at Y-1 to Y-3, are all
     * non-solid; for a player standing in block Y=80 it checks 79, 78 and 77.
     */
    private boolean isElevatingWithoutTouchingTerrain(Player player) {
        Location loc = player.getLocation();
        for (int i = 1; i <= 3; i++) {
            Block blockBelow = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - i, loc.getBlockZ());
            if (blockBelow.getType().isSolid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans down the player's column to the world's minimum height and returns the height above
     * the top face of the first solid block. A player at Y=70.0 over a solid block at Y=64 gets
     * 70.0 - 65 = 5.0; with no solid block it measures from the minimum height.
     */
    private double distanceAboveGround(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return 0.0D;
        }

        double playerY = location.getY();
        int blockX = location.getBlockX();
        int blockZ = location.getBlockZ();
        int minY = world.getMinHeight();

        for (int y = location.getBlockY(); y >= minY; y--) {
            Block block = world.getBlockAt(blockX, y, blockZ);
            if (block.getType().isSolid()) {
                // Clamped at zero because the player's own block may be solid.
                return Math.max(0.0D, playerY - (y + 1));
            }
        }

        return playerY - minY;
    }
    
    private boolean hasValidFlightMethod(Player player) {
        return true;
    }
    
    /**
     * PLAY_ONE_MINUTE is counted in ticks, so 72000 ticks become 72000 / 20 / 60 = 60 minutes;
     * zero playtime yields 0 instead of dividing.
     */
    private double calculateBlocksPerMinute(Player player) {
        long totalPlayTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        long blocksPlaced = getAggregatedStatistic(player, Statistic.USE_ITEM);
        long blocksBroken = getAggregatedStatistic(player, Statistic.MINE_BLOCK);
        
        double minutesPlayed = totalPlayTicks > 0 ? (totalPlayTicks / 20.0) / 60.0 : 0.0;
        return minutesPlayed > 0 ? (blocksPlaced + blocksBroken) / minutesPlayed : 0;
    }
    
    /**
     * For MINE_BLOCK and USE_ITEM the per-material values are summed; materials the statistic
     * rejects throw IllegalArgumentException and are skipped, and any other failure yields 0.
     */
    private long getAggregatedStatistic(Player player, Statistic stat) {
        try {
            switch (stat) {
                case MINE_BLOCK:
                case USE_ITEM:
                    long total = 0L;
                    for (Material m : Material.values()) {
                        try {
                            total += player.getStatistic(stat, m);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    return total;
                default:
                    return player.getStatistic(stat);
            }
        } catch (Exception ex) {
            return 0L;
        }
    }
    
    /**
     * Flags a player standing on water, not in it, who is not swimming or riding. Unlike
     * isOnWaterSurface, it also passes players holding minecraft.command.fly.
     */
    private boolean isJesusHack(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        if (!plugin.getConfigManager().isJesusCheckEnabled()) {
            return false;
        }
        
        Location loc = player.getLocation();
        Block below = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        Block feet = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        
        // Requires water in the block below and none at the feet, so a player submerged to the
        // feet block is not flagged.
        boolean onWater = below.getType().toString().contains("WATER") && !feet.getType().toString().contains("WATER");
        
        return onWater && !player.isInsideVehicle() && !player.isSwimming() && !player.hasPermission("minecraft.command.fly");
    }
    
    /**
     * Flags X-Ray when two of three signals pair up: high ore rate with high ore ratio, high ore
     * rate with straight tunnelling, or high ratio with ore heights packed near the configured
     * focus level. All thresholds and windows come from ConfigManager at call time.
     */
    private String getXrayViolationReason(Player player, long now) {
        if (player.hasPermission("quarivel.exempt")) {
            return null;
        }

        BreakMonitor monitor = plugin.getBreakMonitor();
        if (monitor == null) {
            return null;
        }

        // Skip OPs and players with the X-Ray exemption
        if (player.isOp() || player.hasPermission("quarivel.exempt.xray")) {
            return null;
        }

        // Reuses the cached stats for under 1500 ms; with one task run per second, a sample taken
        // at 0 ms is reused at 1000 ms and refreshed at 2000 ms. The fetched stats object is
        // stamped with the time it was taken.
        BreakMonitor.BreakStats stats = cachedXrayStats.compute(player.getUniqueId(), (uuid, cached) -> {
            if (cached != null && now - cached.sampleTimestamp < 1500L) {
                return cached;
            }

            BreakMonitor.BreakStats latest = monitor.getRecentBreakStats(uuid, plugin.getConfigManager().getGhostWatchXraySampleWindowMs());
            latest.sampleTimestamp = now;
            return latest;
        });

        // Too few recorded breaks skips the check, so early stats from a short session cannot
        // trigger it.
        if (!stats.hasSufficientSample(plugin.getConfigManager().getGhostWatchXrayMinimumBreaks())) {
            return null;
        }

        ConfigManager cfg = plugin.getConfigManager();
        boolean highOreRate = stats.orePerHour >= cfg.getGhostWatchXrayOrePerHourThreshold();
        boolean highOreRatio = stats.oreRatio >= cfg.getGhostWatchXrayOreRatioThreshold();
        boolean focusedStraight = stats.straightness >= cfg.getGhostWatchXrayStraightnessThreshold()
                && stats.directionChanges <= cfg.getGhostWatchXrayMaxDirectionChanges();
        // Both parts must hold: a small standard deviation of ore heights and an average ore
        // height within the tolerance of the focus level.
        boolean narrowYBand = stats.oreYStdDev <= cfg.getGhostWatchXrayYStdDevThreshold()
                && Math.abs(stats.averageOreY - cfg.getGhostWatchXrayFocusYLevel()) <= cfg.getGhostWatchXrayFocusTolerance();

        // Straightness only counts with a high ore rate, and the Y band only with a high ratio; no
        // single signal flags alone.
        if ((highOreRate && highOreRatio)
                || (highOreRate && focusedStraight)
                || (highOreRatio && narrowYBand)) {
            StringBuilder reason = new StringBuilder("Possible X-Ray: ");
            reason.append(String.format("ore/hr=%.1f", stats.orePerHour));
            reason.append(", ratio=").append(String.format("%.2f", stats.oreRatio));
            reason.append(", straightness=").append(String.format("%.2f", stats.straightness));
            reason.append(", yσ=").append(String.format("%.2f", stats.oreYStdDev));
            return reason.toString();
        }

        return null;
    }
    
    /**
     * Scans a 17 by 17 by 17 cube centred on the player's block, 4913 blocks, counting ores, rare
     * ores and listed natural blocks, then adds a pattern score.
     */
    private XRayMetrics calculateXRayMetrics(Player player) {
        Location loc = player.getLocation();
        int radius = 8;
        int oreCount = 0;
        int rareOreCount = 0;
        int naturalCount = 0;
        double patternScore = 0;
        
        Set<Material> commonOres = EnumSet.of(
            Material.COAL_ORE, Material.IRON_ORE, Material.GOLD_ORE, 
            Material.REDSTONE_ORE, Material.LAPIS_ORE, Material.NETHER_QUARTZ_ORE,
            Material.NETHER_GOLD_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.DEEPSLATE_IRON_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.DEEPSLATE_REDSTONE_ORE, Material.DEEPSLATE_LAPIS_ORE
        );
        
        Set<Material> rareOres = EnumSet.of(
            Material.DIAMOND_ORE, Material.EMERALD_ORE,
            Material.DEEPSLATE_DIAMOND_ORE, Material.DEEPSLATE_EMERALD_ORE
        );
        
        Set<Material> naturalBlocks = EnumSet.of(
            Material.STONE, Material.DIRT, Material.GRASS_BLOCK, Material.SAND,
            Material.GRAVEL, Material.COBBLESTONE, Material.OAK_LOG, 
            Material.BIRCH_LOG, Material.SPRUCE_LOG, Material.ACACIA_LOG,
            Material.DARK_OAK_LOG, Material.JUNGLE_LOG, Material.DEEPSLATE,
            Material.TUFF, Material.CALCITE, Material.SMOOTH_BASALT,
            Material.ANDESITE, Material.DIORITE, Material.GRANITE
        );
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = loc.getWorld().getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    Material type = b.getType();
                    
                    if (commonOres.contains(type) || rareOres.contains(type)) {
                        oreCount++;
                        if (rareOres.contains(type)) {
                            rareOreCount++;
                        }
                    } else if (naturalBlocks.contains(type)) {
                        naturalCount++;
                    }
                }
            }
        }
        
        // Ratios fall back to 0 when their denominator is zero, so empty surroundings give zero
        // rather than dividing by zero.
        double oreRatio = naturalCount > 0 ? (double) oreCount / naturalCount : 0;
        double rareOreRatio = oreCount > 0 ? (double) rareOreCount / oreCount : 0;
        
        // Check for ore patterns around the player
        patternScore = calculatePatternScore(loc, commonOres, rareOres);
        
        return new XRayMetrics(oreCount, rareOreCount, naturalCount, oreRatio, rareOreRatio, patternScore);
    }
    
    private double calculatePatternScore(Location loc, Set<Material> commonOres, Set<Material> rareOres) {
        // Scores ore lines through the location along each axis and nearby rare ore clusters
        double score = 0;
        
        int straightLineCount = 0;
        int clusterCount = 0;
        
        // Simplified pattern detection - check for ore clusters and straight lines
        straightLineCount += checkForStraightLines(loc, commonOres, rareOres, 1, 0, 0); // X direction
        straightLineCount += checkForStraightLines(loc, commonOres, rareOres, 0, 1, 0); // Y direction
        straightLineCount += checkForStraightLines(loc, commonOres, rareOres, 0, 0, 1); // Z direction
        
        clusterCount = checkForRareOreClusters(loc, rareOres);
        
        // Each axis line adds 0.15 and each rare cluster 0.2; two lines and three clusters give
        // 0.3 + 0.6 = 0.9, and the result is capped at 1.0.
        score += straightLineCount * 0.15;
        score += clusterCount * 0.2;
        
        return Math.min(score, 1.0); // Cap at 1.0
    }
    
    /**
     * Counts consecutive ore blocks outward from the location along one axis, up to 5 each way,
     * stopping at the first non-ore in each direction. A total of 3 or more returns 1, otherwise
     * 0.
     */
    private int checkForStraightLines(Location loc, Set<Material> commonOres, Set<Material> rareOres, int dx, int dy, int dz) {
        int lineCount = 0;
        
        // Check in positive direction
        int consecutiveOres = 0;
        for (int i = 1; i <= 5; i++) {
            Block b = loc.getWorld().getBlockAt(loc.getBlockX() + dx * i, loc.getBlockY() + dy * i, loc.getBlockZ() + dz * i);
            if (commonOres.contains(b.getType()) || rareOres.contains(b.getType())) {
                consecutiveOres++;
            } else {
                break;
            }
        }
        
        // Check in negative direction
        for (int i = 1; i <= 5; i++) {
            Block b = loc.getWorld().getBlockAt(loc.getBlockX() - dx * i, loc.getBlockY() - dy * i, loc.getBlockZ() - dz * i);
            if (commonOres.contains(b.getType()) || rareOres.contains(b.getType())) {
                consecutiveOres++;
            } else {
                break;
            }
        }
        
        if (consecutiveOres >= 3) { // 3 or more consecutive ores in a line
            lineCount++;
        }
        
        return lineCount;
    }
    
    /**
     * Scans an 11 by 11 by 11 cube; each rare ore with at least 3 rare ores among its 26
     * neighbours adds one, so a single clump can be counted once per member.
     */
    private int checkForRareOreClusters(Location loc, Set<Material> rareOres) {
        int clusterCount = 0;
        int radius = 5;
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = loc.getWorld().getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (rareOres.contains(b.getType())) {
                        // Check if there are multiple rare ores close together
                        int nearbyRareOres = 0;
                        for (int x = -1; x <= 1; x++) {
                            for (int y = -1; y <= 1; y++) {
                                for (int z = -1; z <= 1; z++) {
                                    if (x == 0 && y == 0 && z == 0) continue;
                                    Block nearby = loc.getWorld().getBlockAt(loc.getBlockX() + dx + x, loc.getBlockY() + dy + y, loc.getBlockZ() + dz + z);
                                    if (rareOres.contains(nearby.getType())) {
                                        nearbyRareOres++;
                                    }
                                }
                            }
                        }
                        if (nearbyRareOres >= 3) { // If 3+ rare ores are near each other
                            clusterCount++;
                        }
                    }
                }
            }
        }
        
        return clusterCount;
    }
    
    /**
     * Flags purely on the overall break rate from BreakMonitor, after the exempt, flying and
     * game-mode exclusions.
     */
    private boolean isFastToolUsage(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        // Skip check if player is flying
        if (player.isFlying()) {
            return false;
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        if (gameMode.equals("CREATIVE") && !toolSpeedCheckCreativeMode) {
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !toolSpeedCheckAdventureMode) {
            return false;
        }
        
        // Compare the overall break rate against the tool speed threshold
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        double overallBpm = breakMonitor.getBreaksPerMinute(player.getUniqueId());
        
        return overallBpm > toolBreaksPerMinuteThreshold;
    }
    
    /**
     * Counts attacks from the timestamps recorded by onEntityDamageByEntity; with the default 28,
     * a 29th attack within one second flags.
     */
    private boolean isKillAura(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        if (gameMode.equals("CREATIVE") && !killauraCheckCreativeMode) {
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !killauraCheckAdventureMode) {
            return false;
        }
        
        UUID playerUUID = player.getUniqueId();
        
        // Check number of attacks in the last second
        List<Long> timestamps = combatTimestamps.getOrDefault(playerUUID, new ArrayList<>());
        long currentTime = System.currentTimeMillis();
        // Prunes the stored list in place when one exists, so entries older than a second are
        // dropped here as well as by the listener.
        timestamps.removeIf(timestamp -> currentTime - timestamp > 1000); // Remove timestamps older than 1 second
        
        return timestamps.size() > maxAttacksPerSecond;
    }

    /**
     * Returns the maximum-distance reason before the consistency one, so a single long hit
     * outranks repeated borderline hits.
     */
    private String getReachViolationReason(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return null;
        }

        UUID uuid = player.getUniqueId();
        ReachData data = reachDataMap.get(uuid);
        if (data == null || data.lastHitDistances.isEmpty()) {
            return null;
        }

        long now = System.currentTimeMillis();
        // Pruning can empty the list, in which case the entry is removed and nothing is reported.
        pruneReachData(data, now);
        if (data.lastHitDistances.isEmpty()) {
            reachDataMap.remove(uuid);
            return null;
        }

        double maxDistanceSquared = 0.0D;
        int suspiciousHits = 0;
        // Squares the threshold to compare with stored squares: 3.2 becomes 10.24, so a hit at 3.3
        // blocks (10.89) counts as suspicious.
        double suspiciousThresholdSquared = reachSuspiciousDistance * reachSuspiciousDistance;
        for (ReachHit hit : data.lastHitDistances) {
            if (hit.distanceSquared > maxDistanceSquared) {
                maxDistanceSquared = hit.distanceSquared;
            }
            if (hit.distanceSquared >= suspiciousThresholdSquared) {
                suspiciousHits++;
            }
        }

        if (maxDistanceSquared <= 0.0D) {
            return null;
        }

        double maxDistance = Math.sqrt(maxDistanceSquared);
        // A single hit at 3.6 blocks within the last 3000 ms exceeds the default 3.5 and flags on
        // its own.
        if (maxDistance > reachMaxDistance) {
            return "Possible reach hack: " + String.format("%.2f", maxDistance) + " blocks";
        }

        // With defaults, five hits at or beyond 3.2 blocks within 3 seconds flag even if none
        // passes 3.5.
        if (suspiciousHits >= reachSuspiciousCount) {
            return "Consistent reach beyond " + String.format("%.2f", reachSuspiciousDistance) + " blocks (" + suspiciousHits + " hits)";
        }

        return null;
    }

    /**
     * Flags a nuker when a recent break sample shows both a high blocks-per-second rate and many
     * distinct materials, using the same 1500 ms stats cache pattern as the X-Ray check with its
     * own window and minimum break count.
     */
    private String getNukerViolationReason(Player player, long now) {
        if (player.hasPermission("quarivel.exempt")) {
            return null;
        }

        // Skip flying players
        if (player.isFlying()) {
            return null;
        }

        BreakMonitor monitor = plugin.getBreakMonitor();
        if (monitor == null) {
            return null;
        }

        BreakMonitor.BreakStats stats = cachedNukerStats.compute(player.getUniqueId(), (uuid, cached) -> {
            if (cached != null && now - cached.sampleTimestamp < 1500L) {
                return cached;
            }

            BreakMonitor.BreakStats latest = monitor.getRecentBreakStats(uuid, plugin.getConfigManager().getGhostWatchNukerSampleWindowMs());
            latest.sampleTimestamp = now;
            return latest;
        });

        if (!stats.hasSufficientSample(plugin.getConfigManager().getGhostWatchNukerMinimumBreaks())) {
            return null;
        }

        ConfigManager cfg = plugin.getConfigManager();
        double blocksPerSecond = stats.blocksPerSecond;
        // Speed alone, such as fast mining of one material, does not flag without the material
        // spread.
        boolean highSpeed = blocksPerSecond >= cfg.getGhostWatchNukerBlocksPerSecondThreshold();
        boolean wideSpread = stats.uniqueMaterials >= cfg.getGhostWatchNukerMaterialSpreadThreshold();

        // Require both high speed and wide material spread
        if (highSpeed && wideSpread) {
            return "Possible Nuker: blocks/s=" + String.format("%.1f", blocksPerSecond)
                    + " materials=" + stats.uniqueMaterials;
        }

        return null;
    }
    
    /**
     * Needs an overall rate above 80 per minute plus the consistency test from
     * isBreakingBlocksConsistently.
     */
    private boolean isAutomaticMining(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        // Skip check if player is flying
        if (player.isFlying()) {
            return false;
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        if (gameMode.equals("CREATIVE") && !toolSpeedCheckCreativeMode) {
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !toolSpeedCheckAdventureMode) {
            return false;
        }
        
        // Check if the player is breaking blocks at consistent intervals and speeds
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        double overallBpm = breakMonitor.getBreaksPerMinute(player.getUniqueId());
        
        // AutoMine typically maintains consistent breaking speed
        if (overallBpm > 80 && isBreakingBlocksConsistently(player)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Collects the per-material rate for every material with a positive rate; with more than five,
     * it flags when their population standard deviation is below 5.0.
     */
    private boolean isBreakingBlocksConsistently(Player player) {
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        
        // Collect break rates per material
        List<Double> breakRates = new ArrayList<>();
        for (Material material : Material.values()) {
            double rate = breakMonitor.getBreaksPerMinuteForMaterial(player.getUniqueId(), material);
            if (rate > 0) {
                breakRates.add(rate);
            }
        }
        
        // If there are more than 5 different materials being broken consistently, it's likely automining
        if (breakRates.size() > 5) {
            // Calculate standard deviation to see if breaking rates are consistent
            double sum = 0;
            for (double rate : breakRates) {
                sum += rate;
            }
            // Example: six materials at 20, 22, 18, 21, 19 and 20 per minute average 20 with a
            // deviation near 1.3, which is below 5.0 and returns true.
            double average = sum / breakRates.size();
            
            double sumSquaredDifferences = 0;
            for (double rate : breakRates) {
                sumSquaredDifferences += Math.pow(rate - average, 2);
            }
            double standardDeviation = Math.sqrt(sumSquaredDifferences / breakRates.size());
            
            // If standard deviation is low (consistent), it's likely automatic mining
            return standardDeviation < 5.0;
        }
        
        return false;
    }
    
    /**
     * Counts materials with a positive break rate and returns true above 10.
     */
    private boolean isBreakingBlocksInWideArea(Player player) {
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        
        // Count distinct block types being broken
        int differentBlockTypes = 0;
        for (Material material : Material.values()) {
            if (breakMonitor.getBreaksPerMinuteForMaterial(player.getUniqueId(), material) > 0) {
                differentBlockTypes++;
            }
        }
        
        return differentBlockTypes > 10; // Threshold for multiple block types being broken
    }
    
    /**
     * Flags either a burst, where the newest three placements span less than
     * fastPlaceBurstThresholdMs, or more than maxBlocksPerSecond placements in the last second.
     */
    private boolean isFastPlace(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        if (gameMode.equals("CREATIVE") && !fastplaceCheckCreativeMode) {
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !fastplaceCheckAdventureMode) {
            return false;
        }
        
        UUID playerUUID = player.getUniqueId();
        
        // Check number of block places in the last second
        List<Long> timestamps = placeTimestamps.getOrDefault(playerUUID, new ArrayList<>());
        long currentTime = System.currentTimeMillis();
        timestamps.removeIf(timestamp -> currentTime - timestamp > 1000); // Remove timestamps older than 1 second
        
        // Count blocks placed in the last second
        int blocksLastSecond = 0;
        // After the prune every remaining timestamp is within 1000 ms, so this count equals the
        // list size.
        for (Long ts : timestamps) {
            if (currentTime - ts <= 1000) {
                blocksLastSecond++;
            }
        }
        
        // Check for sudden bursts of placing (3 blocks within the burst threshold)
        if (timestamps.size() >= 3) {
            List<Long> sortedTimestamps = new ArrayList<>(timestamps);
            Collections.sort(sortedTimestamps);
            
            // Check if there's a burst of 3 or more blocks placed within the burst threshold
            if (sortedTimestamps.size() >= 3) {
                // Uses the last three of the sorted times; placements at 1000, 1050 and 1100 ms
                // span 100 ms, under the default 120, and flag.
                long timeForThree = sortedTimestamps.get(sortedTimestamps.size() - 1) - sortedTimestamps.get(sortedTimestamps.size() - 3);
                if (timeForThree < fastPlaceBurstThresholdMs) {
                    return true;
                }
            }
        }

        // Otherwise compare against the per-second limit
        return blocksLastSecond > maxBlocksPerSecond;
    }
    
    /**
     * Flags an overall break rate above a fixed 200 per minute after the same exclusions as
     * isFastToolUsage.
     */
    private boolean isFastBreak(Player player) {
        if (player.hasPermission("quarivel.exempt")) {
            return false;
        }
        
        // Skip check if player is flying
        if (player.isFlying()) {
            return false;
        }
        
        // Check game mode specific configurations
        String gameMode = player.getGameMode().name();
        if (gameMode.equals("CREATIVE") && !toolSpeedCheckCreativeMode) {
            return false;
        }
        if (gameMode.equals("ADVENTURE") && !toolSpeedCheckAdventureMode) {
            return false;
        }
        
        // Check if breaking blocks at an unnaturally fast rate overall
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        double overallBpm = breakMonitor.getBreaksPerMinute(player.getUniqueId());
        
        // Flag if breaking blocks at an extremely fast rate (more than 200 blocks per minute)
        if (overallBpm > 200) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Applies the per-target cooldown, records the trigger, freezes the target, and teleports each
     * online watcher not yet sent to this target. The teleport count grows on every accepted
     * trigger, even when no watcher is moved.
     */
    private void handleSuspiciousActivity(Player target, String reason) {
        if (activeStaff.isEmpty()) {
            return;
        }
        
        UUID targetUUID = target.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        Long lastTime = lastTriggerTime.get(targetUUID);
        // The cooldown seconds are multiplied in int arithmetic; with 45 the window is 45000 ms.
        if (lastTime != null && (currentTime - lastTime) < (triggerCooldownSeconds * 1000)) {
            return;
        }
        
        lastTriggerTime.put(targetUUID, currentTime);
        triggerReasons.put(targetUUID, reason);
        
        // Track teleportation count
        teleportCounts.merge(targetUUID, 1, Integer::sum);
        
        // Freezing happens before any teleport, so staff arrive at a target that can no longer
        // move away.
        freezePlayer(target);
        
        // Iterates a copy of the watch list; offline watchers are skipped and stay unmarked, so
        // they can be teleported once they are online again.
        for (UUID staffUUID : new HashSet<>(activeStaff)) {
            Set<UUID> notifiedPlayers = notifiedStaffMap.computeIfAbsent(staffUUID, k -> new HashSet<>());
            
            if (!notifiedPlayers.contains(targetUUID)) {
                Player staff = Bukkit.getPlayer(staffUUID);
                if (staff != null && staff.isOnline()) {
                    teleportStaffToTarget(staff, target, reason);
                    notifiedPlayers.add(targetUUID);
                }
            }
        }
    }
    
    /**
     * Marks the player frozen and applies Slowness and Jump Boost for Integer.MAX_VALUE ticks
     * without ambient or particle display; the actual hold comes from onPlayerMove cancelling
     * moves for frozen players.
     */
    private void freezePlayer(Player player) {
        if (!ghostWatchEnabled) {
            return;
        }
        
        UUID playerId = player.getUniqueId();
        frozenPlayers.add(playerId);
        freezeCounts.merge(playerId, 1, Integer::sum);

        // Apply strong movement freeze effects - completely immobilize the player
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 10, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, 128, false, false));
    }
    
    /**
     * Returns early while the feature is off, so a player frozen earlier keeps both the effects
     * and the frozen mark until the feature is on again.
     */
    private void unfreezePlayer(Player player) {
        if (!ghostWatchEnabled) {
            return;
        }
        
        UUID playerUUID = player.getUniqueId();
        frozenPlayers.remove(playerUUID);
        
        // Remove the movement restriction potion effects
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        
        // Remove any other freeze-related potion effects we might have applied
        for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            // Repeats the removal over the active effects to catch any remaining Slowness or Jump
            // Boost.
            if (effect.getType().equals(PotionEffectType.SLOWNESS) || 
                effect.getType().equals(PotionEffectType.JUMP_BOOST)) {
                player.removePotionEffect(effect.getType());
            }
        }
        
        // Reset the player's velocity to stop any momentum
        player.setVelocity(player.getVelocity().zero());
        
        // Send a message to the player that they've been unfrozen
        player.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&aYou have been unfrozen and can move freely again."));
        
        // Remove this player from all staff notification sets so they can be teleported again if needed
        for (Set<UUID> notifiedPlayers : notifiedStaffMap.values()) {
            // Lets every watcher be teleported to this player again on a later trigger.
            notifiedPlayers.remove(playerUUID);
        }
        
        // Update the player's walk speed to default
        player.setWalkSpeed(0.2f); // Default walk speed
    }
    
    /**
     * Places staff 2 blocks above the target's position, facing the opposite way; a target facing
     * yaw 90 gives staff yaw 270. The location is cloned so the target's own location is not
     * changed.
     */
    private void teleportStaffToTarget(Player staff, Player target, String reason) {
        Location targetLocation = target.getLocation().clone();
        targetLocation.setYaw(target.getLocation().getYaw() + 180);
        targetLocation.setY(targetLocation.getY() + 2);
        
        staff.teleport(targetLocation);
        
        staff.sendMessage(MessageUtils.colorize(plugin.getConfigManager().getPrefix() + "&c[SPECTATOR TRIGGER] &e" + target.getName() + " &7detected for: &f" + reason));
        staff.sendTitle(MessageUtils.colorize("&cSUSPICIOUS ACTIVITY"), 
                       MessageUtils.colorize("&e" + target.getName() + " &7- " + reason), 10, 70, 20);
    }
    
    /**
     * Frozen players have every move cancelled; other players go through the flight detector on
     * each move.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!ghostWatchEnabled) {
            return;
        }
        
        Player player = event.getPlayer();
        if (frozenPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        
        // Handle flight detection after movement
        handleFlightDetection(event);
    }
    
    /**
     * Checks on each move for time spent airborne with upward drift and no terrain below. It also
     * records launch boosts for isFlyingWithoutPermission before the airborne logic, so the boost
     * grace works even for players this detector later ignores.
     */
    private void handleFlightDetection(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!flightCheckEnabled || player.hasPermission(flightBypassPermission) || player.hasPermission("quarivel.exempt")) {
            return;
        }

        // Players allowed to fly or currently gliding return here, before any boost or air-time
        // state is recorded.
        if (player.getAllowFlight() || player.isGliding()) {
            return;
        }

        String gameMode = player.getGameMode().name();
        if ((gameMode.equals("CREATIVE") && !flightCheckCreativeMode) ||
                (gameMode.equals("ADVENTURE") && !flightCheckAdventureMode)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        double deltaY = to.getY() - from.getY();
        
        // Record large upward movements as launch boosts
        if (deltaY > 0.6) {
            // An upward step larger than 0.6 blocks in one move is stored as a launch boost and
            // starts the external launch grace.
            lastLaunchBoostTime.put(uuid, System.currentTimeMillis());
        }
        lastPosition.put(uuid, to.clone());

        // Uses the block-based ground test below rather than the client's on-ground flag.
        boolean isOnGround = isPlayerOnGround(player);

        if (!isOnGround) {
            Long airStart = airTimeStart.get(uuid);
            if (airStart == null) {
                airTimeStart.put(uuid, System.currentTimeMillis());
                accumulatedVerticalMovement.put(uuid, 0.0D);
            }

            // Sums signed vertical deltas, so climbing 3 blocks and then falling 1 leaves 2.0.
            double accumulated = accumulatedVerticalMovement.getOrDefault(uuid, 0.0D) + deltaY;
            accumulatedVerticalMovement.put(uuid, accumulated);

            long airTime = System.currentTimeMillis() - airTimeStart.get(uuid);
            // Needs more than 3000 ms airborne, a net rise above 2.0 blocks, and nothing solid
            // within three blocks below; the trigger then goes through handleSuspiciousActivity's
            // cooldown and watch-list checks.
            if (airTime > 3000 && accumulated > 2.0D && isElevatingWithoutTouchingTerrain(player)) {
                handleSuspiciousActivity(player, "Advanced flight detection: sustained flight without terrain contact");
            }
        } else {
            // Landing resets both values, so the next airborne stretch starts from zero.
            airTimeStart.remove(uuid);
            accumulatedVerticalMovement.remove(uuid);
        }
    }
    
    /**
     * Treats the player as grounded when the block below is solid, water or lava, or when any
     * block in the 3 by 3 area one level below is solid, which covers standing on an edge.
     */
    private boolean isPlayerOnGround(Player player) {
        Location loc = player.getLocation();
        Block standingBlock = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        Material material = standingBlock.getType();

        // Check the block directly below the player
        if (material.isSolid() || material == Material.WATER || material == Material.LAVA) {
            return true;
        }

        // Check a broader area around the player for solid blocks
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Block block = loc.getWorld().getBlockAt(loc.getBlockX() + x, loc.getBlockY() - 1, loc.getBlockZ() + z);
                if (block.getType().isSolid()) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Runs at MONITOR and ignores cancelled hits, so only attacks that went through are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!ghostWatchEnabled) {
            return;
        }
        
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            UUID playerUUID = player.getUniqueId();
            
            List<Long> timestamps = combatTimestamps.computeIfAbsent(playerUUID, k -> new ArrayList<>());
            timestamps.add(System.currentTimeMillis());
            
            // Keep only timestamps from the last 5 seconds to avoid memory issues
            long currentTime = System.currentTimeMillis();
            // Keeps 5 seconds of attack times, more than the one second isKillAura counts.
            timestamps.removeIf(timestamp -> currentTime - timestamp > 5000);
            
            // Track reach distance of direct hits outside creative; creative reach is longer and
            // a sweep also hurts mobs beyond the main target
            org.bukkit.entity.Entity victim = event.getEntity();
            // Reach is recorded only for direct melee hits on living entities by non-creative
            // players; other causes such as sweeps are skipped.
            if (victim instanceof org.bukkit.entity.LivingEntity && !player.getGameMode().name().equals("CREATIVE")
                    && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                org.bukkit.entity.LivingEntity livingVictim = (org.bukkit.entity.LivingEntity) victim;
                Location playerEye = player.getEyeLocation();
                Location targetEye = livingVictim.getEyeLocation();
                // Measured eye to eye, so a target standing at 3 blocks horizontally with a
                // different eye height yields a slightly different value.
                double distanceSquared = playerEye.distanceSquared(targetEye);
                ReachData data = reachDataMap.computeIfAbsent(playerUUID, k -> new ReachData());
                data.lastHitDistances.add(new ReachHit(currentTime, distanceSquared));
                pruneReachData(data, currentTime);

                // Limit stored data to avoid growing indefinitely between prunes
                if (data.lastHitDistances.size() > 50) {
                    // Drops the oldest hit once more than 50 remain after pruning.
                    data.lastHitDistances.remove(0);
                }
            }
        }
    }
    
    /**
     * Records placement times at MONITOR for uncancelled placements; isFastPlace reads them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!ghostWatchEnabled) {
            return;
        }
        
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        List<Long> timestamps = placeTimestamps.computeIfAbsent(playerUUID, k -> new ArrayList<>());
        timestamps.add(System.currentTimeMillis());
        
        // Keep only timestamps from the last 5 seconds to avoid memory issues
        long currentTime = System.currentTimeMillis();
        timestamps.removeIf(timestamp -> currentTime - timestamp > 5000);
    }
    
    // Freeze and teleport counts per player
    public int getFreezeCount(UUID playerUUID) {
        // Zero for players never frozen.
        return freezeCounts.getOrDefault(playerUUID, 0);
    }
    
    public int getTeleportCount(UUID playerUUID) {
        return teleportCounts.getOrDefault(playerUUID, 0);
    }

    /**
     * Returns the largest distance among hits in the last 3000 ms, or 0 when none remain; pruning
     * here also empties or removes the stored entry.
     */
    public double getMaxRecentReachDistance(UUID playerUUID) {
        ReachData data = reachDataMap.get(playerUUID);
        if (data == null || data.lastHitDistances.isEmpty()) {
            return 0.0D;
        }

        long now = System.currentTimeMillis();
        pruneReachData(data, now);
        if (data.lastHitDistances.isEmpty()) {
            reachDataMap.remove(playerUUID);
            return 0.0D;
        }

        double max = 0.0D;
        for (ReachHit hit : data.lastHitDistances) {
            if (hit.distanceSquared > max) {
                max = hit.distanceSquared;
            }
        }

        return max <= 0.0D ? 0.0D : Math.sqrt(max);
    }

    /**
     * Counts hits from the last 3000 ms at or beyond reachSuspiciousDistance, with the same
     * pruning side effect as the reach check.
     */
    public int getRecentReachSuspiciousHits(UUID playerUUID) {
        ReachData data = reachDataMap.get(playerUUID);
        if (data == null || data.lastHitDistances.isEmpty()) {
            return 0;
        }

        long now = System.currentTimeMillis();
        pruneReachData(data, now);
        if (data.lastHitDistances.isEmpty()) {
            reachDataMap.remove(playerUUID);
            return 0;
        }

        double thresholdSquared = reachSuspiciousDistance * reachSuspiciousDistance;
        int count = 0;
        for (ReachHit hit : data.lastHitDistances) {
            if (hit.distanceSquared >= thresholdSquared) {
                count++;
            }
        }

        return count;
    }
    
    // Last time a launch boost was seen per player
    private final Map<UUID, Long> lastLaunchBoostTime = new HashMap<>();
    
    /**
     * True when any rare ore was counted and the location is above Y=50.
     */
    private boolean isMiningAtUnrealisticDepths(Location loc, XRayMetrics metrics) {
        // Flag rare ores near the player when above Y=50
        if (metrics.rareOreCount > 0 && loc.getY() > 50) {
            return true;
        }
        
        return false;
    }
    
    private static class XRayMetrics {
        final int nearbyOreCount;
        final int rareOreCount;
        final int naturalBlockCount;
        final double oreRatio;
        final double rareOreRatio;
        final double patternScore;
        
        XRayMetrics(int nearbyOreCount, int rareOreCount, int naturalBlockCount, 
                   double oreRatio, double rareOreRatio, double patternScore) {
            this.nearbyOreCount = nearbyOreCount;
            this.rareOreCount = rareOreCount;
            this.naturalBlockCount = naturalBlockCount;
            this.oreRatio = oreRatio;
            this.rareOreRatio = rareOreRatio;
            this.patternScore = patternScore;
        }
    }
    
    /**
     * Sums per-minute break rates of diamond, emerald and ancient debris materials; 0 when no
     * BreakMonitor is available.
     */
    private double getRareOreBreakRate(Player player) {
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        if (breakMonitor == null) {
            return 0.0;
        }
        
        UUID uuid = player.getUniqueId();
        double total = 0.0;
        
        // Get break rates for valuable ores specifically
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DIAMOND_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_DIAMOND_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.EMERALD_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_EMERALD_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.ANCIENT_DEBRIS);
        
        return total;
    }
    
    /**
     * Sums per-minute break rates of the listed common ore materials, including copper; 0 when no
     * BreakMonitor is available.
     */
    private double getCommonOreBreakRate(Player player) {
        BreakMonitor breakMonitor = plugin.getBreakMonitor();
        if (breakMonitor == null) {
            return 0.0;
        }
        
        UUID uuid = player.getUniqueId();
        double total = 0.0;
        
        // Get break rates for common ores
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.IRON_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_IRON_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.GOLD_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_GOLD_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.REDSTONE_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_REDSTONE_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.LAPIS_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_LAPIS_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.COAL_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_COAL_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.NETHER_QUARTZ_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.NETHER_GOLD_ORE);
        
        // Copper ores
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.COPPER_ORE);
        total += breakMonitor.getBreaksPerMinuteForMaterial(uuid, Material.DEEPSLATE_COPPER_ORE);
        
        return total;
    }
    
    /**
     * Needs at least 5 recorded locations before running the straight-line test against the listed
     * valuable ores.
     */
    private boolean isMovingInStraightLinesToOres(Player player) {
        // Analyzes recent movement for straight paths that might indicate X-Ray usage
        UUID playerUUID = player.getUniqueId();
        List<Location> locations = playerLocations.get(playerUUID);
        
        if (locations == null || locations.size() < 5) {
            return false;
        }
        
        Set<Material> valuableOres = EnumSet.of(
            Material.DIAMOND_ORE,
            Material.EMERALD_ORE,
            Material.GOLD_ORE,
            Material.DEEPSLATE_DIAMOND_ORE,
            Material.DEEPSLATE_EMERALD_ORE,
            Material.DEEPSLATE_GOLD_ORE
        );
        
        // Check if movement is in straight lines towards ore blocks
        return isMovingInStraightLinePattern(locations, valuableOres, player.getWorld());
    }
    
    /**
     * Walks consecutive triples of locations, comparing the direction of each pair of steps. It
     * returns true as soon as a near-parallel pair points at a valuable ore within 10 blocks, or
     * at the end if at least 3 such pairs were found.
     */
    private boolean isMovingInStraightLinePattern(List<Location> locations, Set<Material> valuableOres, World world) {
        // Analyze movement to see if it follows straight paths towards ore blocks
        int straightLineSegments = 0;
        
        for (int i = 1; i < locations.size() - 1; i++) {
            Location prev = locations.get(i - 1);
            Location current = locations.get(i);
            Location next = locations.get(i + 1);
            
            // Check if the movement from prev->current->next is approximately straight
            org.bukkit.util.Vector segment1 = current.toVector().subtract(prev.toVector());
            org.bukkit.util.Vector segment2 = next.toVector().subtract(current.toVector());
            
            // Zero-length steps, such as two identical samples, are skipped because they have no
            // direction to normalize.
            if (segment1.length() > 0 && segment2.length() > 0) {
                segment1.normalize();
                segment2.normalize();
                
                // Calculate angle between segments
                double dotProduct = segment1.dot(segment2);
                
                // If vectors are roughly parallel (angle close to 0), it's a straight line
                if (dotProduct > 0.95) { // Roughly within ~18 degrees of being parallel
                    // A dot product above 0.95 between unit vectors means the two steps differ by
                    // less than about 18 degrees.
                    straightLineSegments++;
                    
                    // Check if the line leads towards ore blocks
                    if (isLineLeadingToOres(current, segment1, valuableOres, world)) {
                        return true;
                    }
                }
            }
        }
        
        return straightLineSegments >= 3; // At least 3 straight segments indicates possible pattern
    }
    
    /**
     * The direction is a unit vector here, so each step moves about one block, checking up to 10
     * blocks ahead of the start location.
     */
    private boolean isLineLeadingToOres(Location startLocation, org.bukkit.util.Vector direction, Set<Material> valuableOres, World world) {
        // Check if continuing in this direction would lead towards ore blocks
        int checkDistance = 10; // Check up to 10 blocks in the direction
        
        for (int i = 1; i <= checkDistance; i++) {
            // Clones both the location and the vector so the caller's objects stay unchanged
            // across iterations.
            Location checkLocation = startLocation.clone().add(direction.clone().multiply(i));
            Block block = world.getBlockAt(checkLocation);
            
            if (valuableOres.contains(block.getType())) {
                return true;
            }
        }
        
        return false;
    }
}
