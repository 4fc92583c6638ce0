/*
 * Keeps locks on chunks in memory, keyed by "world,x,z", with one ChunkLock entry per chunk so
 * that a lookup tests a single key. A lock is made either around a centre chunk, covering a square
 * whose size comes from the config, or across a rectangle picked with a wand item, whose two
 * corners are stored per player name. A lock with a positive duration gets a scheduled task that
 * removes it, and expired entries are also dropped when they are looked up, listed or cleaned up.
 * A repeating timer, started in the constructor and restarted by reload, draws particles in every
 * live locked chunk. Staff with the chunklock permission are told of locks, unlocks and expiries.
 */
package com.quarivel.managers;

import com.quarivel.QuariVel;
import com.quarivel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ChunkLockManager {
    
    private final QuariVel plugin;
    /**
     * The key is "world,chunkX,chunkZ", the same string ChunkLock.getKey builds. Each chunk of an
     * area lock holds its own ChunkLock, whose coordinates are that chunk's and not the centre's.
     */
    private final Map<String, ChunkLock> lockedChunks = new ConcurrentHashMap<>();
    /**
     * Expiry tasks are stored under the same keys as lockedChunks, so an unlock can cancel the
     * task of each chunk it frees.
     */
    private final Map<String, BukkitTask> expirationTasks = new ConcurrentHashMap<>();
    /**
     * Wand corners, keyed by player name; an entry is made on first use and later cleared in
     * place.
     */
    private final Map<String, PlayerSelection> playerSelections = new ConcurrentHashMap<>();
    /**
     * Repeating particle timer; it is null when particles were disabled at start, and after
     * shutdown.
     */
    private BukkitTask particleTask;
    /**
     * Marks wand items in their persistent data, so isWand knows them whatever their name or lore.
     */
    private final NamespacedKey wandKey;
    
    public ChunkLockManager(QuariVel plugin) {
        this.plugin = plugin;
        this.wandKey = new NamespacedKey(plugin, "chunklock_wand");
        // The particle timer starts at once, so the plugin's config must already be readable when
        // the manager is built.
        startParticleTask();
    }
    
    /**
     * Two corner locations picked with the wand; either may be null until it is set, and
     * lockSelectedArea needs both.
     */
    public static class PlayerSelection {
        private Location pos1;
        private Location pos2;
        
        public Location getPos1() { return pos1; }
        public void setPos1(Location pos1) { this.pos1 = pos1; }
        
        public Location getPos2() { return pos2; }
        public void setPos2(Location pos2) { this.pos2 = pos2; }
        
        public boolean isComplete() {
            return pos1 != null && pos2 != null;
        }
        
        public void clear() {
            pos1 = null;
            pos2 = null;
        }
    }
    
    /**
     * One locked chunk: who locked it, when, for how many seconds, and the area size of the lock
     * it belongs to. A duration of zero or below means it never expires.
     */
    public static class ChunkLock {
        private final int chunkX;
        private final int chunkZ;
        private final String worldName;
        private final String lockedBy;
        private final long lockedAt;
        private final long duration;
        private final int areaSize;
        
        public ChunkLock(int chunkX, int chunkZ, String worldName, String lockedBy, long duration, int areaSize) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.worldName = worldName;
            this.lockedBy = lockedBy;
            this.lockedAt = System.currentTimeMillis();
            this.duration = duration;
            this.areaSize = areaSize;
        }
        
        public String getKey() {
            return worldName + "," + chunkX + "," + chunkZ;
        }
        
        /**
         * Tests whether chunk x,z lies in the square centred on this chunk. With areaSize 3,
         * halfSize is 1, so for chunk 10,5 x must be 9 to 11 and z must be 4 to 6. An even size
         * such as 4 gives halfSize 2, which is a 5 by 5 square.
         */
        public boolean isInArea(int x, int z) {
            int halfSize = areaSize / 2;
            return x >= chunkX - halfSize && x <= chunkX + halfSize &&
                   z >= chunkZ - halfSize && z <= chunkZ + halfSize;
        }
        
        public long getExpirationTime() {
            // Duration is in seconds, so 60 gives lockedAt plus 60000 ms; a lock with no duration
            // reports 0.
            return duration > 0 ? lockedAt + (duration * 1000) : 0;
        }
        
        public boolean isExpired() {
            // A timed lock counts as expired from the very millisecond it reaches its expiration
            // time.
            return duration > 0 && System.currentTimeMillis() >= getExpirationTime();
        }
        
        // Getters
        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
        public String getWorldName() { return worldName; }
        public String getLockedBy() { return lockedBy; }
        public long getLockedAt() { return lockedAt; }
        public long getDuration() { return duration; }
        public int getAreaSize() { return areaSize; }
    }
    
    public boolean isChunkLocked(Chunk chunk) {
        return isChunkLocked(chunk.getX(), chunk.getZ(), chunk.getWorld().getName());
    }
    
    /**
     * Every chunk of a lock has an entry of its own, so only the chunk's own entry is tested.
     */
    public boolean isChunkLocked(int chunkX, int chunkZ, String worldName) {
        // An expired entry counts as unlocked, since getChunkLock removes it and returns null.
        return getChunkLock(chunkX, chunkZ, worldName) != null;
    }
    
    public boolean lockChunk(int chunkX, int chunkZ, String worldName, String playerName, long duration) {
        // The area size comes from the config with a default of 3, which gives a 3 by 3 square of
        // chunks centred on the given one.
        return lockChunk(chunkX, chunkZ, worldName, playerName, duration, plugin.getConfig().getInt("chunklock.area-size", 3));
    }

    /**
     * Works in two passes, so an area is either locked as a whole or left as it was. The first
     * pass fails on any live lock in the square, and the second writes one entry per chunk. With
     * halfSize 1 and centre 4,7, the keys run over x 3 to 5 and z 6 to 8, which is nine entries.
     */
    private boolean lockChunk(int chunkX, int chunkZ, String worldName, String playerName, long duration, int areaSize) {
        int halfSize = areaSize / 2;
        
        // Check if any chunk in the area is already locked
        for (int dx = -halfSize; dx <= halfSize; dx++) {
            for (int dz = -halfSize; dz <= halfSize; dz++) {
                String key = worldName + "," + (chunkX + dx) + "," + (chunkZ + dz);
                if (lockedChunks.containsKey(key)) {
                    // Check if existing lock is expired
                    ChunkLock existing = lockedChunks.get(key);
                    // Expired entries found on the way are dropped, so they do not block the new
                    // lock.
                    if (existing != null && !existing.isExpired()) {
                        return false; // Already locked
                    }
                    // Remove expired lock
                    lockedChunks.remove(key);
                }
            }
        }
        
        // Lock all chunks in the area
        for (int dx = -halfSize; dx <= halfSize; dx++) {
            for (int dz = -halfSize; dz <= halfSize; dz++) {
                int currentX = chunkX + dx;
                int currentZ = chunkZ + dz;
                String key = worldName + "," + currentX + "," + currentZ;
                
                // Each entry records its own chunk coordinates, so an expiry notice names that
                // chunk and not the centre.
                ChunkLock lock = new ChunkLock(currentX, currentZ, worldName, playerName, duration, areaSize);
                lockedChunks.put(key, lock);
                
                // Schedule expiration if duration is set
                if (duration > 0) {
                    // Every chunk gets its own timer, so an area of nine chunks schedules nine
                    // tasks.
                    scheduleExpiration(lock);
                }
            }
        }
        
        // Notify staff if enabled
        if (plugin.getConfig().getBoolean("chunklock.notify-staff", true)) {
            // One notice goes out for the whole area, and it names the centre chunk.
            notifyStaff(playerName, "locked", chunkX, chunkZ, worldName);
        }
        
        return true;
    }
    
    /**
     * Removes every entry in the square around the given chunk, using the configured area size and
     * whoever locked it, and cancels each freed chunk's timer. Returns true if at least one entry
     * was there.
     */
    public boolean unlockChunk(int chunkX, int chunkZ, String worldName) {
        int areaSize = plugin.getConfig().getInt("chunklock.area-size", 3);
        int halfSize = areaSize / 2;
        boolean unlockedAny = false;
        ChunkLock firstLock = null;
        
        // Unlock all chunks in the area
        for (int dx = -halfSize; dx <= halfSize; dx++) {
            for (int dz = -halfSize; dz <= halfSize; dz++) {
                int currentX = chunkX + dx;
                int currentZ = chunkZ + dz;
                String key = worldName + "," + currentX + "," + currentZ;
                
                ChunkLock lock = lockedChunks.remove(key);
                if (lock != null) {
                    unlockedAny = true;
                    if (firstLock == null) {
                        firstLock = lock; // Keep track of first lock for notification
                    }
                    
                    // Cancel expiration task
                    BukkitTask task = expirationTasks.remove(key);
                    if (task != null) {
                        task.cancel();
                    }
                }
            }
        }
        
        // Notify staff if we unlocked anything
        if (unlockedAny && plugin.getConfig().getBoolean("chunklock.notify-staff", true) && firstLock != null) {
            // The notice names whoever made the first entry found, scanning x and then z from the
            // lowest corner.
            notifyStaff(firstLock.getLockedBy(), "unlocked", chunkX, chunkZ, worldName);
        }
        
        return unlockedAny;
    }
    
    public boolean unlockChunk(Chunk chunk) {
        return unlockChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName());
    }
    
    public ChunkLock getChunkLock(Chunk chunk) {
        return getChunkLock(chunk.getX(), chunk.getZ(), chunk.getWorld().getName());
    }
    
    /**
     * An expired lock is removed as a side effect through unlockChunk, which frees the configured
     * square around this chunk, and the caller gets null.
     */
    public ChunkLock getChunkLock(int chunkX, int chunkZ, String worldName) {
        String key = worldName + "," + chunkX + "," + chunkZ;
        ChunkLock lock = lockedChunks.get(key);
        
        if (lock != null && lock.isExpired()) {
            unlockChunk(chunkX, chunkZ, worldName);
            return null;
        }
        
        return lock;
    }
    
    /**
     * Drops expired entries and their task references first. It then returns the map's live values
     * view, so later locks and unlocks show through to callers.
     */
    public Collection<ChunkLock> getAllLocks() {
        // Clean up expired locks
        lockedChunks.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired()) {
                expirationTasks.remove(entry.getKey());
                return true;
            }
            return false;
        });
        
        return lockedChunks.values();
    }
    
    public boolean canPlayerBypass(Player player, Chunk chunk) {
        // Bypass depends only on holding the configured permission node, whose default is
        // quarivel.chunklock.bypass.
        return player.hasPermission(plugin.getConfig().getString("chunklock.bypass-permission", "quarivel.chunklock.bypass"));
    }

    // Wand helpers
    public ItemStack createWand() {
        // The wand is a plain stick. Only the boolean under wandKey, set when meta exists, makes
        // isWand accept it, so a renamed wand still counts and a look-alike stick does not.
        ItemStack wand = new ItemStack(Material.STICK);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtils.colorize("&6ChunkLock Wand"));
            List<String> lore = Arrays.asList(
                MessageUtils.colorize("&7Left-click to set position 1"),
                MessageUtils.colorize("&7Right-click to set position 2"),
                MessageUtils.colorize("&7Use &e/mx chunklock lock &7to lock the selected area")
            );
            meta.setLore(lore);
            PersistentDataContainer data = meta.getPersistentDataContainer();
            data.set(wandKey, PersistentDataType.BOOLEAN, true);
            wand.setItemMeta(meta);
        }
        return wand;
    }

    public boolean isWand(ItemStack item) {
        // Items without meta, such as a fresh stack, are never wands.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        PersistentDataContainer data = meta.getPersistentDataContainer();
        return data.has(wandKey, PersistentDataType.BOOLEAN);
    }

    public PlayerSelection getPlayerSelection(String playerName) {
        // Creates an empty selection on the first request, so callers never get null. Because this
        // is a ConcurrentHashMap, a null name throws.
        return playerSelections.computeIfAbsent(playerName, k -> new PlayerSelection());
    }

    public void setPlayerPos1(String playerName, Location location) {
        PlayerSelection selection = getPlayerSelection(playerName);
        selection.setPos1(location);
    }

    public void setPlayerPos2(String playerName, Location location) {
        PlayerSelection selection = getPlayerSelection(playerName);
        selection.setPos2(location);
    }

    /**
     * Every chunk between the two corners is locked on its own, with no area around it. Any
     * failure stops the loop, but chunks already locked stay locked and the selection is kept.
     */
    public boolean lockSelectedArea(String playerName, long duration) {
        // Uses get rather than getPlayerSelection, so no entry is made for a player who never used
        // the wand.
        PlayerSelection selection = playerSelections.get(playerName);
        if (selection == null || !selection.isComplete()) {
            return false;
        }

        Location pos1 = selection.getPos1();
        Location pos2 = selection.getPos2();
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            return false;
        }

        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives.
        // Block -1 gives chunk -1 and block 17 gives chunk 1, so a selection from -1 to 17 covers
        // chunks -1 to 1 on that axis.
        int minChunkX = Math.min(pos1.getBlockX() >> 4, pos2.getBlockX() >> 4);
        int maxChunkX = Math.max(pos1.getBlockX() >> 4, pos2.getBlockX() >> 4);
        int minChunkZ = Math.min(pos1.getBlockZ() >> 4, pos2.getBlockZ() >> 4);
        int maxChunkZ = Math.max(pos1.getBlockZ() >> 4, pos2.getBlockZ() >> 4);

        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                // Area size 1 gives halfSize 0, so each call checks and locks exactly one chunk.
                if (!lockChunk(x, z, pos1.getWorld().getName(), playerName, duration, 1)) {
                    return false;
                }
            }
        }

        // The corners are cleared only after every chunk in the rectangle is locked.
        selection.clear();
        return true;
    }

    public void clearPlayerSelection(String playerName) {
        PlayerSelection selection = playerSelections.get(playerName);
        if (selection != null) selection.clear();
    }
    
    /**
     * Expiry runs on the server thread after duration times 20 ticks, the server's ticks per
     * second, so 60 seconds gives 1200 ticks.
     */
    private void scheduleExpiration(ChunkLock lock) {
        String key = lock.getKey();
        long delay = lock.getDuration() * 20L; // Convert to ticks
        
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Only this lock's own entry is removed; a new lock on the same key stays.
                if (lockedChunks.remove(key, lock)) {
                    // The notice names "System" as the actor and gives this chunk's own
                    // coordinates.
                    notifyStaff("System", "expired", lock.getChunkX(), lock.getChunkZ(), lock.getWorldName());
                    expirationTasks.remove(key);
                }
            }
        }.runTaskLater(plugin, delay);
        
        // Stored under the chunk's key, so unlockChunk and shutdown can cancel it.
        expirationTasks.put(key, task);
    }
    
    private void notifyStaff(String playerName, String action, int chunkX, int chunkZ, String worldName) {
        // The placeholders {player}, {action}, {coords} and {world} are replaced literally before
        // colour codes are applied. The coords are chunk coordinates, not block coordinates.
        String format = plugin.getConfig().getString("chunklock.staff-notification", "&8[&6ChunkLock&8] &e{player} &7{action} chunk at &f{coords} &7in &f{world}");
        String coords = chunkX + "," + chunkZ;
        
        String message = format
                .replace("{player}", playerName)
                .replace("{action}", action)
                .replace("{coords}", coords)
                .replace("{world}", worldName);
        
        String coloredMessage = MessageUtils.colorize(message);
        
        // Notify online staff
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Only online players holding quarivel.chunklock see the message; the console line is
            // written either way.
            if (player.hasPermission("quarivel.chunklock")) {
                player.sendMessage(coloredMessage);
            }
        }
        
        // Also log to console
        plugin.getLogger().info("[ChunkLock] " + playerName + " " + action + " chunk at " + coords + " in " + worldName);
    }
    
    /**
     * Keys are collected before any removal, so the map is not changed during the scan.
     */
    public void cleanupExpiredLocks() {
        List<String> toRemove = new ArrayList<>();
        
        for (Map.Entry<String, ChunkLock> entry : lockedChunks.entrySet()) {
            if (entry.getValue().isExpired()) {
                toRemove.add(entry.getKey());
            }
        }
        
        for (String key : toRemove) {
            // If a scheduled task removed the entry first, remove returns null and no second
            // notice goes out. A task that runs later finds its entry gone and stays silent.
            ChunkLock lock = lockedChunks.remove(key);
            if (lock != null) {
                notifyStaff(lock.getLockedBy(), "expired", lock.getChunkX(), lock.getChunkZ(), lock.getWorldName());
            }
            expirationTasks.remove(key);
        }
    }
    
    /**
     * Locks live only in memory, so all of them are discarded here, with their tasks cancelled
     * before the maps are emptied.
     */
    public void shutdown() {
        // Cancel particle task
        if (particleTask != null) {
            particleTask.cancel();
            particleTask = null;
        }
        
        // Cancel all expiration tasks
        for (BukkitTask task : expirationTasks.values()) {
            task.cancel();
        }
        expirationTasks.clear();
        
        // Clear locks
        lockedChunks.clear();
    }
    
    /**
     * Reload particle settings
     */
    public void reload() {
        // Cancel existing particle task
        if (particleTask != null) {
            // Cancelling first keeps a single timer running. Only the particle timer restarts;
            // existing locks and their expiry timers stay as they are.
            particleTask.cancel();
            particleTask = null;
        }
        
        // Restart particle task with new settings
        startParticleTask();
    }
    
    /**
     * The interval, in ticks, is both the first delay and the period, so 20 means once a second.
     * When particles are disabled, particleTask stays null and nothing runs until reload.
     */
    private void startParticleTask() {
        // Check if particles are enabled
        if (!plugin.getConfig().getBoolean("chunklock.particles.enabled", true)) {
            return;
        }
        
        int interval = plugin.getConfig().getInt("chunklock.particles.interval", 20);
        
        particleTask = new BukkitRunnable() {
            @Override
            public void run() {
                spawnParticlesInLockedChunks();
            }
        }.runTaskTimer(plugin, interval, interval);
    }
    
    /**
     * Reads every setting on each run, so changes to style, type, count or density apply on the
     * next run without a reload. Switching particles off stops the drawing even though the timer
     * keeps firing.
     */
    private void spawnParticlesInLockedChunks() {
        // Check if particles are enabled
        if (!plugin.getConfig().getBoolean("chunklock.particles.enabled", true)) {
            return;
        }
        
        String particleStyle = plugin.getConfig().getString("chunklock.particles.style", "chunkborder").toLowerCase();
        String particleType = plugin.getConfig().getString("chunklock.particles.type", "FLAME");
        // The count is at least 1, even if the config gives zero or less.
        int count = Math.max(1, plugin.getConfig().getInt("chunklock.particles.count", 8));
        double spread = plugin.getConfig().getDouble("chunklock.particles.spread", 0.2);
        boolean debug = plugin.getConfig().getBoolean("chunklock.particles.debug", false);
        
        // Chunk border wall particles
        int wallHeight = plugin.getConfig().getInt("chunklock.particles.chunkborder.wall-height", 4);
        int density = plugin.getConfig().getInt("chunklock.particles.chunkborder.density", 2);
        double verticalSpread = plugin.getConfig().getDouble("chunklock.particles.chunkborder.vertical-spread", 0.3);
        
        // Try to parse particle type
        Particle particle;
        try {
            // The name is upper-cased before lookup, so case does not matter; an unknown name
            // falls back to FLAME.
            particle = Particle.valueOf(particleType.toUpperCase());
        } catch (IllegalArgumentException e) {
            particle = Particle.FLAME;
        }
        
        if (debug) {
            plugin.getLogger().info("[ChunkLock Debug] Using particle: " + particle.name() + " with style: " + particleStyle);
        }
        
        int chunksWithParticles = 0;
        int totalParticles = 0;
        
        // Spawn particles for each locked chunk
        for (ChunkLock lock : lockedChunks.values()) {
            // Skip expired locks
            if (lock.isExpired()) {
                if (debug) {
                    plugin.getLogger().info("[ChunkLock Debug] Skipping expired lock: " + lock.getKey());
                }
                continue;
            }
            
            // A lock whose world is not loaded is skipped but kept in the map.
            World world = plugin.getServer().getWorld(lock.getWorldName());
            if (world == null) {
                if (debug) {
                    plugin.getLogger().info("[ChunkLock Debug] World not found: " + lock.getWorldName());
                }
                continue;
            }
            
            // Counts every area entry separately, so a 3 by 3 lock adds nine chunks.
            chunksWithParticles++;
            
            if (debug) {
                plugin.getLogger().info("[ChunkLock Debug] Spawning " + particleStyle + " particles in chunk " + 
                    lock.getChunkX() + "," + lock.getChunkZ() + " in " + lock.getWorldName());
            }
            
            // Spawn particles based on style
            if ("chunkborder".equals(particleStyle)) {
                // Chunk border wall effect
                totalParticles += spawnChunkBorderWallParticles(world, lock, particle, count, wallHeight, density, verticalSpread, debug);
            } else {
                // Default: random particles in chunk
                totalParticles += spawnRandomParticles(world, lock, particle, count, spread, debug);
            }
        }
        
        // Log summary
        if (chunksWithParticles > 0 && debug) {
            plugin.getLogger().info("[ChunkLock] Spawned " + totalParticles + " " + particle.name() + 
                " particles in " + chunksWithParticles + " chunks (style: " + particleStyle + ")");
        }
        
        if (chunksWithParticles == 0 && debug && !lockedChunks.isEmpty()) {
            plugin.getLogger().info("[ChunkLock Debug] " + lockedChunks.size() + " chunks in lockedChunks map, but none spawned particles");
        }
    }
    
    /**
     * Draws count single particles at random columns of the chunk, with x from chunkX*16 to
     * chunkX*16+15. The heights cycle from 1 to 4 above the highest block: with count 8, i 0 and 4
     * use ground+1, and i 3 and 7 use ground+4.
     */
    private int spawnRandomParticles(World world, ChunkLock lock, Particle particle, int count, double spread, boolean debug) {
        int particlesSpawned = 0;
        for (int i = 0; i < count; i++) {
            int x = (lock.getChunkX() * 16) + (int)(Math.random() * 16);
            int z = (lock.getChunkZ() * 16) + (int)(Math.random() * 16);
            int groundY = world.getHighestBlockYAt(x, z);
            
            // Spawn particles starting just above ground, going up
            int[] heights = {groundY + 1, groundY + 2, groundY + 3, groundY + 4};
            int y = heights[i % heights.length];
            
            // Heights outside the world's range are clamped to its bounds rather than skipped.
            if (y < world.getMinHeight()) y = world.getMinHeight();
            if (y > world.getMaxHeight()) y = world.getMaxHeight();
            
            Location loc = new Location(world, x + 0.5, y, z + 0.5);
            // A failed spawn is logged only in debug mode and is not counted, so the result is how
            // many calls succeeded.
            try {
                world.spawnParticle(particle, loc, 1, spread, 0.1, spread, 0.01);
                particlesSpawned++;
                
                if (debug && particlesSpawned <= 5) {
                    plugin.getLogger().info("[ChunkLock Debug] Spawned " + particle.name() + " at " + 
                        loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ());
                }
            } catch (Exception e) {
                if (debug) {
                    plugin.getLogger().warning("[ChunkLock Debug] Failed to spawn particle: " + e.getMessage());
                }
            }
        }
        return particlesSpawned;
    }
    
    /**
     * Splits the count evenly over the four edges, at least one each: count 8 gives 2 per edge and
     * count 3 gives 1. Chunk 2 spans blocks 32 to 47, so its edges sit on x or z 32 and 47.
     */
    private int spawnChunkBorderWallParticles(World world, ChunkLock lock, Particle particle, int totalCount, int wallHeight, int density, double verticalSpread, boolean debug) {
        int particlesSpawned = 0;
        int chunkX = lock.getChunkX();
        int chunkZ = lock.getChunkZ();
        
        // Chunk boundaries
        int minX = chunkX * 16;
        int maxX = minX + 15;
        int minZ = chunkZ * 16;
        int maxZ = minZ + 15;
        
        // Spawn particle walls on all four edges
        int particlesPerBorder = Math.max(1, totalCount / 4);
        
        // South edge (max Z)
        particlesSpawned += spawnVerticalWall(world, minX, maxX, maxZ, maxZ, particle, particlesPerBorder, wallHeight, density, verticalSpread, debug);
        
        // North edge (min Z)
        particlesSpawned += spawnVerticalWall(world, minX, maxX, minZ, minZ, particle, particlesPerBorder, wallHeight, density, verticalSpread, debug);
        
        // East edge (max X)
        particlesSpawned += spawnVerticalWall(world, maxX, maxX, minZ, maxZ, particle, particlesPerBorder, wallHeight, density, verticalSpread, debug);
        
        // West edge (min X)
        particlesSpawned += spawnVerticalWall(world, minX, minX, minZ, maxZ, particle, particlesPerBorder, wallHeight, density, verticalSpread, debug);
        
        return particlesSpawned;
    }
    
    /**
     * Draws count columns along one edge, each wallHeight levels high with density particles per
     * level. The defaults of 2, 4 and 2 count 16 per edge and 64 per chunk. The edge runs along X
     * when startZ equals endZ.
     */
    private int spawnVerticalWall(World world, int startX, int endX, int startZ, int endZ, Particle particle, int count, int wallHeight, int density, double verticalSpread, boolean debug) {
        int particlesSpawned = 0;
        for (int i = 0; i < count; i++) {
            // Random position along the border
            boolean isHorizontal = (startZ == endZ);
            double borderPos;
            double fixedPos;
            
            // The random position spans the full width of the blocks: startX 32 and endX 47 give
            // 32 up to just under 48.
            if (isHorizontal) {
                // Border running along X (north/south edge)
                borderPos = startX + Math.random() * (endX - startX + 1);
                fixedPos = startZ + 0.5;
            } else {
                // Border running along Z (east/west edge)
                fixedPos = startX + 0.5;
                borderPos = startZ + Math.random() * (endZ - startZ + 1);
            }
            
            // The ground height is taken at the column under the chosen point, so the walls follow
            // the terrain.
            int groundY = world.getHighestBlockYAt((int)(isHorizontal ? borderPos : fixedPos), 
                                                   (int)(isHorizontal ? fixedPos : borderPos));
            
            // Spawn a vertical wall of particles
            for (int heightLevel = 0; heightLevel < wallHeight; heightLevel++) {
                // Levels outside the world's height range are skipped, where spawnRandomParticles
                // clamps them instead.
                int y = groundY + 1 + heightLevel;
                
                // Check if y is within world bounds
                if (y < world.getMinHeight() || y > world.getMaxHeight()) {
                    continue;
                }
                
                // Add slight vertical randomness
                double yOffset = (Math.random() - 0.5) * verticalSpread;
                
                Location loc;
                if (isHorizontal) {
                    loc = new Location(world, borderPos, y + yOffset, fixedPos);
                } else {
                    loc = new Location(world, fixedPos, y + yOffset, borderPos);
                }
                
                try {
                    // Spawn multiple particles at same location for density
                    world.spawnParticle(particle, loc, density, 0.1, 0.1, 0.1, 0.01);
                    // Adds the number of particles requested in the call.
                    particlesSpawned += density;
                    
                    if (debug && particlesSpawned <= 10) {
                        plugin.getLogger().info("[ChunkLock Debug] Spawned wall " + particle.name() + " at " + 
                            loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ());
                    }
                } catch (Exception e) {
                    if (debug) {
                        plugin.getLogger().warning("[ChunkLock Debug] Failed to spawn wall particle: " + e.getMessage());
                    }
                }
            }
        }
        return particlesSpawned;
    }
}
