// Stand-in for Paper's org.bukkit.inventory.Inventory (only the members Server Doctor calls).
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** The item in the slot, or null when the slot is empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** The storage slots (for a player inventory: the 36 main slots, without armour and off-hand). */
    ItemStack[] getStorageContents();
    void clear();
    InventoryHolder getHolder();
}
