// Stand-in for Paper's org.bukkit.entity.Player (only the members Server Doctor calls).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();
    @Override boolean isOp();
    void kick(Component reason);
    /** Runs a command line (without the leading '/') as this player. */
    boolean performCommand(String command);
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    int getPing();
    int getLevel();
    float getExp();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    void setFlySpeed(float value);
    void setWalkSpeed(float value);
    InetSocketAddress getAddress();
}
