// Stand-in for the game server's API.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, and
 * 40 off-hand. addItem and firstEmpty use slots 0-35 only.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private final Player owner;
    private int heldSlot;

    public StandInPlayerInventory(Player owner) {
        super(41, "Crafting");
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Selects hotbar slot 0-8. */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8: " + slot);
        }
        heldSlot = slot;
    }

    @Override
    public InventoryHolder getHolder() {
        return owner instanceof InventoryHolder ? (InventoryHolder) owner : null;
    }
}
