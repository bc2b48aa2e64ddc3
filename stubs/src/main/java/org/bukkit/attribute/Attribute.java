// Stand-in for Paper's org.bukkit.attribute.Attribute (1.20.4 name of the one attribute Server Doctor reads).
package org.bukkit.attribute;

public enum Attribute { GENERIC_MAX_HEALTH }
