/*
 * Loads player-facing message templates from YAML and turns them into Adventure components with
 * MiniMessage. load picks the localized file or messages.yml and uses the jar's bundled
 * messages.yml as defaults. raw reads and caches template strings, and the render and send methods
 * parse them with resolvers built from alternating key/value arguments. load must run before any
 * lookup, because the messages field stays null until then.
 */
package com.brivilix.serverdoctor.config;

import com.brivilix.serverdoctor.ServerDoctorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageManager {

    private final ServerDoctorPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private FileConfiguration messages;
    /**
     * Caches each looked-up path, including the red fallback text for missing keys, so a missing
     * key is logged only once until the next load clears the cache.
     */
    private final Map<String, String> cache = new HashMap<>();

    public MessageManager(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        cache.clear();
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Copies the bundled messages.yml into the data folder only when it is absent, so
            // edits to an existing file are kept.
            plugin.saveResource("messages.yml", false);
        }
        // Check for language-specific messages file
        String lang = plugin.getConfigurationManager().getGeneralConfig().getLanguage();
        File localized = new File(plugin.getDataFolder(), "messages_" + lang + ".yml");
        // The localized file is used only for a language other than "en" whose file exists, e.g.
        // "de" with messages_de.yml present; otherwise messages.yml is read.
        if (!"en".equals(lang) && localized.exists()) {
            messages = YamlConfiguration.loadConfiguration(localized);
        } else {
            messages = YamlConfiguration.loadConfiguration(file);
        }
        // Load defaults from jar
        try (InputStream def = plugin.getResource("messages.yml")) {
            if (def != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8));
                // With the jar copy as defaults, keys absent from the loaded file still resolve to
                // the bundled text instead of the missing-key fallback.
                messages.setDefaults(defaults);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load default messages.yml: " + e.getMessage());
        }
    }

    /**
     * Get raw MiniMessage string from messages.yml by dot-path key.
     */
    public String raw(@NotNull String path) {
        if (cache.containsKey(path)) {
            return cache.get(path);
        }
        String value = messages.getString(path);
        if (value == null) {
            plugin.getLogger().warning("Missing message key: " + path);
            // The fallback is itself a MiniMessage template, so a missing key shows as red text
            // naming the path instead of a null template.
            value = "<red>Missing message: " + path + "</red>";
        }
        cache.put(path, value);
        return value;
    }

    /**
     * Get a MiniMessage Component with placeholder resolvers.
     * Placeholders: {@code <key, value>} pairs as varargs, e.g.
     * render("audit.hint", "action", "/sd report")
     */
    public Component render(@NotNull String path, @Nullable Object... placeholders) {
        String template = raw(path);
        return miniMessage.deserialize(template, buildResolvers(placeholders));
    }

    /**
     * Render a raw MiniMessage String with the same placeholder API.
     */
    public Component renderRaw(@NotNull String template, @Nullable Object... placeholders) {
        return miniMessage.deserialize(template, buildResolvers(placeholders));
    }

    private TagResolver buildResolvers(Object... placeholders) {
        if (placeholders == null || placeholders.length == 0) {
            return TagResolver.empty();
        }
        TagResolver.Builder builder = TagResolver.builder();
        // Reads arguments in key/value pairs, and a trailing unpaired key is ignored, e.g. ("a",
        // 1, "b") yields only <a> bound to "1".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String key = String.valueOf(placeholders[i]);
            Object value = placeholders[i + 1];
            String strValue = value == null ? "" : String.valueOf(value);
            // Placeholder.parsed parses the value as MiniMessage too, so tags inside a value are
            // rendered rather than shown literally; a null value becomes empty.
            builder.resolver(Placeholder.parsed(key, strValue));
        }
        return builder.build();
    }

    /**
     * Send a prefixed message to a CommandSender.
     */
    public void send(@NotNull CommandSender sender, @NotNull String path, @Nullable Object... placeholders) {
        // The prefix is supplied as a <prefix> placeholder, so it appears only where the template
        // uses that tag.
        Component msg = render(path, prependPrefix(placeholders));
        sender.sendMessage(msg);
    }

    /**
     * Send a raw MiniMessage string to a CommandSender.
     */
    public void sendRaw(@NotNull CommandSender sender, @NotNull String template, @Nullable Object... placeholders) {
        sender.sendMessage(renderRaw(template, placeholders));
    }

    /**
     * Send a MiniMessage string prefixed with plugin prefix to a CommandSender.
     */
    public void sendPrefixedRaw(@NotNull CommandSender sender, @NotNull String template, @Nullable Object... placeholders) {
        String prefix = raw("prefix");
        // Here the prefix text is joined to the template before parsing, unlike send, so no
        // <prefix> tag is needed.
        sender.sendMessage(renderRaw(prefix + template, placeholders));
    }

    private Object[] prependPrefix(Object... placeholders) {
        String prefixRaw = raw("prefix");
        // Two extra slots hold the prefix pair, e.g. ("action", "/sd report") becomes ("prefix",
        // prefixText, "action", "/sd report").
        Object[] merged = new Object[(placeholders == null ? 0 : placeholders.length) + 2];
        merged[0] = "prefix";
        merged[1] = prefixRaw;
        if (placeholders != null) {
            System.arraycopy(placeholders, 0, merged, 2, placeholders.length);
        }
        return merged;
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }
}
