// Stand-in for Paper's org.bukkit.OfflinePlayer (only the members Server Doctor calls).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean value);
    void setWhitelisted(boolean value);
}
