// Stand-in for Paper's org.bukkit.plugin.PluginManager (only the members Server Doctor calls, plus callEvent).
package org.bukkit.plugin;

import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin[] getPlugins();
    Plugin getPlugin(String name);
    Set<Permission> getPermissions();
    void registerEvents(Listener listener, Plugin plugin);
    /** Passes the event to every matching @EventHandler of enabled plug-ins; handler exceptions are logged. */
    void callEvent(Event event);
}
