// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (only the members Server Doctor calls).
package org.bukkit.configuration;

public interface ConfigurationSection {
    /** The value as text; when absent, the value from the defaults (see Configuration.setDefaults), else null. */
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    /** The nested section, or null when absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);
    /** Sets a value (null removes it), creating the intermediate sections. */
    void set(String path, Object value);
}
