// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (Paper's Component display name and lore).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta {
    /** The display name, or null when none is set. */
    Component displayName();
    void displayName(Component displayName);
    /** The lore lines, or null when none are set. */
    List<Component> lore();
    void lore(List<? extends Component> lore);
}
