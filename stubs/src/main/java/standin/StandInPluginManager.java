// Stand-in for Paper's plugin manager (implements org.bukkit.plugin.PluginManager): the loaded plug-ins, the
// registered permissions and the event listeners of the stand-in server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {}

    private final StandInServer server;
    final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public Set<Permission> getPermissions() { return new HashSet<>(permissions.values()); }

    /**
     * A duplicate name is only logged as a warning and ignored, unlike Paper, which throws
     * IllegalArgumentException.
     */
    void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null)
            server.getLogger().warning("Permission " + permission.getName() + " is already defined");
    }

    /**
     * Whether a player with the given op status holds the node: the node's own default, or a registered permission
     * holding it as a true child that the player holds (recursively); an unregistered node falls back to op.
     */
    boolean hasPermission(boolean op, String node) { return hasPermission(op, node.toLowerCase(Locale.ROOT), new HashSet<>()); }

    private boolean hasPermission(boolean op, String node, Set<String> seen) {
        if (!seen.add(node)) return false;
        Permission own = permissions.get(node);
        if (own != null && own.getDefault().getValue(op)) return true;
        for (Permission parent : permissions.values()) {
            for (Map.Entry<String, Boolean> child : parent.getChildren().entrySet()) {
                if (child.getValue() && child.getKey().equalsIgnoreCase(node)
                        && hasPermission(op, parent.getName().toLowerCase(Locale.ROOT), seen)) return true;
            }
        }
        return own == null && op;
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            if (!m.isAnnotationPresent(EventHandler.class)) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " has an invalid @EventHandler method " + m);
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0]));
        }
    }

    void unregisterEvents(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    @Override public void callEvent(Event event) {
        // Handlers run in registration order, with no EventPriority sorting and no ignoreCancelled
        // check, unlike Paper, which orders them by priority and skips cancelled events for
        // handlers that ask for that.
        for (Handler h : handlers) {
            if (!h.plugin.isEnabled() || !h.eventType.isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin.getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                server.getLogger().log(Level.SEVERE, "Could not call " + h.method, e);
            }
        }
    }
}
