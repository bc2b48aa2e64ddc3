// Stand-in for Paper's org.bukkit.block.BlockState (a tile entity; only getType).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
