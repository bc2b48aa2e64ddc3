// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile, built from a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, version, main, apiVersion;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Parses plugin.yml; IllegalArgumentException when it is not a map or lacks name, version or main. */
    public PluginDescriptionFile(InputStream pluginYml) {
        // Paper throws InvalidDescriptionException in these cases, not IllegalArgumentException.
        if (!(new Yaml().load(pluginYml) instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        // The name is kept as written, while Paper replaces spaces with underscores and rejects
        // characters other than letters, digits, underscores, dots and hyphens.
        name = required(map, "name");
        version = required(map, "version");
        // Paper also rejects a main class inside the org.bukkit package, which this stub accepts.
        main = required(map, "main");
        apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                commands.put(String.valueOf(k), Collections.unmodifiableMap(props));
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Map<?, ?> props = v instanceof Map<?, ?> m ? m : Map.of();
                Object def = props.get("default");
                PermissionDefault pd = def == null ? PermissionDefault.OP : PermissionDefault.getByName(String.valueOf(def));
                if (pd == null) throw new IllegalArgumentException("Bad default '" + def + "' for permission " + k);
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object ch = props.get("children");
                if (ch instanceof Map<?, ?> cm) cm.forEach((ck, cv) -> children.put(String.valueOf(ck), !Boolean.FALSE.equals(cv)));
                else for (String c : strings(ch)) children.put(c, true);
                permissions.add(new Permission(String.valueOf(k), pd, children));
            });
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        return String.valueOf(v);
    }

    /** A string or a list of strings as a list; empty when absent. */
    static List<String> strings(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    /** The api-version, or null when plugin.yml has none. */
    public String getAPIVersion() { return apiVersion; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    /** Command name to its plugin.yml properties (description, usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
