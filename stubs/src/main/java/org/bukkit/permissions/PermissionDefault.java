// Stand-in for Paper's org.bukkit.permissions.PermissionDefault (who holds a permission by default).
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Parses plugin.yml's "true", "false", "op", "not op" (also "not_op", "notop", "!op"); null if unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "not op", "not_op", "notop", "!op" -> NOT_OP;
            default -> null;
        };
    }
}
