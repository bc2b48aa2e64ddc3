/*
 * Scans crash-report text files and the server's latest log, turning each into a result with a
 * root cause, a plain-language summary, a guessed responsible plugin with a confidence score, and
 * suggested fixes. onEnable fills a package-to-plugin-name map that analyzeFile later uses for
 * attribution, so package-based matches only work after onEnable has run. analyzeAll lists reports
 * newest first, analyzes up to the configured history size, and stores that list in an atomic
 * reference. It then prints the list to the sender and forwards a text summary to a webhook when
 * one is enabled. getLastResults and getByIndex read the stored list, which stays empty until the
 * first analyzeAll.
 */
package com.brivilix.serverdoctor.modules.crash;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Analyzes crash reports using rule-based heuristics.
 */
public class CrashAnalyzerModule extends AbstractModule {

    /**
     * Replaced as a whole by each analyzeAll, so readers always see one complete list; it starts
     * as an empty list, never null.
     */
    private final AtomicReference<List<CrashAnalysisResult>> lastResults = new AtomicReference<>(List.of());

    /**
     * Pattern to explanation pairs; analyzeFile searches each pattern anywhere in a stack line and
     * stores the explanation as the result's summary.
     */
    private static final Map<Pattern, String> KNOWN_EXCEPTIONS = new HashMap<>();

