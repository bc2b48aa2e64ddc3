// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a root section loaded from and saved to
// YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration extends MemorySection implements Configuration {

    protected FileConfiguration() { super(new LinkedHashMap<>(), null); }

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    /** Reads the file (FileNotFoundException when missing); a YAML error becomes InvalidConfigurationException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (InputStream in = new FileInputStream(file)) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        parse(text.toString());
    }

    private void parse(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map");
        // YAML comments are dropped here, so save writes none back, while Paper's
        // YamlConfiguration keeps them by default.
        map = root == null ? new LinkedHashMap<>() : stringKeys((Map<?, ?>) root);
    }

    private static Map<String, Object> stringKeys(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return out;
    }

    /** Writes the values (not the defaults) as block-style YAML, creating parent directories. */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), map.isEmpty() ? "" : new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
