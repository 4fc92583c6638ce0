// The stand-in server (not the real game server).
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** A player of the stand-in server; kept after quitting, so it is also the offline player. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory;
    private final Set<String> permissions = new HashSet<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private final Map<Statistic, Map<Material, Integer>> materialStats = new EnumMap<>(Statistic.class);
    private InetSocketAddress address;
    private Location location;
    private InventoryView openView;
    private boolean online;
    private boolean op;
    private int joins;
    private float walkSpeed = 0.2f;
    private Vector velocity = new Vector(0, 0, 0);

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        this.inventory = new StandInPlayerInventory(this);
    }

    /** The offline-mode id the server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (online) {
            joins++;
        }
    }

    void grant(String node) {
        permissions.add(node);
    }

    boolean hasLocation() {
        return location != null;
    }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    void incrementStatistic(Statistic statistic, int amount) {
        stats.merge(statistic, amount, Integer::sum);
    }

    void incrementStatistic(Statistic statistic, Material material) {
        materialStats.computeIfAbsent(statistic, s -> new EnumMap<>(Material.class)).merge(material, 1, Integer::sum);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return joins > 1 || (!online && joins > 0);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                server.print("[" + name + "] " + line);
            }
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) {
            server.print("[" + name + "] title: " + (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
        }
    }

    @Override
    public void kickPlayer(String message) {
        if (online) {
            server.print("[" + name + "] kicked: " + String.valueOf(message).replace("\n", "\n[" + name + "] "));
            server.removePlayer(this);
        }
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check and others pass only granted nodes, with none of the permission
        // defaults the server applies.
        return op || permissions.contains(permission);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public boolean teleport(Location target) {
        // Always succeeds and fires no PlayerTeleportEvent, unlike the server, where listeners can
        // cancel the move.
        setLocation(target);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public Entity getVehicle() {
        // Always null, so the player is never in a vehicle here.
        return null;
    }

    @Override
    public boolean isInsideVehicle() {
        return getVehicle() != null;
    }

    @Override
    public boolean isOnGround() {
        // Judged from the block half a block below the feet, not from the client-reported flag the
        // server uses.
        return location.clone().add(0, -0.5, 0).getBlock().getType() != Material.AIR;
    }

    @Override
    public GameMode getGameMode() {
        // Fixed at survival, as the flying, flight, gliding and swimming checks below are fixed at
        // false, while the server reports the player's actual state.
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean isFlying() {
        return false;
    }

    @Override
    public boolean getAllowFlight() {
        return false;
    }

    @Override
    public boolean isGliding() {
        return false;
    }

    @Override
    public boolean isSwimming() {
        return false;
    }

    @Override
    public void setWalkSpeed(float speed) {
        if (speed < -1 || speed > 1) {
            throw new IllegalArgumentException(speed + " is too high");
        }
        walkSpeed = speed;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opens a view of the inventory (closing any open one) and remembers it. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        // No InventoryOpenEvent is fired, so the open cannot be cancelled as it can on the server.
        openView = new InventoryView(this, top);
        return openView;
    }

    /** The open view, or a view of the player's own crafting grid. */
    @Override
    public InventoryView getOpenInventory() {
        // When nothing is open, each call builds a new empty five-slot inventory, so nothing
        // placed in that grid is kept, unlike the player's lasting crafting grid on the server.
        return openView != null ? openView : new InventoryView(this, new StandInInventory(5, "Crafting"));
    }

    InventoryView openView() {
        return openView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
        }
    }

    /** Untyped statistics; typed ones throw, as they need a material or entity. */
    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        }
        return stats.getOrDefault(statistic, 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        if (statistic.getType() != Statistic.Type.BLOCK && statistic.getType() != Statistic.Type.ITEM) {
            throw new IllegalArgumentException("This statistic does not take a Material parameter");
        }
        return materialStats.getOrDefault(statistic, Map.of()).getOrDefault(material, 0);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        if (statistic.getType() != Statistic.Type.ENTITY) {
            throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        }
        // Entity statistics are not recorded, so this always gives 0.
        return 0;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
