// Stand-in for Paper's org.bukkit.entity.Animals (used by Server Doctor only in instanceof checks).
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
