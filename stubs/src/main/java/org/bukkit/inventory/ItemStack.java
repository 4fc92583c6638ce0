// Stand-in for the game server's API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A stack of one material. Its meta is kept as a private copy: getItemMeta hands out a copy and
 * setItemMeta stores one.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    /** A copy of the meta (a SkullMeta for PLAYER_HEAD), or null for AIR. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return type == Material.AIR ? null : newMeta(type);
    }

    /**
     * Always returns true and stores any meta for any material, while the server's ItemStack first
     * checks that the meta fits the material and returns false when it does not.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** True when the meta differs from a fresh item's. */
    public boolean hasItemMeta() {
        return meta != null && !meta.equals(newMeta(type));
    }

    /** Same material and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrFresh(), other.metaOrFresh());
    }

    private ItemMeta metaOrFresh() {
        return meta != null ? meta : newMeta(type);
    }

    private static ItemMeta newMeta(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrFresh());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    /** Plain item meta. */
    private static class Meta implements ItemMeta {

        private String displayName;
        private List<String> lore;
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private Data data = new Data();

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName == null ? "" : displayName;
        }

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
        }

        @Override
        public void addItemFlags(ItemFlag... itemFlags) {
            flags.addAll(List.of(itemFlags));
        }

        @Override
        public Set<ItemFlag> getItemFlags() {
            return EnumSet.copyOf(flags);
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        /** The skull owner's id; plain meta has none. */
        UUID ownerId() {
            return null;
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                copy.flags = EnumSet.copyOf(flags);
                copy.data = new Data();
                copy.data.values.putAll(data.values);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta m && m.getClass() == getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && data.values.equals(m.data.values)
                && Objects.equals(ownerId(), m.ownerId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore, flags, data.values, ownerId());
        }
    }

    /** Meta of a player head. */
    private static class Skull extends Meta implements SkullMeta {

        private OfflinePlayer owner;

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        UUID ownerId() {
            return owner == null ? null : owner.getUniqueId();
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    /** Custom values of one meta. */
    private static class Data implements PersistentDataContainer {

        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The value is kept as given and the type is ignored, whereas the server converts it
            // to the type's stored form before keeping it.
            values.put(key, Objects.requireNonNull(value, "value"));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            // Checks the caller-side type C of the kept value, where the server checks the stored
            // form P.
            return type.getComplexType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            // A value of another type gives null here, while the server throws
            // IllegalArgumentException for it.
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public void remove(NamespacedKey key) {
            values.remove(key);
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }
    }
}
