// Stand-in for Paper's org.bukkit.enchantments.Enchantment: common vanilla enchantments (1.20.4 keys) by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        for (String k : new String[] {"protection", "fire_protection", "feather_falling", "blast_protection",
                "projectile_protection", "respiration", "aqua_affinity", "thorns", "depth_strider", "frost_walker",
                "binding_curse", "soul_speed", "swift_sneak", "sharpness", "smite", "bane_of_arthropods",
                "knockback", "fire_aspect", "looting", "sweeping", "efficiency", "silk_touch", "unbreaking",
                "fortune", "power", "punch", "flame", "infinity", "luck_of_the_sea", "lure", "loyalty",
                "impaling", "riptide", "channeling", "multishot", "quick_charge", "piercing", "mending",
                "vanishing_curse"}) {
            NamespacedKey key = new NamespacedKey("minecraft", k);
            // Each instance carries only its key; unlike Paper's enchantments, these have no level
            // range, item target or conflict checks.
            BY_KEY.put(key, new Enchantment(key) {});
        }
    }

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    public static Enchantment[] values() { return BY_KEY.values().toArray(new Enchantment[0]); }

    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
