// Stand-in for Paper's inventories (implements org.bukkit.inventory.Inventory / PlayerInventory): slots in an
// array, with the title the stand-in server prints when one is opened.
package standin;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    final Component title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }
    @Override public synchronized void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item; }
    @Override public synchronized ItemStack[] getStorageContents() { return items.clone(); }
    @Override public synchronized void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off-hand. */
    static final class Player extends StandInInventory implements PlayerInventory {
        Player(InventoryHolder holder) { super(holder, 41, Component.text("Inventory")); }

        @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(super.getStorageContents(), 36); }
    }
}