    static {
        // Because this is a HashMap, when one line matches several patterns the entry chosen
        // depends on the map's iteration order, not on the order of these puts.
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.NullPointerException"),
                "A plugin tried to access a value that doesn't exist (null). This is a programming error in the plugin.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.StackOverflowError"),
                "A method called itself too many times (infinite recursion). The plugin or server entered an infinite loop.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.OutOfMemoryError"),
                "The server ran out of memory. Increase -Xmx or reduce memory-heavy plugins.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.IllegalArgumentException"),
                "An invalid argument was passed to a method. Likely a configuration or runtime issue.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.NoClassDefFoundError"),
                "A required class is missing at runtime. A plugin may be missing a dependency, or versions are incompatible.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.lang\\.ClassNotFoundException"),
                "A required class was not found. Check for missing dependencies or incompatible plugin versions.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.util\\.concurrent\\.TimeoutException"),
                "A timed operation did not complete in time. Likely a network or database bottleneck.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("org\\.bukkit\\.event\\.EventException"),
                "A plugin threw an exception while handling a Bukkit event. The plugin author must fix this.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.io\\.IOException"),
                "An I/O operation failed. Check disk space, permissions, and file locks.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("java\\.net\\.SocketException"),
                "A network socket operation failed. Likely a connection timeout or reset.");
        KNOWN_EXCEPTIONS.put(Pattern.compile("CommandException|command not found"),
                "A command could not be executed. The command may not be registered or the plugin is disabled.");
    }

    /**
     * Keys are Java package names of loaded plugin main classes and values are plugin names;
     * analyzeFile checks whether a stack line contains a key.
     */
    private final Map<String, String> pluginPackages = new HashMap<>();

    public CrashAnalyzerModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override
    public String name() { return "CrashAnalyzer"; }

    @Override
    public boolean isEnabled() {
        // Read on every call rather than cached, so a configuration reload takes effect without
        // re-enabling the module.
        return plugin.getConfigurationManager().getModulesConfig().crashAnalyzer.isEnabled();
    }

    @Override
    public void onEnable() {
        // Cleared first so plugins that are no longer loaded do not linger across re-enables; if
        // two plugins share a package, the later one in the manager's order wins.
        pluginPackages.clear();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String pkg = p.getClass().getPackageName();
            pluginPackages.put(pkg, p.getName());
        }
    }

    public File[] listCrashReports() {
        // Relative path, resolved against the process working directory, normally the server root.
        File crashDir = new File("crash-reports");
        if (!crashDir.exists()) return new File[0];
        // listFiles returns null when the directory cannot be read or is not a directory, which
        // the next line turns into an empty array.
        File[] files = crashDir.listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) return new File[0];
        // Sorts descending by modification time so index 0 is the newest report and the history
        // limit in analyzeAll keeps the most recent ones.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    /**
     * Returns null, rather than throwing, when either the logs folder or latest.log is missing;
     * analyzeLatestLog turns that null into an IOException.
     */
    public File getLatestLog() {
        File logsDir = new File("logs");
        if (!logsDir.exists()) return null;
        File latest = new File(logsDir, "latest.log");
        return latest.exists() ? latest : null;
    }

    /**
     * With a null sender nothing is sent to chat, and the webhook names the run "scheduled-scan";
     * the returned list is the same one stored for getByIndex.
     */
    public List<CrashAnalysisResult> analyzeAll(@Nullable CommandSender sender) {
        if (sender != null) plugin.getMessageManager().send(sender, "crash.start");
        long start = System.currentTimeMillis();

        List<CrashAnalysisResult> results = new ArrayList<>();
        File[] crashFiles = listCrashReports();
        // A history size of zero or less makes the loop stop before analyzing anything.
        int max = plugin.getConfigurationManager().getModulesConfig().crashAnalyzer.getHistorySize();
        int count = 0;
        for (File f : crashFiles) {
            // Only successful analyses count toward the limit, so an unreadable file does not use
            // up a slot; with max 3 and the newest file failing, the next three files are still
            // analyzed.
            if (count >= max) break;
            try {
                results.add(analyzeFile(f));
                count++;
            } catch (Throwable t) {
                plugin.getFileLogger().warn("Failed to analyze " + f.getName() + ": " + t.getMessage());
            }
        }
        // Published before messages and the webhook run, so getByIndex already sees the new list
        // while output is being sent.
        lastResults.set(results);

        if (sender != null) {
            sendList(sender, results);
            plugin.getMessageManager().send(sender, "general.task-completed", "time", System.currentTimeMillis() - start);
        }

        plugin.getFileLogger().info("Crash analysis complete. Analyzed " + results.size() + " reports.");
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                String senderName = (sender != null) ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(results);
                // Any found report is treated as critical; only an empty scan is sent as
                // informational.
                Severity severity = results.isEmpty() ? Severity.INFO : Severity.CRITICAL;
                // Any failure inside the webhook branch is swallowed, so the scan's results are
                // still returned.
                webhook.forwardCommandOutput("crash", senderName, plainReport, severity);
            }
        } catch (Throwable t) {
            // Webhook failures are ignored
        }
        return results;
    }

    private String buildDiscordReport(List<CrashAnalysisResult> results) {
        StringBuilder sb = new StringBuilder();
        if (results.isEmpty()) {
            sb.append("✅ **No crash reports found.** Server looks stable!\n");
            return sb.toString();
        }
        sb.append("🚨 **Found ").append(results.size()).append(" crash report(s)**\n\n");
        // At most 8 reports go into the webhook text. With 11 results, the line after the loop adds
        // "... and 3 more report(s)".
        for (int i = 0; i < Math.min(8, results.size()); i++) {
            CrashAnalysisResult r = results.get(i);
            sb.append("**").append(i + 1).append(". ").append(r.getCrashFileName()).append("**\n");
            sb.append("• 🩹 Root cause: ").append(truncateFor(r.getRootCause(), 250)).append("\n");
            sb.append("• 🔌 Plugin: ").append(r.getResponsiblePlugin() != null ? r.getResponsiblePlugin() : "Unknown").append("\n");
            sb.append("• 📊 Confidence: ").append(r.getConfidencePercent()).append("%\n");
            sb.append("• 📝 Summary: ").append(truncateFor(r.getSummary(), 200)).append("\n");
            if (!r.getSolutions().isEmpty()) {
                sb.append("• ✅ Solution: ").append(truncateFor(r.getSolutions().get(0), 200)).append("\n");
            }
            sb.append("\n");
        }
        if (results.size() > 8) {
            sb.append("• ... and ").append(results.size() - 8).append(" more report(s)\n");
        }
        return sb.toString();
    }

    /**
     * Keeps the result at most max characters including the ellipsis: a 300-character cause with
     * max 250 becomes 247 characters plus "...".
     */
    private String truncateFor(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 3) + "...";
    }

    public CrashAnalysisResult analyzeFile(File file) throws IOException {
        // Reads the whole file into memory; a read failure propagates as IOException to
        // analyzeAll, which logs and skips the file.
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        CrashAnalysisResult result = new CrashAnalysisResult(file.getName(), file.lastModified());
        // Keeps at most 8000 characters of the raw report; the truncation marker is appended
        // beyond that limit.
        result.setFullStackTrace(truncate(content, 8000));

        // Extract root cause
        String rootCause = "Unknown";
        String rootReason = "";
        // Splitting on "\n" alone leaves a trailing "\r" on CRLF files, so a line holding only
        // "\r" is not treated as empty below.
        String[] lines = content.split("\n");
        boolean inDescription = false;
        List<String> stackLines = new ArrayList<>();

        // Collects the lines after the "Description:" header: blank, "----" or "//" lines are
        // skipped until the first real line, and the first such line after content ends the block.
        for (String line : lines) {
            if (line.startsWith("Description:")) {
                inDescription = true;
            } else if (inDescription) {
                if (line.startsWith("----") || line.startsWith("//") || line.isEmpty()) {
                    // For a report with "Description: Ticking entity", a blank line, then
                    // "java.lang.NullPointerException" and two "at" lines followed by a blank,
                    // exactly those three lines are collected.
                    if (!stackLines.isEmpty()) break;
                    continue;
                }
                stackLines.add(line);
            }
        }

        // Runs when no Description block was found; it collects every trimmed line that looks like
        // a frame, a cause or a java.* exception from anywhere in the file.
        if (stackLines.isEmpty()) {
            // Try to find stack trace anywhere
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("at ") || trimmed.startsWith("Caused by:") || trimmed.startsWith("java.")) {
                    stackLines.add(trimmed);
                }
            }
        }

        // Takes the first stack line that matches any known pattern, with its whitespace collapsed
        // to single spaces, as the root cause and stops at that line.
        for (String line : stackLines) {
            for (var e : KNOWN_EXCEPTIONS.entrySet()) {
                if (e.getKey().matcher(line).find()) {
                    rootCause = line.replaceAll("\\s+", " ").trim();
                    rootReason = e.getValue();
                    break;
                }
            }
            if (!"Unknown".equals(rootCause)) break;
        }

        // When no pattern matched, the first collected line becomes the root cause; with no stack
        // lines at all the cause stays "Unknown" and the summary stays empty.
        if ("Unknown".equals(rootCause) && !stackLines.isEmpty()) {
            rootCause = stackLines.get(0);
            rootReason = "An unrecognized exception type was thrown.";
        }

        result.setRootCause(rootCause);
        result.setSummary(rootReason);

        // Determine responsible plugin via package mapping
        String responsible = "Unknown";
        // Confidence reflects which rule found the plugin: 80 for a package match, 60 for a
        // plugins folder path, 50 for server internals, and 30 when nothing matched.
        int confidence = 30;
        for (String line : stackLines) {
            for (var e : pluginPackages.entrySet()) {
                if (line.contains(e.getKey())) {
                    responsible = e.getValue();
                    confidence = 80;
                    break;
                }
            }
            if (!"Unknown".equals(responsible)) break;
        }

        // Fallback: heuristic based on plugin folder paths
        if ("Unknown".equals(responsible)) {
            for (String line : stackLines) {
                if (line.contains("plugins/")) {
                    int idx = line.indexOf("plugins/");
                    // Skips the 8 characters of "plugins/", so "file:plugins/MyPlugin/data.yml"
                    // gives the sub-string "MyPlugin/data.yml" and the name "MyPlugin".
                    String sub = line.substring(idx + 8);
                    int slash = sub.indexOf('/');
                    // Requires a non-empty folder name followed by a slash; "plugins/x.jar" with
                    // no further slash is not attributed.
                    if (slash > 0) {
                        responsible = sub.substring(0, slash);
                        confidence = 60;
                        break;
                    }
                }
            }
        }

        // Last resort: attribute to the server itself
        if ("Unknown".equals(responsible)) {
            // Reached only when neither rule above named a plugin; frames from the game server or
            // its Bukkit implementation attribute the crash to the server.
            for (String line : stackLines) {
                if (line.contains("net.minecraft.") || line.contains("org.bukkit.craftbukkit.")) {
                    responsible = "Minecraft Server / Paper";
                    confidence = 50;
                    break;
                }
            }
        }

        result.setResponsiblePlugin(responsible);
        result.setConfidencePercent(confidence);

        // Add stack trace summary (first 5 relevant lines)
        int added = 0;
        // Takes stack lines in their collected order, so the summary shows the first five from the
        // Description block or the fallback scan.
        for (String line : stackLines) {
            if (added >= 5) break;
            result.addStackTraceSummary(line);
            added++;
        }

        // Suggest solutions based on exception type
        if (rootCause.contains("OutOfMemoryError")) {
            // Branches are tested in order against the root-cause text and only the first match
            // adds suggestions; an unrecognised cause falls to the generic final branch.
            result.addSolution("Increase -Xmx in your startup flags (e.g., -Xmx4G or -Xmx8G).");
            result.addSolution("Identify memory-heavy plugins with /doctor.");
            result.addSolution("Consider using Aikar's flags for better GC performance: https://mcflags.emc.gs");
        } else if (rootCause.contains("NoClassDefFoundError") || rootCause.contains("ClassNotFoundException")) {
            result.addSolution("Reinstall the affected plugin to ensure all required files are present.");
            result.addSolution("Check that required dependencies are installed and enabled.");
            result.addSolution("Verify the plugin supports your Minecraft version.");
        } else if (rootCause.contains("StackOverflowError")) {
            result.addSolution("Identify the recursive method in the stack trace and report it to the plugin author.");
            result.addSolution("Update the plugin to the latest version.");
        } else if (rootCause.contains("NullPointerException")) {
            result.addSolution("Report this crash to the plugin author with the full stack trace.");
            result.addSolution("Check the plugin's configuration file for missing required values.");
        } else if (rootCause.contains("IOException") || rootCause.contains("OutOfMemoryError")) {
            result.addSolution("Check disk space and file permissions.");
            result.addSolution("Verify the server has enough RAM allocated.");
        } else {
            result.addSolution("Report this crash to the plugin author or PaperMC team.");
            result.addSolution("Update all plugins to their latest versions.");
            result.addSolution("Restart the server and monitor for recurrence.");
        }

        return result;
    }

    public CrashAnalysisResult analyzeLatestLog() throws IOException {
        File log = getLatestLog();
        // Unlike analyzeFile, this reports a missing log as an exception instead of returning a
        // result.
        if (log == null) throw new IOException("No latest.log found.");
        String content = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        CrashAnalysisResult result = new CrashAnalysisResult("latest.log", log.lastModified());

        String[] lines = content.split("\n");
        List<String> errorLines = new ArrayList<>();
        for (String line : lines) {
            // Case-sensitive substring checks, so lines with "error" in lower case or "Error"
            // class names without "Exception" are not collected.
            if (line.contains("ERROR") || line.contains("SEVERE") || line.contains("Exception")) {
                errorLines.add(line);
            }
        }

        // A log with no matching lines is reported as healthy with full confidence and no
        // responsible plugin.
        if (errorLines.isEmpty()) {
            result.setRootCause("No errors detected in latest.log");
            result.setSummary("The log file appears to be healthy.");
            result.setConfidencePercent(100);
            result.setResponsiblePlugin("None");
        } else {
            result.setRootCause(errorLines.get(0));
            result.setSummary(errorLines.size() + " error lines detected in latest.log");
            result.setConfidencePercent(50);
            result.setResponsiblePlugin("Unknown");
        }

        // Every error line is added to the summary without a cap, while the stored full trace is
        // cut to 8000 characters.
        for (String line : errorLines) result.addStackTraceSummary(line);
        result.setFullStackTrace(truncate(String.join("\n", errorLines), 8000));
        return result;
    }

    private String truncate(String s, int max) {
        if (s == null) return "";
        // The marker is appended after the first max characters, so the result can be longer than
        // max; a 10000-character input keeps 8000 characters plus the marker.
        return s.length() <= max ? s : s.substring(0, max) + "\n... [truncated]";
    }

    /**
     * Returns the list stored by the most recent analyzeAll, or the empty initial list before any
     * scan.
     */
    public List<CrashAnalysisResult> getLastResults() { return lastResults.get(); }

    public void sendList(CommandSender sender, List<CrashAnalysisResult> results) {
        plugin.getMessageManager().send(sender, "crash.header");
        if (results.isEmpty()) {
            plugin.getMessageManager().send(sender, "crash.no-reports");
            return;
        }
        // Each entry is numbered from 1, matching the index that getByIndex expects.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow><bold>Available Crash Reports:</bold></yellow>"));
        for (int i = 0; i < results.size(); i++) {
            CrashAnalysisResult r = results.get(i);
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>" + (i + 1) + ".</gray> <white>" + r.getCrashFileName() + "</white>" +
                    " <gray>(responsible: " + r.getResponsiblePlugin() + ", confidence: " + r.getConfidencePercent() + "%)</gray>"));
        }
    }

    /**
     * Prints every stored solution in the order analyzeFile added them.
     */
    public void sendDetail(CommandSender sender, CrashAnalysisResult result) {
        plugin.getMessageManager().send(sender, "crash.header");
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>File:</gray> <white>" + result.getCrashFileName() + "</white>"));
        plugin.getMessageManager().send(sender, "crash.root-cause", "cause", result.getRootCause());
        plugin.getMessageManager().send(sender, "crash.responsible", "plugin", result.getResponsiblePlugin());
        plugin.getMessageManager().send(sender, "crash.confidence", "percent", result.getConfidencePercent());
        plugin.getMessageManager().send(sender, "crash.summary", "summary", result.getSummary());
        for (String sol : result.getSolutions()) {
            plugin.getMessageManager().send(sender, "crash.solution", "solution", sol);
        }
    }

    public CrashAnalysisResult getByIndex(int index) {
        List<CrashAnalysisResult> list = lastResults.get();
        // Index is 1-based to match the numbers shown by sendList; out-of-range values, including
        // any index before the first scan, return null.
        if (index < 1 || index > list.size()) return null;
        return list.get(index - 1);
    }
}
