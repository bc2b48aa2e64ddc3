// Stand-in for Paper's org.bukkit.permissions.Permission (name, default, children).
package org.bukkit.permissions;

import java.util.Map;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue;
        // Children are an unmodifiable copy here, while Paper's getChildren map can be changed.
        this.children = Map.copyOf(children);
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
