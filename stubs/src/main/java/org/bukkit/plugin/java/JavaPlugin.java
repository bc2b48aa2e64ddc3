// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in's main class, initialised by the stand-in
// server's loader; config and resource handling as the callers expect.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {}

    /** Called once by the stand-in server's loader right after construction. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialised");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        description.getCommands().forEach((name, props) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name,
                list(props.get("aliases")), this)));
    }

    private static List<String> list(Object value) {
        if (value == null) return List.of();
        return value instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final boolean isEnabled() { return enabled; }
    /** Set by the stand-in server around onEnable/onDisable. */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }

    /** The plugin.yml command with that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand byName = commands.get(name.toLowerCase(Locale.ROOT));
        if (byName != null) return byName;
        for (PluginCommand c : commands.values()) {
            for (String alias : c.getAliases()) if (alias.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads dataFolder/config.yml, with the jar's config.yml (if any) as defaults. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        // A missing file just gives an empty configuration (no error logged for it).
        YamlConfiguration loaded = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        try (InputStream def = getResource("config.yml")) {
            if (def != null) loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
        config = loaded;
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    /** Copies config.yml from the jar when dataFolder/config.yml is missing. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a jar resource into the data folder; IllegalArgumentException when the jar lacks it; keeps an existing file unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
            File out = new File(dataFolder, path);
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + dataFolder, e);
        }
    }

    /** A resource from the plug-in's class loader (uncached), or null when missing. */
    public InputStream getResource(String filename) {
        URL url = classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override public String toString() { return description.getName() + " v" + description.getVersion(); }
}
