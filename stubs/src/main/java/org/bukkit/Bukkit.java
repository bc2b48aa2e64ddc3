// Stand-in for Paper's org.bukkit.Bukkit: the static facade, delegating every call to the installed Server.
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

public final class Bukkit {
    /**
     * No set-once guard here, unlike Paper's Bukkit.setServer, which throws
     * UnsupportedOperationException once a server is installed.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Installs (or, with null, clears) the server; may be called again so servers can run one after another. */
    public static void setServer(Server s) { server = s; }

    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static Set<OfflinePlayer> getOperators() { return server.getOperators(); }
    public static Set<OfflinePlayer> getWhitelistedPlayers() { return server.getWhitelistedPlayers(); }
    public static boolean hasWhitelist() { return server.hasWhitelist(); }
    public static void setWhitelist(boolean value) { server.setWhitelist(value); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static int getViewDistance() { return server.getViewDistance(); }
    public static int getSimulationDistance() { return server.getSimulationDistance(); }
    public static GameMode getDefaultGameMode() { return server.getDefaultGameMode(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static void savePlayers() { server.savePlayers(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
}
