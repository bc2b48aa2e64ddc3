// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (constructor and the static loaders).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {}

    /** Loads the file; on any error logs it (SEVERE) and returns an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads from the reader; on any error logs it (SEVERE) and returns an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger(YamlConfiguration.class.getName());
    }
}
