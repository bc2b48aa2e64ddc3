// Stand-in for Paper's org.bukkit.Server (only the members Server Doctor calls, plus those Bukkit delegates to).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getMinecraftVersion();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    Set<OfflinePlayer> getOperators();
    Set<OfflinePlayer> getWhitelistedPlayers();
    boolean hasWhitelist();
    void setWhitelist(boolean value);
    boolean getOnlineMode();
    int getViewDistance();
    int getSimulationDistance();
    GameMode getDefaultGameMode();
    List<World> getWorlds();
    World getWorld(String name);
    void savePlayers();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    double[] getTPS();
    double getAverageTickTime();
}
