// Stand-in for Paper's org.bukkit.entity.Monster (used by Server Doctor only in instanceof checks).
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
