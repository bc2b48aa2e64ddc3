/*
 * Audits a Bukkit server by taking one metrics snapshot, scoring it in five categories that each
 * start at 100, and recording a recommendation for each threshold it crosses. runAudit drives the
 * whole pass. It gathers metrics on the main thread, then runs the five scoring methods in a fixed
 * order against one shared AuditResult, which collects their recommendations. It then has the
 * result recompute its overall score, stores it as the latest result, renders it to the requesting
 * sender and, when enabled, forwards a plain-text copy to a Discord webhook. Two renderers present
 * the same result: sendReport builds MiniMessage-tagged chat lines and buildDiscordReport builds
 * Markdown text.
 */
package com.brivilix.serverdoctor.modules.audit;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.Recommendation;
import com.brivilix.serverdoctor.models.ServerMetrics;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public class ServerAuditModule extends AbstractModule {

    /**
     * Latest completed audit, null until the first runAudit finishes. It is set only after all
     * scores, the overall score and the timestamp are in place, so getLastResult never returns a
     * half-filled result.
     */
    private final AtomicReference<AuditResult> lastResult = new AtomicReference<>();

    public ServerAuditModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override public String name() { return "ServerAudit"; }
    @Override public boolean isEnabled() { return plugin.getConfigurationManager().getModulesConfig().serverAudit.isEnabled(); }

    /** Runs the full audit and optionally sends the report to the sender. */
    public AuditResult runAudit(@Nullable CommandSender sender) {
        // The start message and the final report go only to a real sender. A null sender gets
        // nothing in chat but still updates the stored result and the webhook.
        if (sender != null) plugin.getMessageManager().send(sender, "audit.start");
        // The start time is taken before collection, so the elapsed time reported at the end
        // covers metric collection, scoring and chat rendering.
        long start = System.currentTimeMillis();
        // Collect metrics on the main thread.
        ServerMetrics metrics;
        try {
            // callSyncMethod queues the collection as a task on the server's main thread, and
            // get() blocks this thread until that task has run. Any failure of the scheduling, the
            // wait or the collection itself lands in the catch.
            metrics = Bukkit.getScheduler().callSyncMethod(
                    plugin, () -> plugin.getMetricsCollector().collect()).get();
        } catch (Throwable t) {
            // An interrupted wait keeps the thread's interrupt status for whoever interrupted it.
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
            plugin.getFileLogger().severe("Failed to collect metrics: " + t.getMessage(), t);
            metrics = plugin.getMetricsCollector().collect(); // fall back to collecting on the current thread
        }
        AuditResult result = new AuditResult();
        result.setMetrics(metrics);
        // Each scoring method returns its category score and also appends its recommendations to
        // result. The recommendation list is therefore ordered performance, security,
        // configuration, stability, compatibility, and both renderers show it in that order.
        result.setPerformanceScore(scorePerformance(metrics, result));
        result.setSecurityScore(scoreSecurity(metrics, result));
        result.setConfigurationScore(scoreConfiguration(metrics, result));
        result.setStabilityScore(scoreStability(metrics, result));
        result.setCompatibilityScore(scoreCompatibility(metrics, result));
        // recomputeOverall runs after all five setters so it sees every category score;
        // getOverallScore is read only after this point.
        result.recomputeOverall();
        result.setTimestamp(System.currentTimeMillis());
        lastResult.set(result);
        if (sender != null) {
            sendReport(sender, result);
            // The elapsed milliseconds fill the "time" placeholder of the completion message.
            plugin.getMessageManager().send(sender, "general.task-completed", "time", (System.currentTimeMillis() - start));
        }
        plugin.getFileLogger().info("Server audit complete. Overall score: " + result.getOverallScore());

        // Forward plain-text report to Discord if enabled (optional, never throws past here)
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                // A run with no sender is labelled scheduled-scan in the forwarded message.
                String senderName = (sender != null) ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(result);
                // Severity follows the overall score in bands: below 40 CRITICAL, 40 to under 60
                // ERROR, 60 to under 80 WARN, 80 and up INFO. For example, 59.9 maps to ERROR and
                // 60.0 to WARN.
                Severity sev = result.getOverallScore() < 40 ? Severity.CRITICAL
                        : result.getOverallScore() < 60 ? Severity.ERROR
                        : result.getOverallScore() < 80 ? Severity.WARN
                        : Severity.INFO;
                webhook.forwardCommandOutput("audit", senderName, plainReport, sev);
            }
        } catch (Throwable ignored) {
            // never let Discord forwarding break the audit
        }

        return result;
    }

    // ---- Discord plain-text report builder ----------------------------------

    /**
     * Builds a Discord-friendly text report from an AuditResult.
     * No MiniMessage tags — plain Unicode + **bold** markdown.
     */
    private String buildDiscordReport(AuditResult result) {
        ServerMetrics m = result.getMetrics();
        StringBuilder sb = new StringBuilder();

        // Header line
        sb.append(FormatUtil.scoreEmoji(result.getOverallScore()))
          .append(" **Overall: ").append(String.format("%.0f", result.getOverallScore())).append("/100** (")
          .append(FormatUtil.scoreRating(result.getOverallScore())).append(")\n\n");

        // Score bars
        sb.append("**Scores:**\n");
        // Each category line shows a ten-cell bar from FormatUtil.progressBar and the score
        // rounded to a whole number.
        sb.append("• Performance:    ").append(FormatUtil.progressBar(result.getPerformanceScore(), 10)).append("  ").append(String.format("%.0f", result.getPerformanceScore())).append("\n");
        sb.append("• Security:       ").append(FormatUtil.progressBar(result.getSecurityScore(), 10)).append("  ").append(String.format("%.0f", result.getSecurityScore())).append("\n");
        sb.append("• Configuration:  ").append(FormatUtil.progressBar(result.getConfigurationScore(), 10)).append("  ").append(String.format("%.0f", result.getConfigurationScore())).append("\n");
        sb.append("• Stability:      ").append(FormatUtil.progressBar(result.getStabilityScore(), 10)).append("  ").append(String.format("%.0f", result.getStabilityScore())).append("\n");
        sb.append("• Compatibility:  ").append(FormatUtil.progressBar(result.getCompatibilityScore(), 10)).append("  ").append(String.format("%.0f", result.getCompatibilityScore())).append("\n\n");

        // Metrics summary
        sb.append("**Metrics:**\n");
        // TPS is listed as the 1-, 5- and 15-minute averages in that order, separated by slashes.
        sb.append("• TPS: ").append(FormatUtil.formatTps(m.getTps1m())).append(" / ").append(FormatUtil.formatTps(m.getTps5m())).append(" / ").append(FormatUtil.formatTps(m.getTps15m())).append("\n");
        sb.append("• MSPT: ").append(FormatUtil.formatMspt(m.getMspt())).append("ms\n");
        sb.append("• Memory: ").append(m.getUsedMemoryMb()).append("/").append(m.getMaxMemoryMb()).append("MB (").append(FormatUtil.formatPercent(m.getMemoryUsagePercent())).append(")\n");
        sb.append("• Players: ").append(m.getOnlinePlayers()).append("\n");
        // The enabled, installed and disabled counts all come from the metrics snapshot, not from
        // a fresh plugin-manager query.
        sb.append("• Plugins: ").append(m.getEnabledPlugins()).append("/").append(m.getInstalledPlugins()).append(" (").append(m.getDisabledPlugins()).append(" disabled)\n");
        sb.append("• Chunks: ").append(m.getLoadedChunks()).append(" | Entities: ").append(m.getLoadedEntities()).append("\n");
        sb.append("• Uptime: ").append(FormatUtil.formatDuration(m.getUptimeMs())).append("\n");
        sb.append("• Online mode: ").append(m.isOnlineMode() ? "✅" : "❌").append("\n");
        // RCON gets a warning mark when enabled, in line with the fixed 15-point security
        // deduction for it.
        sb.append("• RCON: ").append(m.isRconEnabled() ? "⚠️ enabled" : "✅ disabled").append("\n\n");

        // Recommendations (up to 12)
        if (!result.getRecommendations().isEmpty()) {
            // The header counts every recommendation, including any beyond the twelve listed.
            sb.append("**Issues (").append(result.getRecommendations().size()).append("):**\n");
            int shown = 0;
            for (Recommendation rec : result.getRecommendations()) {
                // The cap check runs at the top of the loop, so the overflow line is written only
                // when a thirteenth item exists. With 15 recommendations, 12 are listed followed
                // by "... and 3 more"; with exactly 12, no overflow line appears.
                if (shown >= 12) {
                    sb.append("• ... and ").append(result.getRecommendations().size() - 12).append(" more\n");
                    break;
                }
                // The switch expression covers all four Severity constants with no default, so a
                // new Severity constant stops it compiling until a case is added; the same holds
                // for the switches in sendReport and scoreClose.
                String mark = switch (rec.getSeverity()) {
                    case CRITICAL -> "🚨";
                    case ERROR -> "❌";
                    case WARN -> "⚠️";
                    case INFO -> "ℹ️";
                };
                // Each issue takes two lines: the mark, the severity name in brackets and the
                // title, then the full action indented under it. Chat output shortens actions, but
                // this report does not.
                sb.append(mark).append(" [").append(rec.getSeverity()).append("] ").append(rec.getTitle()).append("\n");
                sb.append("    → ").append(rec.getAction()).append("\n");
                shown++;
            }
        } else {
            sb.append("✅ **No issues — server is healthy!**\n");
        }

        return sb.toString();
    }

    /**
     * Returns the result stored by the most recent runAudit, or null before any audit has
     * completed.
     */
    public AuditResult getLastResult() { return lastResult.get(); }

    // ---- Scoring ------------------------------------------------------------

    private double scorePerformance(ServerMetrics m, AuditResult r) {
        // Penalties for TPS, MSPT and memory grow linearly with no cap of their own, so only the
        // final clamp keeps the result within 0 to 100.
        double score = 100.0;
        // TPS scoring
        if (m.getTps1m() < 19) {
            // The penalty is measured from a perfect 20 TPS although the trigger is below 19. At
            // 17 TPS the penalty is (20 - 17) * 5 = 15, and just under 19 it is already just over
            // 5.
            double penalty = (20 - m.getTps1m()) * 5.0;
            score -= penalty;
            r.addRecommendation(new Recommendation(Severity.WARN, "Performance",
                    "Low TPS detected",
                    "1-minute TPS is " + FormatUtil.formatTps(m.getTps1m()) + ". The server is struggling to keep up with tick processing.",
                    "Identify heavy plugins with /lag, reduce view distance, or optimize entity counts."));
        }
        // The 5-minute check only adds a recommendation, at a higher severity than the 1-minute
        // one, and deducts no points.
        if (m.getTps5m() < 18) {
            r.addRecommendation(new Recommendation(Severity.ERROR, "Performance",
                    "Sustained TPS drop",
                    "5-minute TPS is " + FormatUtil.formatTps(m.getTps5m()) + ", indicating a sustained performance issue.",
                    "Run /doctor and /lag to identify problematic plugins and lag sources."));
        }
        // MSPT
        if (m.getMspt() > 40) {
            // At 50 MSPT the deduction is (50 - 40) * 1.5 = 15; at 90 MSPT it is 75.
            score -= (m.getMspt() - 40) * 1.5;
            r.addRecommendation(new Recommendation(Severity.WARN, "Performance",
                    "High MSPT",
                    "Milliseconds per tick is " + FormatUtil.formatMspt(m.getMspt()) + "ms. Ticks are taking too long to process.",
                    "Reduce entity counts, optimize redstone, or limit mob spawning."));
        }
        // Memory
        if (m.getMemoryUsagePercent() > 85) {
            // At 90% memory usage this takes (90 - 85) * 1.5 = 7.5 points.
            score -= (m.getMemoryUsagePercent() - 85) * 1.5;
            r.addRecommendation(new Recommendation(Severity.WARN, "Performance",
                    "High memory usage",
                    "Memory usage is at " + FormatUtil.formatPercent(m.getMemoryUsagePercent()) + ". The server may experience GC pauses.",
                    "Increase -Xmx, identify memory-heavy plugins with /doctor, or restart more frequently."));
        }
        // Chunks
        if (m.getLoadedChunks() > 5000) {
            // One point per thousand chunks over 5000, capped at 15. So 8000 chunks cost 3 points,
            // and 20000 or more cost the full 15.
            score -= Math.min(15, (m.getLoadedChunks() - 5000) / 1000.0);
            r.addRecommendation(new Recommendation(Severity.WARN, "Performance",
                    "High chunk count",
                    m.getLoadedChunks() + " chunks are loaded. Each chunk consumes memory and CPU per tick.",
                    "Reduce view distance, simulation distance, or use chunk pre-generation."));
        }
        // Entities
        if (m.getLoadedEntities() > 5000) {
            // Same rule as chunks: 12500 entities cost (12500 - 5000) / 1000 = 7.5 points.
            score -= Math.min(15, (m.getLoadedEntities() - 5000) / 1000.0);
            r.addRecommendation(new Recommendation(Severity.WARN, "Performance",
                    "High entity count",
                    m.getLoadedEntities() + " entities are loaded across all worlds. Entity ticking is one of the biggest CPU consumers.",
                    "Run /entitycheck and /lag to identify problem worlds. Limit mob spawning."));
        }
        // The clamp matters here because the raw value can go far below zero; 10 TPS alone deducts
        // 50 points.
        return Math.max(0, Math.min(100, score));
    }

    private double scoreSecurity(ServerMetrics m, AuditResult r) {
        double score = 100.0;
        // Offline mode costs a fixed 30 points and RCON a fixed 15.
        if (!m.isOnlineMode()) {
            score -= 30;
            r.addRecommendation(new Recommendation(Severity.CRITICAL, "Security",
                    "Offline mode enabled",
                    "The server is running in offline mode, which allows any player to log in with any username, bypassing Mojang authentication.",
                    "Enable online-mode in server.properties unless you have a proxy (BungeeCord/Velocity) handling authentication."));
        }
        if (m.isRconEnabled()) {
            score -= 15;
            r.addRecommendation(new Recommendation(Severity.WARN, "Security",
                    "RCON enabled",
                    "Remote console is enabled. If the password is weak or the port is exposed, attackers can take control of the server.",
                    "Use a strong RCON password, restrict the port to localhost, or disable RCON entirely."));
        }
        // The operator count comes from Bukkit at audit time, not from the snapshot. Each operator
        // above the security scanner's maxOpCount setting costs 5 points, so with a limit of 3 and
        // 5 operators the deduction is 10.
        int opCount = Bukkit.getOperators().size();
        if (opCount > plugin.getConfigurationManager().getModulesConfig().securityScanner.getMaxOpCount()) {
            score -= 5 * (opCount - plugin.getConfigurationManager().getModulesConfig().securityScanner.getMaxOpCount());
            r.addRecommendation(new Recommendation(Severity.WARN, "Security",
                    "Too many OP players",
                    opCount + " operators are configured. Each OP can perform destructive actions.",
                    "Reduce the number of OPs and use permission plugins (LuckPerms) for granular access."));
        }
        // The whitelist note is added only when no players are online at audit time, so a server
        // with players online and no whitelist gets no such recommendation.
        if (!m.isWhitelistEnabled() && m.getOnlinePlayers() == 0) {
            // Only flag as info, no score penalty
            r.addRecommendation(new Recommendation(Severity.INFO, "Security",
                    "Whitelist disabled",
                    "No whitelist is active. Anyone who knows the IP can join.",
                    "Enable the whitelist for private/community servers with /whitelist on."));
        }
        return Math.max(0, Math.min(100, score));
    }

    private double scoreConfiguration(ServerMetrics m, AuditResult r) {
        double score = 100.0;
        // Each view-distance step over 10 costs 5 points, so a view distance of 12 costs 10 and 16
        // costs 30.
        if (m.getViewDistance() > 10) {
            score -= (m.getViewDistance() - 10) * 5;
            r.addRecommendation(new Recommendation(Severity.WARN, "Configuration",
                    "High view distance",
                    "View distance is " + m.getViewDistance() + ". Higher values significantly increase chunk loading and entity ticking load.",
                    "Reduce view-distance in server.properties to 6-8 for survival servers, 4 for minigame servers."));
        }
        if (m.getSimulationDistance() > 8) {
            // Each simulation-distance step over 8 costs 3, so 10 costs 6. This recommendation is
            // INFO yet still deducts points.
            score -= (m.getSimulationDistance() - 8) * 3;
            r.addRecommendation(new Recommendation(Severity.INFO, "Configuration",
                    "High simulation distance",
                    "Simulation distance is " + m.getSimulationDistance() + ". Entities beyond view distance but within simulation distance still tick.",
                    "Reduce simulation-distance to 4-6 for better performance."));
        }
        if (m.getDisabledPlugins() > 0) {
            // Each disabled plugin costs 2 points, so 3 disabled plugins cost 6, with no cap other
            // than the final clamp.
            score -= m.getDisabledPlugins() * 2;
            r.addRecommendation(new Recommendation(Severity.WARN, "Configuration",
                    "Disabled plugins detected",
                    m.getDisabledPlugins() + " plugin(s) are disabled. Disabled plugins may indicate configuration or compatibility issues.",
                    "Check console output for plugin load errors and use /doctor to diagnose."));
        }
        // The threshold is in megabytes. A max heap of exactly 2048 MB passes, and anything below
        // it loses a fixed 10 points.
        if (m.getMaxMemoryMb() < 2048) {
            score -= 10;
            r.addRecommendation(new Recommendation(Severity.WARN, "Configuration",
                    "Low memory allocation",
                    "Max heap is " + m.getMaxMemoryMb() + "MB. Most production servers need at least 2GB.",
                    "Increase -Xmx in your startup flags. Recommended: 4-8GB for 50+ players."));
        }
        return Math.max(0, Math.min(100, score));
    }

    private double scoreStability(ServerMetrics m, AuditResult r) {
        double score = 100.0;
        // Integer division truncates to whole hours. So 59 minutes of uptime gives 0 and triggers
        // the recent-restart penalty, while 61 minutes gives 1 and does not.
        long uptimeHours = m.getUptimeMs() / 3600000;
        if (uptimeHours < 1) {
            score -= 10;
            r.addRecommendation(new Recommendation(Severity.INFO, "Stability",
                    "Recent restart detected",
                    "The server has been up for less than 1 hour. Recent restarts may indicate instability or recent configuration changes.",
                    "Monitor restart frequency. If unexpected, check crash reports with /crash."));
        }
        // TPS variance (volatile TPS = unstable)
        if (Math.abs(m.getTps1m() - m.getTps15m()) > 2.0) {
            // The gap is compared as an absolute value, so a recovery (1m above 15m) counts the
            // same as a drop. For example, 19.5 against 17.0 differs by 2.5 and costs 5.
            score -= 5;
            r.addRecommendation(new Recommendation(Severity.INFO, "Stability",
                    "TPS variance detected",
                    "Short-term TPS differs significantly from long-term TPS, suggesting intermittent performance issues.",
                    "Investigate scheduled tasks or periodic events that cause lag spikes."));
        }
        // Entity to chunk ratio
        if (m.getLoadedChunks() > 0) {
            // The enclosing check keeps this division from running when no chunks are loaded. For
            // example, 30000 entities over 1000 chunks gives 30 per chunk.
            double entitiesPerChunk = (double) m.getLoadedEntities() / m.getLoadedChunks();
            if (entitiesPerChunk > 20) {
                // This branch is reached only when the ratio is above 20, so min(15, ratio) always
                // yields 15 and the penalty here is a fixed 15 points.
                score -= Math.min(15, entitiesPerChunk);
                r.addRecommendation(new Recommendation(Severity.WARN, "Stability",
                        "High entity density",
                        "Average entities per loaded chunk is " + FormatUtil.formatTps(entitiesPerChunk) + ". This may cause cascading lag.",
                        "Use /entitycheck to identify dense areas and clear excessive mobs/items."));
            }
        }
        // Tile entities
        if (m.getLoadedTileEntities() > 2000) {
            // One point per 500 tile entities over 2000, capped at 10. So 4500 tile entities cost
            // 5 points, and 7000 or more cost 10.
            score -= Math.min(10, (m.getLoadedTileEntities() - 2000) / 500.0);
            r.addRecommendation(new Recommendation(Severity.WARN, "Stability",
                    "Many tile entities loaded",
                    m.getLoadedTileEntities() + " tile entities (hoppers, furnaces, etc.) are loaded. Each tile entity ticks every game tick.",
                    "Identify clusters of tile entities (farms, storage systems) and limit their density."));
        }
        return Math.max(0, Math.min(100, score));
    }

    private double scoreCompatibility(ServerMetrics m, AuditResult r) {
        double score = 100.0;
        // Java version
        try {
            // Any exception while reading or parsing the Java version is swallowed and leaves the
            // score untouched. A null version parses as 0 and so counts as below 17.
            String javaVer = m.getJavaVersion();
            int major = parseJavaMajor(javaVer);
            if (major < 17) {
                score -= 30;
                r.addRecommendation(new Recommendation(Severity.ERROR, "Compatibility",
                        "Outdated Java version",
                        "Java " + javaVer + " is detected. Paper 1.20.x requires Java 17 minimum.",
                        "Update to Java 17 (LTS) or Java 21 (LTS) for full compatibility and performance."));
            }
        } catch (Throwable ignored) {}
        // API compatibility — count plugins using older API
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        // Plugins are read live from the plugin manager rather than from the metrics snapshot, and
        // each one that declares a legacy api-version adds one to this count.
        int outdated = 0;
        for (Plugin p : plugins) {
            try {
                String api = p.getDescription().getAPIVersion();
                if (api != null && !api.isBlank()) {
                    // Versions below 1.13 are legacy: "1.12" is counted, "1.13" and "1.20" are not.
                    // A null or blank value is skipped, and a non-numeric part throws into the
                    // catch below, so that plugin is not counted.
                    String[] parts = api.split("\\.");
                    int apiMajor = Integer.parseInt(parts[0]);
                    // An apiMajor below 1 also counts, and a bare "1" with no minor part counts as
                    // legacy too.
                    if (apiMajor < 1 || apiMajor == 1 && (parts.length < 2 || Integer.parseInt(parts[1]) < 13)) {
                        outdated++;
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (outdated > 0) {
            // Three points per legacy plugin, capped at 15, so five or more legacy plugins all
            // cost the same 15.
            score -= Math.min(15, outdated * 3);
            r.addRecommendation(new Recommendation(Severity.WARN, "Compatibility",
                    "Legacy API plugins",
                    outdated + " plugin(s) target legacy Bukkit/Spigot API versions. They may break or use deprecated behavior.",
                    "Update affected plugins to versions targeting the current Paper API."));
        }
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Extracts the major Java version from a version string. Legacy "1.x" strings use the number
     * after "1.", so "1.8.0_392" gives 8. Otherwise it takes the text before the first dot, so
     * "17.0.2" gives 17, and a bare "21" gives 21. Null returns 0. Inputs such as "1.8" (no second
     * dot) or "17-ea" (no dot) throw from substring or parseInt, and scoreCompatibility catches
     * that.
     */
    private int parseJavaMajor(String version) {
        if (version == null) return 0;
        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2, version.indexOf('.', 2)));
        }
        int dot = version.indexOf('.');
        if (dot > 0) return Integer.parseInt(version.substring(0, dot));
        return Integer.parseInt(version);
    }

    // ---- Rendering ----------------------------------------------------------

    public void sendReport(CommandSender sender, AuditResult result) {
        // Each line is rendered separately through renderRaw and sent as its own chat message:
        // header, key metrics, five score bars, overall line, quick facts, then issues.
        ServerMetrics m = result.getMetrics();
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ Server Audit ══════</bold></gradient>"));
        // Key metrics row
        String tpsColor = m.getTps1m() >= 19 ? "<green>" : m.getTps1m() >= 15 ? "<yellow>" : "<red>";
        // TPS and memory colours use fixed bands. TPS 19 and up is green, 15 to under 19 yellow,
        // below 15 red. Memory under 70% is green, 70 to under 85% yellow, otherwise red. The
        // closing tags built below repeat the same comparisons, so each closes the colour it
        // opened.
        String memColor = m.getMemoryUsagePercent() < 70 ? "<green>" : m.getMemoryUsagePercent() < 85 ? "<yellow>" : "<red>";
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gray>TPS</gray> " + tpsColor + FormatUtil.formatTps(m.getTps1m()) + "</" + (m.getTps1m() >= 19 ? "green" : m.getTps1m() >= 15 ? "yellow" : "red") + "><gray> | MSPT</gray> <white>" + FormatUtil.formatMspt(m.getMspt()) + "ms</white><gray> | Mem</gray> " + memColor + m.getUsedMemoryMb() + "/" + m.getMaxMemoryMb() + "MB</" + (m.getMemoryUsagePercent() < 70 ? "green" : m.getMemoryUsagePercent() < 85 ? "yellow" : "red") + ">"));
        // Score bars
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Scores:</gray>"));
        // All five labels are four characters long; "Sec " and "Cfg " are padded with a trailing
        // space.
        sendScoreBar(sender, "Perf", result.getPerformanceScore());
        sendScoreBar(sender, "Sec ", result.getSecurityScore());
        sendScoreBar(sender, "Cfg ", result.getConfigurationScore());
        sendScoreBar(sender, "Stab", result.getStabilityScore());
        sendScoreBar(sender, "Comp", result.getCompatibilityScore());
        // Overall
        sender.sendMessage(plugin.getMessageManager().renderRaw(" "));
        String overallColor = FormatUtil.scoreColor(result.getOverallScore());
        // The closing tag name comes from scoreClose's own bands, so it matches the opening tag
        // only while those bands agree with FormatUtil.scoreColor. The overall bar has 15 cells,
        // against 10 for each category bar.
        String overallClose = scoreClose(result.getOverallScore());
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Overall: </gray>" + overallColor + "<bold>" + String.format("%.0f", result.getOverallScore()) + "/100</bold></" + overallClose + "><gray> (" + FormatUtil.scoreRating(result.getOverallScore()) + ")</gray> " + overallColor + progressBar(result.getOverallScore(), 15) + "</" + overallClose + ">"));
        // Quick facts
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gray>Plugins:</gray> <white>" + m.getEnabledPlugins() + "/" + m.getInstalledPlugins() + "</white><gray> | Players:</gray> <white>" + m.getOnlinePlayers() + "</white><gray> | Chunks:</gray> <white>" + m.getLoadedChunks() + "</white><gray> | Entities:</gray> <white>" + m.getLoadedEntities() + "</white><gray> | Uptime:</gray> <white>" + FormatUtil.formatDuration(m.getUptimeMs()) + "</white>"));
        // Top recommendations
        if (!result.getRecommendations().isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow>Issues (" + result.getRecommendations().size() + "):</yellow>"));
            int shown = 0;
            for (Recommendation rec : result.getRecommendations()) {
                // Chat lists at most 10 issues, two fewer than the Discord report's 12. With 14
                // issues, 10 are shown followed by "... and 4 more".
                if (shown >= 10) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>... and " + (result.getRecommendations().size() - 10) + " more</gray>"));
                    break;
                }
                String mark = switch (rec.getSeverity()) {
                    case CRITICAL -> "<red>✗</red>";
                    case ERROR -> "<gold>✗</gold>";
                    case WARN -> "<yellow>⚠</yellow>";
                    case INFO -> "<aqua>ℹ</aqua>";
                };
                sender.sendMessage(plugin.getMessageManager().renderRaw(mark + " <white>" + rec.getTitle() + "</white>"));
                // Only here is the action shortened, via shortAction, to keep each chat line
                // compact.
                sender.sendMessage(plugin.getMessageManager().renderRaw("<dark_gray>  →</dark_gray> <gray>" + shortAction(rec.getAction()) + "</gray>"));
                shown++;
            }
        } else {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>✓ No issues — server is healthy!</green>"));
        }
    }

    /**
     * Sends one category line: a grey label, a ten-cell bar, and the score padded by %3.0f to
     * three characters, so 7 shows as "  7" and 100 as "100", both wrapped in the score's colour.
     */
    private void sendScoreBar(CommandSender sender, String label, double score) {
        String color = FormatUtil.scoreColor(score);
        String close = scoreClose(score);
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>" + label + "</gray> " + color + progressBar(score, 10) + "</" + close + "> " + color + String.format("%3.0f", score) + "</" + close + ">"));
    }

    /**
     * Builds a bar of len cells with the filled cells first, rounding score / 100 * len to the
     * nearest cell. With 10 cells, 73 gives round(7.3) = 7 filled and 3 empty, and 75 gives
     * round(7.5) = 8. A score above 100 fills every cell and a negative one fills none.
     */
    private String progressBar(double score, int len) {
        int filled = (int) Math.round(score / 100.0 * len);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(i < filled ? "■" : "□");
        return sb.toString();
    }

    /**
     * Caps an action at 80 characters: longer text keeps its first 77 characters plus "...",
     * making exactly 80. Null becomes an empty string so the chat line still renders.
     */
    private String shortAction(String action) {
        if (action == null) return "";
        if (action.length() <= 80) return action;
        return action.substring(0, 77) + "...";
    }

    /**
     * Maps a score to a colour tag name by bands: 80 and up green, 60 to under 80 yellow, 40 to
     * under 60 gold, below 40 red. For example, 59.9 gives gold.
     */
    private String scoreClose(double score) {
        if (score >= 80) return "green";
        if (score >= 60) return "yellow";
        if (score >= 40) return "gold";
        return "red";
    }

    /**
     * Maps a severity to the same colour names the chat issue marks use: INFO aqua, WARN yellow,
     * ERROR gold, CRITICAL red.
     */
    private String scoreClose(Severity s) {
        return switch (s) {
            case INFO -> "aqua";
            case WARN -> "yellow";
            case ERROR -> "gold";
            case CRITICAL -> "red";
        };
    }

    private static class MessageManagerAdapter {
        private final ServerDoctorPlugin plugin;
        private final CommandSender sender;
        MessageManagerAdapter(ServerDoctorPlugin plugin, CommandSender sender) {
            this.plugin = plugin; this.sender = sender;
        }
    }
}
