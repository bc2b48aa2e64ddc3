// Stand-in for Paper's org.bukkit.entity.LivingEntity (only the members Server Doctor calls).
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    /** @deprecated as in Paper; use getAttribute(Attribute.GENERIC_MAX_HEALTH). */
    @Deprecated
    double getMaxHealth();
    AttributeInstance getAttribute(Attribute attribute);
    void removePotionEffect(PotionEffectType type);
    boolean isInvisible();
    void setInvisible(boolean invisible);
}
