// Stand-in for the game server's API.
package org.bukkit;

/**
 * The block and item types the plug-in names. SOLID and PASSABLE are placeable blocks (passable
 * ones, such as fluids, do not stop movement); ITEM types are items only.
 */
public enum Material {
    AIR(Kind.PASSABLE),
    STONE(Kind.SOLID),
    GRANITE(Kind.SOLID),
    DIORITE(Kind.SOLID),
    ANDESITE(Kind.SOLID),
    DEEPSLATE(Kind.SOLID),
    CALCITE(Kind.SOLID),
    TUFF(Kind.SOLID),
    SMOOTH_BASALT(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    DIRT(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    COBBLESTONE(Kind.SOLID),
    SAND(Kind.SOLID),
    GRAVEL(Kind.SOLID),
    NETHERRACK(Kind.SOLID),
    END_STONE(Kind.SOLID),
    OAK_LOG(Kind.SOLID),
    SPRUCE_LOG(Kind.SOLID),
    BIRCH_LOG(Kind.SOLID),
    JUNGLE_LOG(Kind.SOLID),
    ACACIA_LOG(Kind.SOLID),
    DARK_OAK_LOG(Kind.SOLID),
    COAL_ORE(Kind.SOLID),
    DEEPSLATE_COAL_ORE(Kind.SOLID),
    IRON_ORE(Kind.SOLID),
    DEEPSLATE_IRON_ORE(Kind.SOLID),
    COPPER_ORE(Kind.SOLID),
    DEEPSLATE_COPPER_ORE(Kind.SOLID),
    GOLD_ORE(Kind.SOLID),
    DEEPSLATE_GOLD_ORE(Kind.SOLID),
    REDSTONE_ORE(Kind.SOLID),
    DEEPSLATE_REDSTONE_ORE(Kind.SOLID),
    EMERALD_ORE(Kind.SOLID),
    DEEPSLATE_EMERALD_ORE(Kind.SOLID),
    LAPIS_ORE(Kind.SOLID),
    DEEPSLATE_LAPIS_ORE(Kind.SOLID),
    DIAMOND_ORE(Kind.SOLID),
    DEEPSLATE_DIAMOND_ORE(Kind.SOLID),
    NETHER_GOLD_ORE(Kind.SOLID),
    NETHER_QUARTZ_ORE(Kind.SOLID),
    ANCIENT_DEBRIS(Kind.SOLID),
    WATER(Kind.PASSABLE),
    LAVA(Kind.PASSABLE),
    BARRIER(Kind.SOLID),
    CHEST(Kind.SOLID),
    HOPPER(Kind.SOLID),
    COMPARATOR(Kind.PASSABLE),
    PLAYER_HEAD(Kind.SOLID),
    BLACK_STAINED_GLASS_PANE(Kind.SOLID),
    BLUE_STAINED_GLASS_PANE(Kind.SOLID),
    CYAN_STAINED_GLASS_PANE(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    LIGHT_BLUE_STAINED_GLASS_PANE(Kind.SOLID),
    LIME_STAINED_GLASS_PANE(Kind.SOLID),
    ORANGE_STAINED_GLASS_PANE(Kind.SOLID),
    PURPLE_STAINED_GLASS_PANE(Kind.SOLID),
    RED_STAINED_GLASS_PANE(Kind.SOLID),
    YELLOW_STAINED_GLASS_PANE(Kind.SOLID),
    WOODEN_PICKAXE(Kind.ITEM),
    STONE_PICKAXE(Kind.ITEM),
    IRON_PICKAXE(Kind.ITEM),
    GOLDEN_PICKAXE(Kind.ITEM),
    DIAMOND_PICKAXE(Kind.ITEM),
    NETHERITE_PICKAXE(Kind.ITEM),
    WOODEN_AXE(Kind.ITEM),
    STONE_AXE(Kind.ITEM),
    IRON_AXE(Kind.ITEM),
    GOLDEN_AXE(Kind.ITEM),
    DIAMOND_AXE(Kind.ITEM),
    NETHERITE_AXE(Kind.ITEM),
    WOODEN_SHOVEL(Kind.ITEM),
    STONE_SHOVEL(Kind.ITEM),
    IRON_SHOVEL(Kind.ITEM),
    GOLDEN_SHOVEL(Kind.ITEM),
    DIAMOND_SHOVEL(Kind.ITEM),
    NETHERITE_SHOVEL(Kind.ITEM),
    BUCKET(Kind.ITEM),
    WATER_BUCKET(Kind.ITEM),
    LAVA_BUCKET(Kind.ITEM),
    ELYTRA(Kind.ITEM),
    ARROW(Kind.ITEM),
    BOOK(Kind.ITEM),
    CLOCK(Kind.ITEM),
    COMPASS(Kind.ITEM),
    EMERALD(Kind.ITEM),
    MAP(Kind.ITEM),
    PAPER(Kind.ITEM),
    PRISMARINE_SHARD(Kind.ITEM),
    REDSTONE(Kind.ITEM),
    STICK(Kind.ITEM);

    private enum Kind { SOLID, PASSABLE, ITEM }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    /**
     * Only AIR counts here; Bukkit's isAir is also true for CAVE_AIR and VOID_AIR, which this enum
     * does not define.
     */
    public boolean isAir() {
        return this == AIR;
    }
}
