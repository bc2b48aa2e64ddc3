/*
 * Scans every loaded plugin for problems and collects them as a list of issues: duplicate main
 * classes, listed problem plugins, missing or disabled dependencies, disabled plugins, two-way
 * dependency loops, legacy or absent API versions, and main classes with many methods. The scan
 * method runs each check in a fixed order and appends its findings to one list. It then publishes
 * that list through an atomic reference, reports it to the calling sender if there is one, logs
 * the count and forwards a condensed text to the Discord webhook when that service is enabled. The
 * chat and webhook formatters both walk the same issue objects, so changing issue fields affects
 * both outputs.
 */
package com.brivilix.serverdoctor.modules.plugin;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.PluginIssue;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.Nullable;

/**
 * The Plugin Doctor module scans all loaded plugins for common issues:
 * <ul>
 *   <li>Missing or disabled dependencies (hard and soft)</li>
 *   <li>Duplicate plugins sharing a main class</li>
 *   <li>Circular dependencies</li>
 *   <li>Possibly memory-heavy plugins (by declared method count of the main class)</li>
 *   <li>Legacy or missing API version declarations</li>
 *   <li>Known-bad plugins</li>
 *   <li>Disabled plugins</li>
 * </ul>
 */
public class PluginDoctorModule extends AbstractModule {

    /**
     * Holds the most recent scan result and starts as an empty immutable list. The whole list is
     * swapped in after a scan finishes, so readers see either the previous result or the complete
     * new one, never a partial one.
     */
    private final AtomicReference<List<PluginIssue>> lastIssues = new AtomicReference<>(List.of());
    /**
     * Maps each plugin name to the JVM-wide used heap measured while that plugin was visited. It
     * is not a per-plugin figure, and it is overwritten on every scan.
     */
    private final Map<String, Long> lastMemorySample = new ConcurrentHashMap<>();

    /**
     * Known problematic plugins with descriptions.
     */
    private static final Map<String, String> KNOWN_BAD_PLUGINS = new HashMap<>();
    static {
        // Lookups match the plugin name exactly and are case-sensitive, so a plugin registered
        // under a different spelling is not flagged.
        KNOWN_BAD_PLUGINS.put("Essentials", "Use EssentialsX instead of the original Essentials for active maintenance.");
        KNOWN_BAD_PLUGINS.put("WorldEdit", "Ensure the version matches your Minecraft version; outdated WorldEdit causes conflicts.");
        KNOWN_BAD_PLUGINS.put("NoCheatPlus", "Consider alternative anti-cheats like Vulcan or Polar for newer Minecraft versions.");
    }

    public PluginDoctorModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override
    public String name() {
        return "PluginDoctor";
    }

    @Override
    public boolean isEnabled() {
        return plugin.getConfigurationManager().getModulesConfig().pluginDoctor.isEnabled();
    }

