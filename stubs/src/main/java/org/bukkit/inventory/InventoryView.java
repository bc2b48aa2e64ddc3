// Stand-in for Paper's org.bukkit.inventory.InventoryView (what openInventory returns).
package org.bukkit.inventory;

public interface InventoryView {
}
