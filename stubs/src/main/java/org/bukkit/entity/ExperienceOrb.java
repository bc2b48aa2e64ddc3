// Stand-in for Paper's org.bukkit.entity.ExperienceOrb (used by Server Doctor only in instanceof checks).
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
}
