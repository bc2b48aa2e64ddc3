// Stand-in for Paper's org.bukkit.potion.PotionEffectType (the four 1.20.4 constants Server Doctor names).
package org.bukkit.potion;

/**
 * Only four effect types exist in this stub, while Paper defines every vanilla effect.
 */
public abstract class PotionEffectType {
    public static final PotionEffectType POISON = new PotionEffectType("poison") {};
    public static final PotionEffectType WITHER = new PotionEffectType("wither") {};
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness") {};
    public static final PotionEffectType SLOW = new PotionEffectType("slowness") {};

    private final String key;

    protected PotionEffectType(String key) { this.key = key; }

    @Override public String toString() { return "minecraft:" + key; }
}