    /**
     * A null sender marks a scan with no chat output. The report, the start message and the timing
     * message are skipped, and the webhook names the sender "scheduled-scan". Issues appear in the
     * order the checks run, so duplicates and listed plugins come first.
     */
    public List<PluginIssue> scan(@Nullable CommandSender sender) {
        if (sender != null) {
            plugin.getMessageManager().send(sender, "doctor.start");
        }
        final long start = System.currentTimeMillis();
        final List<PluginIssue> issues = new ArrayList<>();

        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();

        // 1. Detect duplicate plugins (same main class loaded under more than one name)
        if (plugin.getConfigurationManager().getModulesConfig().pluginDoctor.isDetectDuplicates()) {
            Map<String, List<String>> mainClassMap = new HashMap<>();
            for (Plugin p : plugins) {
                // The runtime class of the plugin instance is its main class, so two jars loading
                // the same main class under different plugin names land in the same bucket.
                String mainClass = p.getClass().getName();
                mainClassMap.computeIfAbsent(mainClass, k -> new ArrayList<>()).add(p.getName());
            }
            for (Map.Entry<String, List<String>> e : mainClassMap.entrySet()) {
                if (e.getValue().size() > 1) {
                    for (String name : e.getValue()) {
                        // Each member of a group gets its own issue naming the first other member.
                        // With A, B and C sharing a class, A points to B, while B and C both point
                        // to A. The "?" fallback applies only when every name in the group is
                        // identical.
                        String related = e.getValue().stream().filter(n -> !n.equals(name)).findFirst().orElse("?");
                        issues.add(new PluginIssue(name, PluginIssue.Type.DUPLICATE, Severity.ERROR,
                                "Duplicate plugin detected: shares main class with " + related,
                                "Remove one of the duplicate plugins from the plugins folder.", related));
                    }
                }
            }
        }

        // 2. Check known bad plugins (opt-in)
        if (plugin.getConfigurationManager().getModulesConfig().pluginDoctor.isCheckKnownBadPlugins()) {
            for (Plugin p : plugins) {
                String reason = KNOWN_BAD_PLUGINS.get(p.getName());
                if (reason != null) {
                    issues.add(new PluginIssue(p.getName(), PluginIssue.Type.BAD_CONFIGURATION, Severity.WARN,
                            reason, "Review and replace this plugin if needed.", null));
                }
            }
        }

        // 3. Check for missing or disabled hard dependencies
        for (Plugin p : plugins) {
            PluginDescriptionFile desc = p.getDescription();
            if (desc != null) {
                List<String> deps = desc.getDepend();
                if (deps != null) {
                    for (String dep : deps) {
                        Plugin depPlugin = Bukkit.getPluginManager().getPlugin(dep);
                        if (depPlugin == null) {
                            issues.add(new PluginIssue(p.getName(), PluginIssue.Type.MISSING_DEPENDENCY,
                                    Severity.ERROR,
                                    "Missing required dependency: " + dep,
                                    "Install the " + dep + " plugin or remove " + p.getName() + ".", dep));
                            // A missing dependency skips the disabled check, because there is no
                            // plugin object to query.
                            continue;
                        }
                        if (!depPlugin.isEnabled()) {
                            issues.add(new PluginIssue(p.getName(), PluginIssue.Type.MISSING_DEPENDENCY,
                                    Severity.ERROR,
                                    "Required dependency is disabled: " + dep,
                                    "Enable " + dep + " in its configuration or check the console for errors.", dep));
                        }
                    }
                }

                // Check soft dependencies
                List<String> softDeps = desc.getSoftDepend();
                if (softDeps != null) {
                    for (String sd : softDeps) {
                        // Soft dependencies are reported only when absent, at INFO level. A soft
                        // dependency that is present but disabled produces no issue.
                        Plugin sdPlugin = Bukkit.getPluginManager().getPlugin(sd);
                        if (sdPlugin == null) {
                            issues.add(new PluginIssue(p.getName(), PluginIssue.Type.MISSING_SOFT_DEPENDENCY,
                                    Severity.INFO,
                                    "Optional soft dependency is missing: " + sd,
                                    "Install " + sd + " for additional " + p.getName() + " features (optional).", sd));
                        }
                    }
                }
            }
        }

        // 4. Detect loaded but disabled plugins
        for (Plugin p : plugins) {
            // A plugin that failed because of a missing hard dependency is reported here as well
            // as in the dependency check, so it yields two issues.
            if (!p.isEnabled()) {
                issues.add(new PluginIssue(p.getName(), PluginIssue.Type.DISABLED, Severity.WARN,
                        "Plugin is currently disabled.",
                        "Check the console for errors during plugin load. Common causes: missing dependency, invalid config, version incompatibility.",
                        null));
            }
        }

        // 5. Detect potential circular dependency
        // If A depends on B and B depends on A
        Map<String, Set<String>> dependents = new HashMap<>();
        for (Plugin p : plugins) {
            PluginDescriptionFile desc = p.getDescription();
            if (desc != null) {
                List<String> deps = desc.getDepend();
                if (deps != null) {
                    for (String dep : deps) {
                        dependents.computeIfAbsent(dep, k -> new HashSet<>()).add(p.getName());
                    }
                }
            }
        }
        // Only direct two-plugin loops are found: A depends on B and B depends on A. Each side
        // reports it, giving two issues per loop. A plugin listing itself also matches, but longer
        // chains such as A to B to C to A are not detected.
        for (Plugin p : plugins) {
            PluginDescriptionFile desc = p.getDescription();
            if (desc != null) {
                List<String> deps = desc.getDepend();
                if (deps != null) {
                    for (String dep : deps) {
                        Plugin depPlugin = Bukkit.getPluginManager().getPlugin(dep);
                        if (depPlugin != null) {
                            List<String> reverseDeps = depPlugin.getDescription().getDepend();
                            if (reverseDeps != null && reverseDeps.contains(p.getName())) {
                                issues.add(new PluginIssue(p.getName(), PluginIssue.Type.CONFLICT, Severity.ERROR,
                                        "Circular dependency detected with " + dep,
                                        "Remove the dependency cycle - one plugin should not depend on the other.", dep));
                            }
                        }
                    }
                }
            }
        }

        // 6. Detect incompatible API versions (heuristic based on declared API version)
        for (Plugin p : plugins) {
            PluginDescriptionFile desc = p.getDescription();
            if (desc != null) {
                String api = desc.getAPIVersion();
                if (api != null && !api.isBlank()) {
                    // Very lightweight heuristic - flag suspiciously old declared API
                    try {
                        // Versions below 1.13 are flagged: "1.12" is, "1.13" and "1.20" are not. A
                        // non-numeric part throws and falls into the catch below.
                        String[] parts = api.split("\\.");
                        int major = Integer.parseInt(parts[0]);
                        // A bare "1" is flagged because it has no minor part, and "0.x" is flagged
                        // because its major is below 1. "2" and "1.20.4" pass, since only the
                        // first two numeric parts are checked.
                        if (major < 1 || major == 1 && (parts.length < 2 || Integer.parseInt(parts[1]) < 13)) { // legacy Spigot-era
                            issues.add(new PluginIssue(p.getName(), PluginIssue.Type.INCOMPATIBLE_VERSION, Severity.WARN,
                                    "Plugin targets legacy API version " + api + ".",
                                    "Update to a version targeting API 1.13+.", null));
                        }
                    } catch (Throwable ignored) {
                        // Unparseable versions are ignored
                    }
                } else {
                    // A blank or missing API version is treated as a warning, not skipped.
                    issues.add(new PluginIssue(p.getName(), PluginIssue.Type.INCOMPATIBLE_VERSION, Severity.WARN,
                            "Plugin does not declare an API version.",
                            "Update to a version that targets the current Paper API.", null));
                }
            }
        }

        // 7. Flag possibly memory-heavy plugins and record a heap sample per plugin
        Runtime rt = Runtime.getRuntime();
        for (Plugin p : plugins) {
            String key = p.getName();
            // Heap use is measured before the reflection call. It is stored after the try block,
            // so every plugin gets a sample even when reflection fails.
            long now = rt.totalMemory() - rt.freeMemory();

            try {
                // Declared method count of the main class serves as a rough proxy for memory impact
                int methodCount = p.getClass().getDeclaredMethods().length;
                // getDeclaredMethods counts only methods declared directly in the main class, not
                // inherited ones. A main class with 51 such methods is flagged and one with 50 is
                // not.
                if (methodCount > 50) {
                    issues.add(new PluginIssue(p.getName(), PluginIssue.Type.MEMORY_HEAVY, Severity.INFO,
                            "Plugin may use significant memory (large class count: " + methodCount + " methods).",
                            "Monitor memory usage. Consider alternatives if memory is constrained.", null));
                }
            } catch (Throwable ignored) {
                // protect runtime from unexpected reflection failures
            }
            lastMemorySample.put(key, now);
        }

        // 8. Store and report
        lastIssues.set(issues);
        if (sender != null) {
            // The report goes out before the timing message, so the elapsed time sent next
            // includes the cost of formatting and sending the report.
            sendReport(sender, issues);
            plugin.getMessageManager().send(sender, "general.task-completed", "time", System.currentTimeMillis() - start);
        }
        // The file log line is written for every scan, including scans with no sender.
        plugin.getFileLogger().info("Plugin Doctor scan complete. Found " + issues.size() + " issues.");

        // Forward scan results to Discord webhook
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                String senderName = sender != null ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(issues);
                // Any CRITICAL issue makes the whole post CRITICAL. A non-empty list with at most
                // ERROR issues is forwarded as WARN, and an empty list as INFO.
                Severity severity = issues.isEmpty()
                        ? Severity.INFO
                        : (issues.stream().anyMatch(i -> i.getSeverity() == Severity.CRITICAL)
                           ? Severity.CRITICAL
                           : Severity.WARN);
                // Any Throwable from building or sending the webhook post is caught below, so the
                // issues are still stored, logged and returned.
                webhook.forwardCommandOutput("doctor", senderName, plainReport, severity);
            }
        } catch (Throwable ignored) {
            // Forwarding failures must never break the scan
        }
        return issues;
    }

    /**
     * Builds a plain text report for the Discord webhook.
     */
    private String buildDiscordReport(List<PluginIssue> issues) {
        StringBuilder sb = new StringBuilder();
        // An empty list returns early with the healthy message and no counts.
        if (issues.isEmpty()) {
            sb.append("✅ **All plugins are healthy!** No issues detected.\n");
            return sb.toString();
        }
        // Counts distinct plugin names. For example, three issues on two plugins read "3 issue(s)
        // across 2 plugin(s)".
        Set<String> affected = new HashSet<>();
        for (PluginIssue i : issues) affected.add(i.getPluginName());
        sb.append("🔧 **Plugin Doctor found ").append(issues.size())
          .append(" issue(s) across ").append(affected.size()).append(" plugin(s)**\n\n");
        // At most ten issues are listed, taken in check order. With 13 issues, the first ten are
        // printed and the footer below reads "... and 3 more".
        for (int i = 0; i < Math.min(10, issues.size()); i++) {
            PluginIssue issue = issues.get(i);
            // The switch expression has no default branch. Adding a Severity constant therefore
            // fails compilation until a mark is added here and in the two switches in sendReport.
            String mark = switch (issue.getSeverity()) {
                case INFO -> "ℹ️";
                case WARN -> "⚠️";
                case ERROR -> "❌";
                case CRITICAL -> "🚨";
            };
            sb.append(mark).append(" **").append(issue.getPluginName()).append("** [")
              .append(issue.getType()).append("]\n");
            sb.append("    ").append(issue.getDescription()).append("\n");
            sb.append("    → ").append(issue.getSuggestion()).append("\n\n");
        }
        if (issues.size() > 10) {
            sb.append("• ... and ").append(issues.size() - 10).append(" more\n");
        }
        return sb.toString();
    }

    /**
     * Returns the plugin issues found by the last scan.
     */
    public List<PluginIssue> getLastIssues() {
        // Returns the list from the last completed scan, or the initial empty list before any scan
        // has run.
        return lastIssues.get();
    }

    /**
     * Sends a formatted report of found issues to the sender.
     */
    public void sendReport(CommandSender sender, List<PluginIssue> issues) {
        plugin.getMessageManager().send(sender, "doctor.header");

        // An empty list prints only the header and the healthy line, with no counts.
        if (issues.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>All plugins are healthy!</green>"));
            return;
        }

        // Count affected plugins
        Set<String> affectedPlugins = new HashSet<>();
        for (PluginIssue i : issues) affectedPlugins.add(i.getPluginName());

        // The placeholder values are passed as alternating key and value arguments: issue count,
        // then the number of distinct plugins.
        plugin.getMessageManager().send(sender, "doctor.issues-found", "count", issues.size(), "plugins", affectedPlugins.size());

        for (PluginIssue issue : issues) {
            // This switch and the one below must stay paired. The opening tag here and the closing
            // tag name below wrap the plugin name, and a mismatch would leave the colour tag
            // unclosed.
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
            // Each issue takes two chat lines: the coloured plugin name with its type and
            // description, then the suggestion on an indented arrow line.
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    color + "• " + issue.getPluginName() + "</" + close + "> <gray>[" + issue.getType() + "]</gray> <white>" + issue.getDescription() + "</white>"));
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<dark_gray>  →</dark_gray> <gray>" + issue.getSuggestion() + "</gray>"));
        }
    }
}
