// Stand-in for Paper's org.bukkit.entity.Entity (only the members Server Doctor calls; a CommandSender as in Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    void remove();
    Location getLocation();
    boolean teleport(Location location);
    void setFireTicks(int ticks);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
}
