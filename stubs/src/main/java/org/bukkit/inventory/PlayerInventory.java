// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 41 slots (36 storage, 4 armour, off-hand).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
