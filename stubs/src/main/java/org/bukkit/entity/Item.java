// Stand-in for Paper's org.bukkit.entity.Item (used by Server Doctor only in instanceof checks).
package org.bukkit.entity;

public interface Item extends Entity {
}
