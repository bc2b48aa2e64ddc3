// Stand-in for Paper's org.bukkit.Chunk (only the members Server Doctor calls).
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    Entity[] getEntities();
    BlockState[] getTileEntities();
}
