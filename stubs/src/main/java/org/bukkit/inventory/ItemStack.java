// Stand-in for Paper's org.bukkit.inventory.ItemStack (type, amount and a copy-on-get ItemMeta).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * equals is not overridden, so stacks compare by identity here, while Paper's ItemStack compares
 * type, amount and meta.
 */
public class ItemStack {
    private final Material type;
    private final int amount;
    private Meta meta = new Meta(null, null);

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    /** A copy of the meta (null for air); changes apply only through setItemMeta. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta.copy(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta(null, null) : new Meta(itemMeta.displayName(), itemMeta.lore());
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        Meta(Component displayName, List<Component> lore) {
            this.displayName = displayName;
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        Meta copy() { return new Meta(displayName, lore); }

        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component name) { displayName = name; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    }
}
