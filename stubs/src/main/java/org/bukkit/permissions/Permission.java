// Stand-in for Paper's org.bukkit.permissions.Permission (name, description, default, children).
package org.bukkit.permissions;

import java.util.Map;

public class Permission {
    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.children = Map.copyOf(children);
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
