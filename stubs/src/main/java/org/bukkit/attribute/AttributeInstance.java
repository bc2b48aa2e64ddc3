// Stand-in for Paper's org.bukkit.attribute.AttributeInstance (only getValue).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
