/*
 * Walks every installed plugin's data folder recursively and checks each .yml or .yaml file that
 * no skip pattern matches. The file's text and its parsed structure are used together: the text
 * for duplicate keys and line numbers, the structure for values. Each check appends a ConfigIssue
 * to one list shared by the whole scan. validateAll scans all plugins, stores the result for
 * getLastIssues, reports to the sender and forwards a summary to the Discord webhook.
 * validatePlugin scans one plugin and only reports to the sender. onEnable must run first so the
 * skip patterns are compiled.
 */
package com.brivilix.serverdoctor.modules.config;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.ConfigIssue;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Scans plugin config files for YAML syntax errors and common configuration mistakes.
 */
public class ConfigValidatorModule extends AbstractModule {

    /**
     * Holds the issues from the most recent full scan, starting as an empty list; validateAll
     * swaps in its whole list in one step, so readers never see a scan that is only partly built.
     */
    private final AtomicReference<List<ConfigIssue>> lastIssues = new AtomicReference<>(List.of());
    /**
     * Rebuilt from config on every onEnable; read by shouldSkip for each YAML file found.
     */
    private final List<Pattern> skipPatterns = new ArrayList<>();

    public ConfigValidatorModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override
    public String name() { return "ConfigValidator"; }

    @Override
    public boolean isEnabled() {
        return plugin.getConfigurationManager().getModulesConfig().configValidator.isEnabled();
    }

    /**
     * Clearing first keeps a re-enable from stacking patterns on top of the old ones.
     */
    @Override
    public void onEnable() {
        skipPatterns.clear();
        for (String p : plugin.getConfigurationManager().getModulesConfig().configValidator.getSkipPatternList()) {
            try {
                skipPatterns.add(Pattern.compile(p));
            } catch (PatternSyntaxException e) {
                // A pattern that fails to compile is logged and dropped; the remaining patterns
                // still apply.
                plugin.getFileLogger().warn("Invalid skip pattern: " + p + " - " + e.getMessage());
            }
        }
    }

    /**
     * Validates the YAML files in all plugin data folders.
     */
    public List<ConfigIssue> validateAll(@Nullable CommandSender sender) {
        // With a null sender, as in a scheduled run, nothing goes to chat, but the result is still
        // stored, logged and forwarded.
        if (sender != null) {
            plugin.getMessageManager().send(sender, "config.start");
        }
        long start = System.currentTimeMillis();
        List<ConfigIssue> issues = new ArrayList<>();

        // Scan all plugin data folders
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            File dataFolder = p.getDataFolder();
            // Plugins whose data folder was never created are passed over.
            if (dataFolder != null && dataFolder.exists()) {
                validateDirectory(p, dataFolder, issues);
            }
        }

        // The stored list is the same instance that is returned to the caller.
        lastIssues.set(issues);

        if (sender != null) {
            sendReport(sender, issues);
            plugin.getMessageManager().send(sender, "general.task-completed",
                    "time", System.currentTimeMillis() - start);
        }
        plugin.getFileLogger().info("Config validation complete. Found " + issues.size() + " issues.");

