// Stand-in for the game server's API.
package org.bukkit.potion;

/** Kinds of potion effect the plug-in uses. */
public final class PotionEffectType {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
