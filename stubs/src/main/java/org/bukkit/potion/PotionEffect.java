// Stand-in for the game server's API.
package org.bukkit.potion;

/** A potion effect of a type and duration (ticks). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    /**
     * The amplifier, ambient and particles arguments are dropped; the real effect keeps them.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
