// Stand-in for Paper's org.bukkit.configuration.MemorySection: a section backed by a SnakeYAML-style LinkedHashMap,
// navigated with dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    protected Map<String, Object> map;
    protected ConfigurationSection defaults;

    protected MemorySection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object current = map;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map<?, ?> m)) return null;
            current = m.get(part);
        }
        return current;
    }

    private static boolean isScalar(Object v) { return v != null && !(v instanceof Map) && !(v instanceof List); }

    @Override public String getString(String path) {
        Object v = get(path);
        if (isScalar(v)) return String.valueOf(v);
        return defaults == null ? null : defaults.getString(path);
    }

    @Override public String getString(String path, String def) {
        Object v = get(path);
        return isScalar(v) ? String.valueOf(v) : def;
    }

    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @SuppressWarnings("unchecked")
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        // Null when absent here even if the defaults hold a section, while Paper then creates one
        // at that path.
        if (!(v instanceof Map)) return null;
        return new MemorySection((Map<String, Object>) v, defaults == null ? null : defaults.getConfigurationSection(path));
    }

    @SuppressWarnings("unchecked")
    @Override public void set(String path, Object value) {
        // An empty path is stored under the key "" and a null value still creates the intermediate
        // sections, while Paper throws on the first and skips the second.
        String[] parts = path.split("\\.", -1);
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) current.remove(last);
        else current.put(last, value instanceof MemorySection s ? s.map : value);
    }
}
