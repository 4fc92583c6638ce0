// The stand-in server (not the real game server).
package standin;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A world of flat default terrain plus the blocks set in it. */
public class StandInWorld implements World {
    /** The terrain a world is made of. */
    enum Kind {
        NORMAL, NETHER, THE_END
    }

    private final StandInServer server;
    private final String name;
    private final Kind kind;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    StandInWorld(StandInServer server, String name, Kind kind) {
        this.server = server;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type of a block: a set one, else the default terrain. */
    Material typeAt(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) {
            return set;
        }
        if (y < getMinHeight() || y >= getMaxHeight() || y > 63) {
            return Material.AIR;
        }
        if (y == getMinHeight()) {
            return Material.BEDROCK;
        }
        switch (kind) {
            case NETHER:
                return Material.NETHERRACK;
            case THE_END:
                return Material.END_STONE;
            default:
                return y <= 59 ? Material.STONE : y <= 62 ? Material.DIRT : Material.GRASS_BLOCK;
        }
    }

    void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        // Nothing is loaded or generated here, unlike a real server, which loads the chunk; the
        // stub only pairs the world with the coordinates.
        return new StandInChunk(this, x, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (typeAt(x, y, z) != Material.AIR) {
                return y;
            }
        }
        return getMinHeight();
    }

    @Override
    public int getMinHeight() {
        // Fixed for every Kind in this stub, while on a real server the Nether and the End run
        // only from 0 to 256.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    /** Particles are counted, not shown. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // The location, offsets and extra are ignored; only the running count for each particle
        // type is kept.
        particles.merge(particle, count, Integer::sum);
    }

    /** How many particles of that kind were spawned in this world. */
    public int particleCount(Particle particle) {
        return particles.getOrDefault(particle, 0);
    }

    @Override
    public String toString() {
        return name;
    }

    /** One block position, reading and writing its world. */
    static final class StandInBlock implements Block {
        private final StandInWorld world;
        private final int x;
        private final int y;
        private final int z;

        StandInBlock(StandInWorld world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return world.typeAt(x, y, z);
        }

        @Override
        public void setType(Material type) {
            world.setType(x, y, z, type);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public Chunk getChunk() {
            return world.getChunkAt(x >> 4, z >> 4);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StandInBlock && ((StandInBlock) o).world == world
                    && ((StandInBlock) o).x == x && ((StandInBlock) o).y == y && ((StandInBlock) o).z == z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(world.name, x, y, z);
        }

        @Override
        public String toString() {
            return "Block{" + world.name + "," + x + "," + y + "," + z + "," + getType() + "}";
        }
    }

    /** A chunk: its world and chunk coordinates. */
    static final class StandInChunk implements Chunk {
        private final StandInWorld world;
        private final int x;
        private final int z;

        StandInChunk(StandInWorld world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StandInChunk && ((StandInChunk) o).world == world
                    && ((StandInChunk) o).x == x && ((StandInChunk) o).z == z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(world.name, x, z);
        }

        @Override
        public String toString() {
            return "Chunk{" + world.name + "," + x + "," + z + "}";
        }
    }
}