        // Forward to Discord
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                String senderName = sender != null ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(issues);
                // Picks the webhook severity: an empty list gives INFO, any CRITICAL issue gives
                // CRITICAL, and everything else, ERROR issues included, gives WARN.
                Severity severity = issues.isEmpty() ? Severity.INFO :
                        issues.stream().anyMatch(i -> i.getSeverity() == Severity.CRITICAL) ? Severity.CRITICAL :
                        Severity.WARN;
                // Any Throwable from the webhook is caught just below, so a Discord failure never
                // stops the issue list from being returned.
                webhook.forwardCommandOutput("configvalidate", senderName, plainReport, severity);
            }
        } catch (Throwable ignored) {}

        return issues;
    }

    /**
     * Builds the markdown text sent to Discord: a header with the counts, then at most 12 issues,
     * each with its file, line, type, description and suggestion.
     */
    private String buildDiscordReport(List<ConfigIssue> issues) {
        StringBuilder sb = new StringBuilder();
        if (issues.isEmpty()) {
            sb.append("✅ **All configuration files are valid!**\n");
            return sb.toString();
        }
        // Counts distinct files through a set of paths; three issues in two files gives "3 config
        // issue(s) across 2 file(s)".
        Set<String> files = new HashSet<>();
        for (ConfigIssue i : issues) files.add(i.getFilePath());
        sb.append("📄 **Found ").append(issues.size()).append(" config issue(s) across ")
                .append(files.size()).append(" file(s)**\n\n");
        // With 15 issues, entries 0 to 11 are written and the tail line below reads "... and 3
        // more".
        for (int i = 0; i < Math.min(12, issues.size()); i++) {
            ConfigIssue issue = issues.get(i);
            String mark = switch (issue.getSeverity()) {
                case INFO -> "ℹ️";
                case WARN -> "⚠️";
                case ERROR -> "❌";
                case CRITICAL -> "🚨";
            };
            // A line number of 0 means no line could be found, and it is shown as "?".
            sb.append(mark).append(" **").append(issue.getFilePath()).append(":")
                    .append(issue.getLineNumber() > 0 ? issue.getLineNumber() : "?").append("** [")
                    .append(issue.getType()).append("]\n");
            sb.append("    ").append(issue.getDescription()).append("\n");
            sb.append("    → ").append(issue.getSuggestion()).append("\n\n");
        }
        if (issues.size() > 12) {
            sb.append("• ... and ").append(issues.size() - 12).append(" more\n");
        }
        return sb.toString();
    }

    /**
     * Validates configurations for a specific plugin.
     */
    public List<ConfigIssue> validatePlugin(@Nullable CommandSender sender, String pluginName) {
        // When the name matches no loaded plugin, the method returns an empty immutable list and
        // sends the error only if there is a sender.
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) {
            if (sender != null) {
                plugin.getMessageManager().send(sender, "general.task-failed",
                        "error", "Plugin not found: " + pluginName);
            }
            return List.of();
        }

        if (sender != null) {
            plugin.getMessageManager().send(sender, "config.start");
        }
        long start = System.currentTimeMillis();
        List<ConfigIssue> issues = new ArrayList<>();

        // Unlike validateAll, this path neither updates lastIssues nor forwards anything to
        // Discord.
        File dataFolder = target.getDataFolder();
        if (dataFolder != null && dataFolder.exists()) {
            validateDirectory(target, dataFolder, issues);
        }

        if (sender != null) {
            sendReport(sender, issues);
            plugin.getMessageManager().send(sender, "general.task-completed",
                    "time", System.currentTimeMillis() - start);
        }

        return issues;
    }

    /**
     * Depth-first recursion over subdirectories, appending into the caller's list; the order of
     * entries follows listFiles, which has no fixed order.
     */
    private void validateDirectory(Plugin plugin, File dir, List<ConfigIssue> issues) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and the directory is then
        // skipped without any issue.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                validateDirectory(plugin, f, issues);
            } else if (isYamlFile(f) && !shouldSkip(f)) {
                validateFile(plugin, f, issues);
            }
        }
    }

    /**
     * The extension test ignores case, so "Config.YML" counts as YAML.
     */
    private boolean isYamlFile(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".yml") || n.endsWith(".yaml");
    }

    /**
     * Matches each pattern with find() on the absolute path, so a pattern only has to occur
     * somewhere in it; a pattern "cache" skips any file whose path contains "cache".
     */
    private boolean shouldSkip(File f) {
        String path = f.getAbsolutePath();
        for (Pattern p : skipPatterns) {
            if (p.matcher(path).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks are done in order: read the text, parse it, look for duplicate keys, then walk the
     * values. A failure at either of the first two steps records a single ERROR issue and stops,
     * so a broken file never gets the later checks.
     */
    private void validateFile(Plugin plugin, File file, List<ConfigIssue> issues) {
        String content;
        try {
            // The text is kept for detectDuplicateKeys and findKeyLine, which work on raw lines
            // rather than on the parsed tree.
            content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            issues.add(new ConfigIssue(plugin.getName(), file.getPath(), 0,
                    ConfigIssue.Type.INVALID_YAML, Severity.ERROR, file.getName(),
                    "Could not read file: " + e.getMessage(),
                    "Check file permissions and encoding (UTF-8 expected)."));
            return;
        }

        Yaml yaml = new Yaml();
        Object parsed;
        // The file is parsed from a second read of disk rather than from the text already held.
        try (InputStream is = new FileInputStream(file)) {
            parsed = yaml.load(is);
        } catch (YAMLException e) {
            int line = 0;
            if (e instanceof MarkedYAMLException marked) {
                Mark mark = marked.getProblemMark();
                if (mark != null) line = mark.getLine() + 1;
            }
            issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                    ConfigIssue.Type.INVALID_YAML, Severity.ERROR, file.getName(),
                    "Invalid YAML: " + e.getMessage(),
                    "Fix the YAML syntax error. Common causes: incorrect indentation, unquoted strings with special characters, tabs instead of spaces."));
            return;
        } catch (IOException e) {
            issues.add(new ConfigIssue(plugin.getName(), file.getPath(), 0,
                    ConfigIssue.Type.INVALID_YAML, Severity.ERROR, file.getName(),
                    "Could not read file: " + e.getMessage(),
                    "Check file permissions."));
            return;
        }

        // Detect duplicate keys
        detectDuplicateKeys(plugin, file, content, issues);

        // Walk the structure
        if (parsed instanceof Map) {
            // Only a mapping at the root is walked; a root list, a scalar or an empty file (parsed
            // as null) gets no value checks.
            walkMap(plugin, file, "", (Map<String, Object>) parsed, content, issues);
        }
    }

    /**
     * Works on the raw text, because the parsed map already keeps only one value per key. Keys are
     * tracked per indentation width, and each key line clears all deeper widths, so the same key
     * under different parents is not flagged. Example: with "a:", "  b: 1", "c:", "  b: 2", the
     * line "c:" clears width 2, so the second b starts a fresh set.
     */
    private void detectDuplicateKeys(Plugin plugin, File file, String content, List<ConfigIssue> issues) {
        // Track keys at each indent level
        Map<Integer, Set<String>> seen = new HashMap<>();
        // Lines are split on "\n" only; a trailing "\r" is removed by trim, and reported line
        // numbers are the array index + 1.
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || !trimmed.contains(":")) continue;

            // Indentation is the count of leading whitespace characters, so a tab counts as one.
            int indent = line.length() - line.stripLeading().length();
            String keyPart = trimmed.split(":", 2)[0].trim();
            // List entries such as "- name: x" are not treated as keys, but each one starts a new
            // item, so the keys seen under the previous item are cleared.
            if (keyPart.startsWith("-")) {
                // The list entry's own key, "name" in "- name: x", is never recorded.
                seen.keySet().removeIf(k -> k > indent);
                continue;
            }

            // Remove quotes
            if (keyPart.startsWith("\"") && keyPart.endsWith("\"") ||
                    keyPart.startsWith("'") && keyPart.endsWith("'")) {
                // Strips one pair of matching quotes, so "'port'" and "port" count as the same
                // key.
                keyPart = keyPart.substring(1, keyPart.length() - 1);
            }

            // A failed add means the key already appeared at this width since the last shallower
            // key line.
            Set<String> atLevel = seen.computeIfAbsent(indent, k -> new HashSet<>());
            if (!atLevel.add(keyPart)) {
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), i + 1,
                        ConfigIssue.Type.DUPLICATE_KEY, Severity.WARN, keyPart,
                        "Duplicate key: " + keyPart + " at indentation " + indent,
                        "Remove or rename the duplicate key. The last value wins, which may not be the intended behavior."));
            }
            // Clear deeper levels
            seen.keySet().removeIf(k -> k > indent);
        }
    }

    /**
     * Recurses through nested maps and builds dotted paths. Null values and empty sections are
     * flagged; every other value, lists included and not descended into, goes to both value
     * validators.
     */
    @SuppressWarnings("unchecked")
    private void walkMap(Plugin plugin, File file, String prefix, Map<String, Object> map, String content,
                         List<ConfigIssue> issues) {
        // YAML keys are not always strings (e.g. numeric keys), so they are converted explicitly
        for (Map.Entry<?, Object> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            // A prefix "database" and key "pool" give the path "database.pool".
            String path = prefix.isEmpty() ? key : prefix + "." + key;

            // A key written with nothing after the colon parses as null.
            if (value == null) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.MISSING_VALUE, Severity.WARN, path,
                        "Missing value for key: " + path,
                        "Provide a value for this key, or remove the key if not needed."));
                continue;
            }

            // An empty section ends at INFO with no recursion; a non-empty one is descended into
            // with the longer path.
            if (value instanceof Map<?, ?> sub) {
                if (sub.isEmpty()) {
                    int line = findKeyLine(content, key);
                    issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                            ConfigIssue.Type.EMPTY_SECTION, Severity.INFO, path,
                            "Empty configuration section: " + path,
                            "Either populate this section or remove it for clarity."));
                } else {
                    // No other branch runs for the section itself, because the continue below
                    // skips the validators for map values.
                    walkMap(plugin, file, path, (Map<String, Object>) sub, content, issues);
                }
                continue;
            }

            // Enum validation based on known keys
            validateEnumValues(plugin, file, content, key, path, value, issues);
            // Type validation for common keys
            validateTypedKeys(plugin, file, content, key, path, value, issues);
        }
    }

    /**
     * Picks the checks by substrings of the lower-cased leaf key, so one key can trigger several
     * checks. For example, "item-block" runs the material check once, because the conditions are
     * joined by OR. Only String values are tested; numbers and lists under these keys pass.
     */
    private void validateEnumValues(Plugin plugin, File file, String content, String key, String path,
                                     Object value, List<ConfigIssue> issues) {
        String lowerKey = key.toLowerCase();
        // strVal is only used once a check has confirmed that value is a String.
        String strVal = String.valueOf(value);

        // Material
        if ((lowerKey.contains("material") || lowerKey.contains("block") || lowerKey.contains("item"))
                && value instanceof String && !strVal.isEmpty()) {
            // isMaterial also accepts values beginning with "[", so such values are never flagged.
            if (!isMaterial(strVal)) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.INVALID_MATERIAL, Severity.WARN, path,
                        "Invalid material: " + strVal,
                        "Use a valid Material enum name. See https://hub.spigotmc.org/javadocs/spigot/org/bukkit/Material.html"));
            }
        }

        // Particle
        if (lowerKey.contains("particle") && value instanceof String) {
            // An empty string passes here, because isParticle treats empty as valid.
            if (!isParticle(strVal)) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.INVALID_PARTICLE, Severity.WARN, path,
                        "Invalid particle: " + strVal,
                        "Use a valid Particle enum name."));
            }
        }

        // Sound
        if (lowerKey.contains("sound") && value instanceof String) {
            // isSound turns "entity.player.levelup" into "ENTITY_PLAYER_LEVELUP" before looking it
            // up.
            if (!isSound(strVal)) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.INVALID_SOUND, Severity.WARN, path,
                        "Invalid sound: " + strVal,
                        "Use a valid Sound enum name."));
            }
        }

        // Enchantment
        if (lowerKey.contains("enchant") && value instanceof String) {
            if (!isEnchantment(strVal)) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.INVALID_ENCHANTMENT, Severity.WARN, path,
                        "Invalid enchantment: " + strVal,
                        "Use a valid Enchantment key, e.g. 'sharpness' or 'mending'."));
            }
        }

        // Permission
        if (lowerKey.contains("permission") && value instanceof String) {
            // Only an empty string is flagged; the content of a non-empty permission is not
            // checked.
            if (strVal.isEmpty()) {
                int line = findKeyLine(content, key);
                issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                        ConfigIssue.Type.INVALID_PERMISSION, Severity.INFO, path,
                        "Empty permission value.",
                        "Provide a non-empty permission string."));
            }
        }
    }

    /**
     * Checks types by lower-cased key names: keys starting with enabled, is-, use- or allow- must
     * be Boolean, and keys containing amount, count, level, cooldown, delay or size must be
     * Number. "cooldown: \"5\"" gives "expected number, got string" because the quotes make YAML
     * read a String. A key such as "use-count" meets both rules, so a value that is neither type
     * gets two issues.
     */
    private void validateTypedKeys(Plugin plugin, File file, String content, String key, String path,
                                    Object value, List<ConfigIssue> issues) {
        String lowerKey = key.toLowerCase();
        // Boolean keys
        if ((lowerKey.startsWith("enabled") || lowerKey.startsWith("is-") || lowerKey.startsWith("use-") || lowerKey.startsWith("allow-"))
                && !(value instanceof Boolean)) {
            // value is never null here, because walkMap handles null before calling, so getClass
            // is reached only with a real object.
            int line = findKeyLine(content, key);
            issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                    ConfigIssue.Type.WRONG_TYPE, Severity.WARN, path,
                    "Incorrect type for " + path + ": expected boolean, got " + value.getClass().getSimpleName().toLowerCase(),
                    "Use true or false (no quotes)."));
        }
        // Numeric keys
        if ((lowerKey.contains("amount") || lowerKey.contains("count") ||
                lowerKey.contains("level") || lowerKey.contains("cooldown") ||
                lowerKey.contains("delay") || lowerKey.contains("size"))
                && !(value instanceof Number)) {
            int line = findKeyLine(content, key);
            issues.add(new ConfigIssue(plugin.getName(), file.getPath(), line,
                    ConfigIssue.Type.WRONG_TYPE, Severity.WARN, path,
                    "Incorrect type for " + path + ": expected number, got " + value.getClass().getSimpleName().toLowerCase(),
                    "Use a numeric value (no quotes)."));
        }
    }

    /**
     * Empty input counts as valid. Otherwise it is valid only when Material.matchMaterial finds a
     * match, and any Throwable from the lookup counts as invalid.
     */
    private boolean isMaterial(String s) {
        if (s == null || s.isEmpty()) return true;
        if (s.startsWith("[")) return true; // bracketed values are accepted as-is
        try {
            return Material.matchMaterial(s) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Upper-cases the value and turns spaces into underscores before valueOf, so "flame" and
     * "Flame" both resolve; an unknown name throws and gives false.
     */
    private boolean isParticle(String s) {
        if (s == null || s.isEmpty()) return true;
        try {
            Particle.valueOf(s.toUpperCase().replace(" ", "_"));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean isSound(String s) {
        if (s == null || s.isEmpty()) return true;
        try {
            // Dots become underscores as well as spaces, so namespaced sound ids with dots are
            // tried as enum constant names.
            Sound.valueOf(s.toUpperCase().replace(" ", "_").replace(".", "_"));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A value with a colon is looked up as namespace:key, both lower-cased. A bare name is first
     * matched case-insensitively against the key of every registered enchantment, so "SHARPNESS"
     * matches "sharpness", and then tried under the "minecraft" namespace.
     */
    private boolean isEnchantment(String s) {
        if (s == null || s.isEmpty()) return true;
        try {
            if (s.contains(":")) {
                String[] parts = s.split(":", 2);
                // split with limit 2 keeps any further colons in the key part.
                return Enchantment.getByKey(new NamespacedKey(parts[0].toLowerCase(), parts[1].toLowerCase())) != null;
            }
            Enchantment.getByKey(new NamespacedKey("minecraft", s.toLowerCase()));
            // Also try via name matching
            for (Enchantment e : Enchantment.values()) {
                // Compares only the key part of each NamespacedKey, so a bare name can match an
                // enchantment from any namespace.
                if (e.getKey().getKey().equalsIgnoreCase(s)) return true;
            }
            return Enchantment.getByKey(new NamespacedKey("minecraft", s.toLowerCase())) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Searches by the leaf key only, not the dotted path, and returns the first line in the file
     * whose trimmed text starts with the key, plain or quoted, followed by a colon. When the same
     * leaf name appears in two sections, the first one is reported. Returns 0 when nothing
     * matches.
     */
    private int findKeyLine(String content, String key) {
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String t = lines[i].trim();
            // The colon has to come right after the key, so "port:" does not match "portal:".
            if (t.startsWith(key + ":") || t.startsWith("\"" + key + "\":") || t.startsWith("'" + key + "':")) {
                return i + 1;
            }
        }
        return 0;
    }

    public List<ConfigIssue> getLastIssues() {
        return lastIssues.get();
    }

    /**
     * Writes to the sender in chat: a header, then either a success line or a count followed by
     * two lines per issue. Every issue is shown here, with no cap like the 12 used for Discord.
     */
    public void sendReport(CommandSender sender, List<ConfigIssue> issues) {
        plugin.getMessageManager().send(sender, "config.header");
        if (issues.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>All configuration files are valid!</green>"));
            return;
        }

        // Distinct files are counted by path string, as in buildDiscordReport.
        Set<String> files = new HashSet<>();
        for (ConfigIssue i : issues) files.add(i.getFilePath());
        plugin.getMessageManager().send(sender, "config.issues-found",
                "count", issues.size(), "files", files.size());

        for (ConfigIssue issue : issues) {
            // The opening tag and the closing name come from two switches and must stay paired, or
            // the rendered markup would not close; a WARN issue is wrapped as <yellow>…</yellow>.
            String color = switch (issue.getSeverity()) {
                case INFO -> "<aqua>";
                case WARN -> "<yellow>";
                case ERROR -> "<gold>";
                case CRITICAL -> "<red>";
            };
            String close = switch (issue.getSeverity()) {
                case INFO -> "aqua";
                case WARN -> "yellow";
                case ERROR -> "gold";
                case CRITICAL -> "red";
            };
            // The file, line, type and description are joined into one markup string; a line
            // number of 0 renders as "?".
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    color + "• " + issue.getFilePath() + ":" + (issue.getLineNumber() > 0 ? issue.getLineNumber() : "?")
                            + "</" + close + "> <gray>[" + issue.getType() + "]</gray> <white>" + issue.getDescription() + "</white>"));
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<dark_gray>  →</dark_gray> <gray>" + issue.getSuggestion() + "</gray>"));
        }
    }

    /**
     * The list matches the suffixes tested by isYamlFile.
     */
    public List<String> getSupportedExtensions() {
        return Arrays.asList(".yml", ".yaml");
    }
}
