// Stand-in for Paper's org.bukkit.entity.Villager (used by Server Doctor only in instanceof checks).
package org.bukkit.entity;

public interface Villager extends LivingEntity {
}
