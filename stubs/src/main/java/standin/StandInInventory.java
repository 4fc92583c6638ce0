// Stand-in for the game server's API.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest-like inventory made by Server.createInventory; it has no holder and keeps its title for
 * InventoryView.getTitle.
 */
public class StandInInventory implements Inventory {

    private final ItemStack[] items;
    private final String title;

    public StandInInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Slots 0 to this size - 1 take items from addItem and firstEmpty. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            // Each stack goes whole into the first empty slot, without merging into similar stacks
            // or splitting by the maximum stack size as the server does.
            int slot = firstEmpty();
            if (slot < 0) {
                leftover.put(i, toAdd[i]);
            } else {
                setItem(slot, toAdd[i]);
            }
        }
        return leftover;
    }

    @Override
    public InventoryHolder getHolder() {
        return null;
    }
}
