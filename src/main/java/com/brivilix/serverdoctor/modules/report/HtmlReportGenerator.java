/*
 * Builds one self-contained HTML diagnostics page, returned as a string, from the results of
 * several server checks, any of which may be absent. generate reads the theme and chart setting
 * from the plugin's report config. It writes the head, a header and a table of contents, then one
 * card section for each input that is present and non-empty, in a fixed order. Last comes an
 * optional Chart.js script that draws into canvases placed earlier in the page. The private
 * helpers append into the StringBuilder that generate owns, and buildCss supplies the stylesheet
 * with the theme colours as CSS custom properties.
 */
package com.brivilix.serverdoctor.modules.report;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.models.ConfigIssue;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.models.LagIssue;
import com.brivilix.serverdoctor.models.PluginIssue;
import com.brivilix.serverdoctor.models.Recommendation;
import com.brivilix.serverdoctor.models.SecurityIssue;
import com.brivilix.serverdoctor.models.ServerMetrics;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless apart from the plugin reference, so one instance can build any number of reports; each
 * call to generate starts from a fresh buffer and rereads the config.
 */
public class HtmlReportGenerator {

    /**
     * Source of the report config, the plugin version shown in the head, header and footer, and
     * the server name shown in the header.
     */
    private final ServerDoctorPlugin plugin;

    /**
     * Only stores the plugin; nothing is read from it until generate runs, so config loaded later
     * is still honoured.
     */
    public HtmlReportGenerator(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every argument may be null. A null or empty list, or a null audit or benchmark, drops its
     * section and its table-of-contents link instead of failing. The result is the whole document
     * as one string; nothing here writes it anywhere.
     */
    public String generate(@Nullable AuditResult audit,
                          @Nullable List<PluginIssue> pluginIssues,
                          @Nullable List<ConfigIssue> configIssues,
                          @Nullable List<LagIssue> lagIssues,
                          @Nullable List<SecurityIssue> securityIssues,
                          @Nullable List<CrashAnalysisResult> crashes,
                          @Nullable BenchmarkResult benchmark) {
        // The theme and chart flag are read on each call, so a reloaded config takes effect on the
        // next report without recreating this generator.
        ConfigurationManager cm = plugin.getConfigurationManager();
        ConfigurationManager.ReportsConfig rc = cm.getReportsConfig();
        String theme = rc.getDefaultTheme();
        boolean charts = rc.isIncludeCharts();

        // Presizes the buffer so that a typical report is built with few internal array regrowths;
        // larger reports still grow as needed.
        StringBuilder sb = new StringBuilder(65536);
        sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n");
        sb.append("<meta charset=\"UTF-8\">\n");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
        sb.append("<meta name=\"generator\" content=\"Toolmetry Server Doctor v").append(plugin.getDescription().getVersion()).append("\">\n");
        // The title uses minute precision, while the header and footer format their own timestamps
        // to the second with a time zone; each call takes a new Date.
        sb.append("<title>Server Doctor Report - ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).append("</title>\n");
        // The chart library is only requested when charts are enabled, which matches the later
        // script block that calls it under the same flag.
        if (charts) {
            sb.append("<script src=\"https://cdn.jsdelivr.net/npm/chart.js@4.4.1/dist/chart.umd.min.js\"></script>\n");
        }
        sb.append("<style>\n").append(buildCss(theme)).append("\n</style>\n");
        sb.append("</head>\n<body>\n");

        sb.append("<header class=\"report-header\">\n");
        sb.append("  <div class=\"header-content\">\n");
        sb.append("    <div class=\"brand\">\n");
        sb.append("      <div class=\"brand-mark\">TS</div>\n");
        sb.append("      <div class=\"brand-text\">\n");
        sb.append("        <h1>Toolmetry Server Doctor</h1>\n");
        sb.append("        <p>Comprehensive Server Diagnostics Report</p>\n");
        sb.append("      </div>\n");
        sb.append("    </div>\n");
        sb.append("    <div class=\"report-meta\">\n");
        sb.append("      <div class=\"meta-item\"><span class=\"meta-label\">Generated</span><span class=\"meta-value\">").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(new Date())).append("</span></div>\n");
        sb.append("      <div class=\"meta-item\"><span class=\"meta-label\">Version</span><span class=\"meta-value\">").append(plugin.getDescription().getVersion()).append("</span></div>\n");
        // The server name comes from the running server, so it is escaped before it goes into the
        // markup; the version string is appended as is.
        sb.append("      <div class=\"meta-item\"><span class=\"meta-label\">Server</span><span class=\"meta-value\">").append(FormatUtil.escapeHtml(plugin.getServer().getName())).append("</span></div>\n");
        sb.append("    </div>\n");
        sb.append("  </div>\n");
        sb.append("</header>\n");

        // Each link's condition here must mirror the condition of the section it points to, so
        // that every anchor has a section with the matching id and no section is left without a
        // link.
        sb.append("<nav class=\"toc\">\n");
        sb.append("  <a href=\"#overview\">Overview</a>\n");
        if (audit != null && audit.getMetrics() != null) { sb.append("  <a href=\"#audit\">Server Audit</a>\n"); }
        if (pluginIssues != null && !pluginIssues.isEmpty()) { sb.append("  <a href=\"#plugins\">Plugin Doctor</a>\n"); }
        if (configIssues != null && !configIssues.isEmpty()) { sb.append("  <a href=\"#config\">Config Validation</a>\n"); }
        if (lagIssues != null && !lagIssues.isEmpty()) { sb.append("  <a href=\"#lag\">Lag Analysis</a>\n"); }
        if (securityIssues != null && !securityIssues.isEmpty()) { sb.append("  <a href=\"#security\">Security</a>\n"); }
        if (crashes != null && !crashes.isEmpty()) { sb.append("  <a href=\"#crash\">Crash Reports</a>\n"); }
        if (benchmark != null) { sb.append("  <a href=\"#benchmark\">Benchmark</a>\n"); }
        // Same test as the recommendations section further down; both call
        // audit.getRecommendations() directly once the audit is non-null.
        if (audit != null && !audit.getRecommendations().isEmpty()) { sb.append("  <a href=\"#recommendations\">Recommendations</a>\n"); }
        sb.append("</nav>\n");

        sb.append("<main class=\"container\">\n");

        sb.append("<section id=\"overview\" class=\"card\">\n");
        sb.append("  <h2>Overview</h2>\n");
        sb.append("  <div class=\"score-grid\">\n");
        // The six score cards appear in this fixed order; without an audit the grid holds a single
        // explanatory paragraph instead.
        if (audit != null) {
            appendScoreCard(sb, "Overall Health", audit.getOverallScore());
            appendScoreCard(sb, "Performance", audit.getPerformanceScore());
            appendScoreCard(sb, "Security", audit.getSecurityScore());
            appendScoreCard(sb, "Configuration", audit.getConfigurationScore());
            appendScoreCard(sb, "Stability", audit.getStabilityScore());
            appendScoreCard(sb, "Compatibility", audit.getCompatibilityScore());
        } else {
            sb.append("  <p>No audit data available.</p>\n");
        }
        sb.append("  </div>\n");

        // Canvas ids here are the ones the script block looks up by getElementById, so renaming
        // one means renaming it in the script too.
        if (charts && audit != null) {
            sb.append("  <div class=\"chart-row\">\n");
            sb.append("    <div class=\"chart-container\"><canvas id=\"auditChart\" height=\"220\"></canvas></div>\n");
            if (audit.getMetrics() != null) sb.append("    <div class=\"chart-container\"><canvas id=\"metricsChart\" height=\"220\"></canvas></div>\n");
            sb.append("  </div>\n");
        }
        // The compact server-information strip needs the metrics object, so an audit without
        // metrics shows only the score cards.
        if (audit != null && audit.getMetrics() != null) {
            appendServerInfo(sb, audit.getMetrics());
        }
        sb.append("</section>\n");

        // The audit section is all metrics, so an audit without them gets only its overview cards.
        if (audit != null && audit.getMetrics() != null) {
            sb.append("<section id=\"audit\" class=\"card\">\n");
            sb.append("  <h2>Server Audit</h2>\n");
            ServerMetrics m = audit.getMetrics();
            sb.append("  <div class=\"grid-2\">\n");
            sb.append("    <div>\n");
            sb.append("      <h3>Performance Metrics</h3>\n");
            sb.append("      <table class=\"data-table\"><tbody>\n");
            // Values given to appendRow are inserted unescaped; numeric formats are safe as they
            // are, while the text fields further down are escaped at each call site.
            appendRow(sb, "TPS (1m)", FormatUtil.formatTps(m.getTps1m()));
            appendRow(sb, "TPS (5m)", FormatUtil.formatTps(m.getTps5m()));
            appendRow(sb, "TPS (15m)", FormatUtil.formatTps(m.getTps15m()));
            appendRow(sb, "MSPT", FormatUtil.formatMspt(m.getMspt()) + " ms");
            appendRow(sb, "Memory Used", m.getUsedMemoryMb() + " MB");
            appendRow(sb, "Memory Max", m.getMaxMemoryMb() + " MB");
            appendRow(sb, "Memory Usage", FormatUtil.formatPercent(m.getMemoryUsagePercent()));
            appendRow(sb, "CPU Cores", String.valueOf(m.getCpuCount()));
            appendRow(sb, "Uptime", FormatUtil.formatDuration(m.getUptimeMs()));
            sb.append("      </tbody></table>\n");
            sb.append("    </div>\n");
            sb.append("    <div>\n");
            sb.append("      <h3>Server Environment</h3>\n");
            sb.append("      <table class=\"data-table\"><tbody>\n");
            appendRow(sb, "Minecraft Version", FormatUtil.escapeHtml(m.getMinecraftVersion()));
            appendRow(sb, "Bukkit Version", FormatUtil.escapeHtml(m.getBukkitVersion()));
            appendRow(sb, "Java Version", FormatUtil.escapeHtml(m.getJavaVersion()));
            appendRow(sb, "Java Vendor", FormatUtil.escapeHtml(m.getJavaVendor()));
            // Name, version and architecture are joined first and escaped as one string, for
            // example a name, version and arch of Linux, 6.1 and amd64 give "Linux 6.1 (amd64)".
            appendRow(sb, "OS", FormatUtil.escapeHtml(m.getOsName() + " " + m.getOsVersion() + " (" + m.getOsArch() + ")"));
            appendRow(sb, "Online Mode", m.isOnlineMode() ? "Enabled" : "Disabled");
            appendRow(sb, "Whitelist", m.isWhitelistEnabled() ? "Enabled" : "Disabled");
            appendRow(sb, "RCON", m.isRconEnabled() ? "Enabled" : "Disabled");
            appendRow(sb, "Difficulty", FormatUtil.escapeHtml(m.getDifficulty()));
            sb.append("      </tbody></table>\n");
            sb.append("    </div>\n");
            sb.append("  </div>\n");
            sb.append("  <div class=\"grid-2\">\n");
            sb.append("    <div>\n");
            sb.append("      <h3>Worlds & Chunks</h3>\n");
            sb.append("      <table class=\"data-table\"><tbody>\n");
            appendRow(sb, "Loaded Worlds", String.valueOf(m.getLoadedWorlds()));
            appendRow(sb, "Loaded Chunks", FormatUtil.formatNumber(m.getLoadedChunks()));
            appendRow(sb, "Loaded Entities", FormatUtil.formatNumber(m.getLoadedEntities()));
            appendRow(sb, "Tile Entities", FormatUtil.formatNumber(m.getLoadedTileEntities()));
            appendRow(sb, "View Distance", m.getViewDistance() + " chunks");
            appendRow(sb, "Simulation Distance", m.getSimulationDistance() + " chunks");
            appendRow(sb, "World Size", FormatUtil.formatBytes(m.getWorldSizeBytes()));
            sb.append("      </tbody></table>\n");
            sb.append("    </div>\n");
            sb.append("    <div>\n");
            sb.append("      <h3>Plugins</h3>\n");
            sb.append("      <table class=\"data-table\"><tbody>\n");
            appendRow(sb, "Installed", String.valueOf(m.getInstalledPlugins()));
            appendRow(sb, "Enabled", String.valueOf(m.getEnabledPlugins()));
            appendRow(sb, "Disabled", String.valueOf(m.getDisabledPlugins()));
            appendRow(sb, "Online Players", String.valueOf(m.getOnlinePlayers()));
            sb.append("      </tbody></table>\n");
            sb.append("    </div>\n");
            sb.append("  </div>\n");
            sb.append("</section>\n");
        }

        // Issue tables share one row pattern: the severity name lowercased becomes both the row
        // class sev-* and the badge class badge-*, which the stylesheet colours for critical,
        // error and warn rows and for info, warn, error and critical badges.
        if (pluginIssues != null && !pluginIssues.isEmpty()) {
            sb.append("<section id=\"plugins\" class=\"card\">\n");
            sb.append("  <h2>Plugin Doctor</h2>\n");
            sb.append("  <p>Found <strong>").append(pluginIssues.size()).append("</strong> issue(s).</p>\n");
            sb.append("  <table class=\"issue-table\"><thead><tr><th>Plugin</th><th>Type</th><th>Severity</th><th>Description</th><th>Suggestion</th></tr></thead><tbody>\n");
            for (PluginIssue i : pluginIssues) {
                sb.append("    <tr class=\"sev-").append(i.getSeverity().name().toLowerCase()).append("\">");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getPluginName())).append("</td>");
                // The type is appended through its toString and is not escaped, unlike the
                // free-text columns after it.
                sb.append("<td>").append(i.getType()).append("</td>");
                sb.append("<td><span class=\"badge badge-").append(i.getSeverity().name().toLowerCase()).append("\">").append(i.getSeverity()).append("</span></td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getDescription())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getSuggestion())).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("  </tbody></table>\n");
            sb.append("</section>\n");
        }

        if (configIssues != null && !configIssues.isEmpty()) {
            sb.append("<section id=\"config\" class=\"card\">\n");
            sb.append("  <h2>Config Validation</h2>\n");
            sb.append("  <p>Found <strong>").append(configIssues.size()).append("</strong> issue(s).</p>\n");
            sb.append("  <table class=\"issue-table\"><thead><tr><th>File</th><th>Line</th><th>Type</th><th>Severity</th><th>Description</th><th>Suggestion</th></tr></thead><tbody>\n");
            for (ConfigIssue i : configIssues) {
                sb.append("    <tr class=\"sev-").append(i.getSeverity().name().toLowerCase()).append("\">");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getFilePath())).append("</td>");
                // A line number of zero or below is shown as a dash, so an issue not tied to a
                // line (for example number 0) renders "-", while 12 renders "12".
                sb.append("<td>").append(i.getLineNumber() > 0 ? i.getLineNumber() : "-").append("</td>");
                sb.append("<td>").append(i.getType()).append("</td>");
                sb.append("<td><span class=\"badge badge-").append(i.getSeverity().name().toLowerCase()).append("\">").append(i.getSeverity()).append("</span></td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getDescription())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getSuggestion())).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("  </tbody></table>\n");
            sb.append("</section>\n");
        }

        if (lagIssues != null && !lagIssues.isEmpty()) {
            sb.append("<section id=\"lag\" class=\"card\">\n");
            sb.append("  <h2>Lag Analysis</h2>\n");
            sb.append("  <p>Found <strong>").append(lagIssues.size()).append("</strong> lag source(s).</p>\n");
            sb.append("  <table class=\"issue-table\"><thead><tr><th>Type</th><th>Severity</th><th>World</th><th>Description</th><th>Impact</th><th>Recommendation</th></tr></thead><tbody>\n");
            for (LagIssue i : lagIssues) {
                sb.append("    <tr class=\"sev-").append(i.getSeverity().name().toLowerCase()).append("\">");
                sb.append("<td>").append(i.getType()).append("</td>");
                sb.append("<td><span class=\"badge badge-").append(i.getSeverity().name().toLowerCase()).append("\">").append(i.getSeverity()).append("</span></td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getWorldName())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getDescription())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getImpact())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getRecommendation())).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("  </tbody></table>\n");
            sb.append("</section>\n");
        }

        // Only the title differs from the table-of-contents label, which stays "Security"; the
        // anchor id "security" is what links the two.
        if (securityIssues != null && !securityIssues.isEmpty()) {
            sb.append("<section id=\"security\" class=\"card\">\n");
            sb.append("  <h2>Security Scanner</h2>\n");
            sb.append("  <p>Found <strong>").append(securityIssues.size()).append("</strong> vulnerability(ies).</p>\n");
            sb.append("  <table class=\"issue-table\"><thead><tr><th>Type</th><th>Severity</th><th>Target</th><th>Description</th><th>Recommendation</th></tr></thead><tbody>\n");
            for (SecurityIssue i : securityIssues) {
                sb.append("    <tr class=\"sev-").append(i.getSeverity().name().toLowerCase()).append("\">");
                sb.append("<td>").append(i.getType()).append("</td>");
                sb.append("<td><span class=\"badge badge-").append(i.getSeverity().name().toLowerCase()).append("\">").append(i.getSeverity()).append("</span></td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getTarget())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getDescription())).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(i.getRecommendation())).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("  </tbody></table>\n");
            sb.append("</section>\n");
        }

        if (crashes != null && !crashes.isEmpty()) {
            sb.append("<section id=\"crash\" class=\"card\">\n");
            sb.append("  <h2>Crash Analysis</h2>\n");
            sb.append("  <p>Analyzed <strong>").append(crashes.size()).append("</strong> crash report(s).</p>\n");
            // Each crash gets its own block headed by its escaped file name, with a key and value
            // table underneath.
            for (CrashAnalysisResult r : crashes) {
                sb.append("  <div class=\"crash-entry\">\n");
                sb.append("    <h3>").append(FormatUtil.escapeHtml(r.getCrashFileName())).append("</h3>\n");
                sb.append("    <table class=\"data-table\"><tbody>\n");
                appendRow(sb, "Root Cause", FormatUtil.escapeHtml(r.getRootCause()));
                appendRow(sb, "Responsible Plugin", FormatUtil.escapeHtml(r.getResponsiblePlugin()));
                appendRow(sb, "Confidence", r.getConfidencePercent() + "%");
                appendRow(sb, "Summary", FormatUtil.escapeHtml(r.getSummary()));
                // Each solution is escaped on its own before joining, so the <br> separators stay
                // real line breaks while the solution text cannot add markup; appendRow does not
                // escape this value, which is what keeps the breaks intact.
                appendRow(sb, "Solutions", String.join("<br>", r.getSolutions().stream().map(FormatUtil::escapeHtml).toList()));
                sb.append("    </tbody></table>\n");
                sb.append("  </div>\n");
            }
            sb.append("</section>\n");
        }

        if (benchmark != null) {
            sb.append("<section id=\"benchmark\" class=\"card\">\n");
            sb.append("  <h2>Benchmark Results</h2>\n");
            // The score is shown to one decimal against 100, for example 87.26 gives "87.3/100";
            // the duration is the raw millisecond count.
            sb.append("  <p>Overall score: <strong>").append(String.format("%.1f", benchmark.getOverallScore())).append("/100</strong> (duration: ").append(benchmark.getDurationMs()).append(" ms)</p>\n");
            if (charts) {
                // The benchChart canvas is only filled by the script block at the end of the page.
                sb.append("  <div class=\"chart-container\" style=\"max-width:700px;margin:0 auto;\"><canvas id=\"benchChart\" height=\"260\"></canvas></div>\n");
            }
            sb.append("  <table class=\"issue-table\"><thead><tr><th>Test</th><th>Value</th><th>Score</th><th>Rating</th><th>Description</th></tr></thead><tbody>\n");
            // Table rows come from the same getTests() list that the chart script walks later, so
            // table order and chart bar order match.
            for (BenchmarkResult.BenchmarkTest t : benchmark.getTests()) {
                sb.append("    <tr>");
                sb.append("<td>").append(FormatUtil.escapeHtml(t.getName())).append("</td>");
                // Value and unit are formatted together to two decimals, so a value of 3.5 with
                // unit ms shows "3.50 ms".
                sb.append("<td>").append(String.format("%.2f %s", t.getValue(), t.getUnit())).append("</td>");
                sb.append("<td>").append(String.format("%.1f", t.getScore())).append("</td>");
                sb.append("<td>").append(t.getRating()).append("</td>");
                sb.append("<td>").append(FormatUtil.escapeHtml(t.getDescription())).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append("  </tbody></table>\n");
            sb.append("</section>\n");
        }

        // Recommendations are rendered last inside main, as left-bordered blocks instead of a
        // table; the sev-* class on each block picks its border colour.
        if (audit != null && !audit.getRecommendations().isEmpty()) {
            sb.append("<section id=\"recommendations\" class=\"card\">\n");
            sb.append("  <h2>Recommendations</h2>\n");
            for (Recommendation r : audit.getRecommendations()) {
                sb.append("  <div class=\"rec sev-").append(r.getSeverity().name().toLowerCase()).append("\">");
                sb.append("<div class=\"rec-header\"><span class=\"badge badge-").append(r.getSeverity().name().toLowerCase()).append("\">").append(r.getSeverity()).append("</span> <strong>").append(FormatUtil.escapeHtml(r.getTitle())).append("</strong></div>");
                sb.append("<p>").append(FormatUtil.escapeHtml(r.getDescription())).append("</p>");
                // The action line is prefixed with an arrow and styled by rec-action to stand
                // apart from the description above it.
                sb.append("<p class=\"rec-action\">→ ").append(FormatUtil.escapeHtml(r.getAction())).append("</p>");
                sb.append("</div>\n");
            }
            sb.append("</section>\n");
        }

        sb.append("</main>\n");

        // The footer repeats the version and a second-precision timestamp taken at the end of
        // building.
        sb.append("<footer class=\"report-footer\">\n");
        sb.append("  <p>Generated by <strong>Toolmetry Server Doctor</strong> v").append(plugin.getDescription().getVersion()).append(" on ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(new Date())).append("</p>\n");
        sb.append("  <p><a href=\"https://vendor.example\" target=\"_blank\">https://vendor.example</a></p>\n");
        sb.append("</footer>\n");

        // The audit charts have the same conditions as their canvases in the overview, and the
        // benchmark chart that of its canvas. Each chart also checks that its element exists
        // before drawing, so a missing canvas skips that chart instead of throwing in the page.
        if (charts && (audit != null || benchmark != null)) {
            // A single script element holds all charts; the const names ctx, ctx2 and ctx3 are
            // each declared at most once because each is guarded by its own condition.
            sb.append("<script>\n");
            if (audit != null) {
                sb.append("const ctx = document.getElementById('auditChart');\n");
                sb.append("if (ctx) new Chart(ctx, {\n");
                sb.append("  type: 'radar',\n");
                sb.append("  data: { labels: ['Performance','Security','Configuration','Stability','Compatibility'],\n");
                // StringBuilder.append(double) always writes a dot as decimal separator, so these
                // score values are valid JavaScript numbers whatever the default locale.
                sb.append("    datasets: [{ label: 'Score', data: [").append(audit.getPerformanceScore()).append(",").append(audit.getSecurityScore()).append(",").append(audit.getConfigurationScore()).append(",").append(audit.getStabilityScore()).append(",").append(audit.getCompatibilityScore()).append("],\n");
                sb.append("      backgroundColor: 'rgba(123,47,247,0.2)', borderColor: 'rgba(123,47,247,1)', borderWidth: 2, pointBackgroundColor: 'rgba(241,7,163,1)' }] },\n");
                // The radial scale is pinned to 0..100 so that scores keep the same scale from one
                // report to another instead of being auto-scaled.
                sb.append("  options: { responsive: true, scales: { r: { min: 0, max: 100 } } }\n");
                sb.append("});\n");
                // The metrics chart is left out when the audit carries no metrics.
                if (audit.getMetrics() != null) {
                    sb.append("const ctx2 = document.getElementById('metricsChart');\n");
                    sb.append("if (ctx2) new Chart(ctx2, {\n");
                    sb.append("  type: 'bar',\n");
                    sb.append("  data: { labels: ['TPS 1m','TPS 5m','TPS 15m','MSPT','Memory %'],\n");
                    // The memory percentage is formatted with Locale.ROOT so the decimal point
                    // stays a dot inside the JavaScript array, for example 63.46 becomes 63.5; the
                    // TPS and MSPT values go through append(double) as above.
                    sb.append("    datasets: [{ label: 'Value', data: [").append(audit.getMetrics().getTps1m()).append(",").append(audit.getMetrics().getTps5m()).append(",").append(audit.getMetrics().getTps15m()).append(",").append(audit.getMetrics().getMspt()).append(",").append(String.format(Locale.ROOT, "%.1f", audit.getMetrics().getMemoryUsagePercent())).append("],\n");
                    // The five colours line up one to one with the five labels: three green TPS
                    // bars, a yellow MSPT bar and a red memory bar.
                    sb.append("      backgroundColor: ['rgba(46,204,113,0.6)','rgba(46,204,113,0.6)','rgba(46,204,113,0.6)','rgba(241,196,15,0.6)','rgba(231,76,60,0.6)'] }] },\n");
                    sb.append("  options: { responsive: true }\n");
                    sb.append("});\n");
                }
            }
            if (benchmark != null) {
                sb.append("const ctx3 = document.getElementById('benchChart');\n");
                sb.append("if (ctx3) new Chart(ctx3, {\n");
                sb.append("  type: 'bar',\n");
                // Labels and data are written in two separate passes over the same test list,
                // which keeps label i paired with score i.
                sb.append("  data: { labels: [");
                // The first flag puts a comma before every element except the first, so tests A
                // and B produce 'A','B', and an empty test list produces an empty array.
                boolean first = true;
                for (BenchmarkResult.BenchmarkTest t : benchmark.getTests()) {
                    if (!first) sb.append(",");
                    first = false;
                    sb.append("'").append(FormatUtil.escapeHtml(t.getName())).append("'");
                }
                sb.append("], datasets: [{ label: 'Score', data: [");
                first = true;
                for (BenchmarkResult.BenchmarkTest t : benchmark.getTests()) {
                    if (!first) sb.append(",");
                    first = false;
                    // Locale.ROOT again keeps a dot as separator, so a score of 72.04 is written
                    // as 72.0 in the data array.
                    sb.append(String.format(Locale.ROOT, "%.1f", t.getScore()));
                }
                sb.append("], backgroundColor: 'rgba(123,47,247,0.6)' }] },\n");
                // The y axis is capped at 100, matching the score range of the benchmark table.
                sb.append("  options: { responsive: true, scales: { y: { max: 100 } } }\n");
                sb.append("});\n");
            }
            sb.append("</script>\n");
        }

        sb.append("</body>\n</html>\n");
        return sb.toString();
    }

    /**
     * The colour comes from the unrounded score in four bands: 80 and above good, 60 and above
     * warn, 40 and above bad, else critical. For example 72.4 is shown as "72" in the warn colour,
     * and 39.9 as "40" in the critical colour.
     */
    private void appendScoreCard(StringBuilder sb, String label, double score) {
        String color = score >= 80 ? "var(--good)" : score >= 60 ? "var(--warn)" : score >= 40 ? "var(--bad)" : "var(--critical)";
        sb.append("    <div class=\"score-card\" style=\"border-color:").append(color).append("\">");
        sb.append("      <div class=\"score-value\" style=\"color:").append(color).append("\">").append(String.format("%.0f", score)).append("</div>");
        sb.append("      <div class=\"score-label\">").append(FormatUtil.escapeHtml(label)).append("</div>");
        // The rating text comes from FormatUtil.scoreRating for the same score and is appended
        // without escaping.
        sb.append("      <div class=\"score-rating\">").append(FormatUtil.scoreRating(score)).append("</div>");
        sb.append("    </div>\n");
    }

    /**
     * Writes the short four-item strip shown in the overview card; the fuller tables live in the
     * separate audit section.
     */
    private void appendServerInfo(StringBuilder sb, ServerMetrics m) {
        sb.append("  <h3>Server Information</h3>\n");
        sb.append("  <div class=\"server-info\">\n");
        sb.append("    <div class=\"info-item\"><span class=\"info-label\">Java</span><span class=\"info-value\">").append(FormatUtil.escapeHtml(m.getJavaVersion())).append("</span></div>\n");
        sb.append("    <div class=\"info-item\"><span class=\"info-label\">Minecraft</span><span class=\"info-value\">").append(FormatUtil.escapeHtml(m.getMinecraftVersion())).append("</span></div>\n");
        // Name and architecture are escaped separately and joined with a space, unlike the audit
        // table, which also shows the OS version.
        sb.append("    <div class=\"info-item\"><span class=\"info-label\">OS</span><span class=\"info-value\">").append(FormatUtil.escapeHtml(m.getOsName())).append(" ").append(FormatUtil.escapeHtml(m.getOsArch())).append("</span></div>\n");
        sb.append("    <div class=\"info-item\"><span class=\"info-label\">Uptime</span><span class=\"info-value\">").append(FormatUtil.formatDuration(m.getUptimeMs())).append("</span></div>\n");
        sb.append("  </div>\n");
    }

    /**
     * Only the key is escaped here; the value is written as given, so every caller must pass text
     * that is already escaped or known to be markup-free.
     */
    private void appendRow(StringBuilder sb, String key, String value) {
        sb.append("        <tr><td>").append(FormatUtil.escapeHtml(key)).append("</td><td>").append(value).append("</td></tr>\n");
    }

    /**
     * Returns the full stylesheet. The theme only changes the custom-property block at the top,
     * and every rule below reads its colours through var(), so a new theme needs only a new case.
     */
    private String buildCss(String theme) {
        // A null theme becomes "dark" and the name is lowercased, so "Ocean" selects ocean; "dark"
        // and any unrecognised name both fall through to the default palette.
        String vars = switch (theme == null ? "dark" : theme.toLowerCase()) {
            // Every palette must define the same property names, because the shared rules
            // reference each of them and a missing one would leave those rules without a value.
            case "light" -> """
                --bg: #f8f9fa; --card-bg: #ffffff; --text: #212529; --text-muted: #6c757d;
                --border: #dee2e6; --primary: #7b2ff7; --accent: #f107a3;
                --good: #2ecc71; --warn: #f1c40f; --bad: #e67e22; --critical: #e74c3c;
                --badge-info: #3498db; --shadow: 0 2px 8px rgba(0,0,0,0.08);""";
            case "midnight" -> """
                --bg: #0a0a14; --card-bg: #14142a; --text: #e0e0ff; --text-muted: #8888aa;
                --border: #2a2a4a; --primary: #bd5de8; --accent: #f107a3;
                --good: #2ecc71; --warn: #f1c40f; --bad: #e67e22; --critical: #ff4757;
                --badge-info: #3742fa; --shadow: 0 4px 16px rgba(0,0,0,0.4);""";
            case "ocean" -> """
                --bg: #001f3f; --card-bg: #002b5c; --text: #e0f4ff; --text-muted: #7eb8d8;
                --border: #003e6b; --primary: #00a8e8; --accent: #f107a3;
                --good: #2ecc71; --warn: #f1c40f; --bad: #e67e22; --critical: #e74c3c;
                --badge-info: #3498db; --shadow: 0 4px 16px rgba(0,0,0,0.3);""";
            // Default palette, used for dark, null and unknown theme names alike.
            default -> """
                --bg: #0f0f17; --card-bg: #1a1a2e; --text: #e8e8e8; --text-muted: #888899;
                --border: #2a2a3e; --primary: #7b2ff7; --accent: #f107a3;
                --good: #2ecc71; --warn: #f1c40f; --bad: #e67e22; --critical: #e74c3c;
                --badge-info: #3498db; --shadow: 0 4px 12px rgba(0,0,0,0.3);""";
        };
        // The palette block is spliced straight into the :root rule by string concatenation; the
        // palette text blocks end on their last property with no trailing newline, so the closing
        // brace follows on the next line of the stylesheet.
        return """
            :root {""" + vars + """
             }
            * { box-sizing: border-box; margin: 0; padding: 0; }
            body {
                font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Oxygen, Ubuntu, Cantarell, sans-serif;
                background: var(--bg); color: var(--text); line-height: 1.6;
                -webkit-font-smoothing: antialiased;
            }
            .report-header {
                background: linear-gradient(135deg, var(--primary), var(--accent));
                color: #fff; padding: 2rem 1rem;
            }
            .header-content {
                max-width: 1200px; margin: 0 auto; display: flex;
                justify-content: space-between; align-items: center; flex-wrap: wrap; gap: 1rem;
            }
            .brand { display: flex; align-items: center; gap: 1rem; }
            .brand-mark {
                width: 56px; height: 56px; border-radius: 12px;
                background: rgba(255,255,255,0.2); border: 2px solid rgba(255,255,255,0.3);
                display: flex; align-items: center; justify-content: center;
                font-weight: 800; font-size: 1.4rem; letter-spacing: -1px;
            }
            .brand-text h1 { font-size: 1.6rem; font-weight: 700; }
            .brand-text p { opacity: 0.9; font-size: 0.95rem; }
            .report-meta { display: flex; gap: 1.5rem; flex-wrap: wrap; }
            .meta-item { display: flex; flex-direction: column; gap: 0.1rem; }
            .meta-label { font-size: 0.75rem; opacity: 0.7; text-transform: uppercase; letter-spacing: 0.5px; }
            .meta-value { font-weight: 600; }
            .toc {
                background: var(--card-bg); border-bottom: 1px solid var(--border);
                padding: 0.75rem 1rem; position: sticky; top: 0; z-index: 10;
                display: flex; gap: 1rem; flex-wrap: wrap; justify-content: center;
                box-shadow: var(--shadow);
            }
            .toc a {
                color: var(--text-muted); text-decoration: none; font-size: 0.85rem;
                padding: 0.3rem 0.6rem; border-radius: 6px; transition: all 0.15s;
            }
            .toc a:hover { color: var(--text); background: var(--bg); }
            .container { max-width: 1200px; margin: 0 auto; padding: 1.5rem 1rem; }
            .card {
                background: var(--card-bg); border: 1px solid var(--border);
                border-radius: 12px; padding: 1.5rem; margin-bottom: 1.5rem;
                box-shadow: var(--shadow);
            }
            .card h2 {
                font-size: 1.4rem; margin-bottom: 1rem; padding-bottom: 0.5rem;
                border-bottom: 2px solid var(--border); display: flex; align-items: center; gap: 0.5rem;
            }
            .card h2::before {
                content: ''; width: 4px; height: 1.4rem; background: linear-gradient(var(--primary), var(--accent));
                border-radius: 2px;
            }
            .card h3 { font-size: 1.1rem; margin: 1rem 0 0.5rem; color: var(--text-muted); }
            .score-grid {
                display: grid; grid-template-columns: repeat(auto-fit, minmax(140px, 1fr));
                gap: 1rem; margin-bottom: 1.5rem;
            }
            .score-card {
                background: var(--bg); border-radius: 10px; padding: 1.2rem;
                text-align: center; border: 2px solid var(--border);
                transition: transform 0.15s;
            }
            .score-card:hover { transform: translateY(-2px); }
            .score-value { font-size: 2.5rem; font-weight: 800; line-height: 1; }
            .score-label { color: var(--text-muted); font-size: 0.85rem; margin-top: 0.3rem; }
            .score-rating { font-size: 0.75rem; margin-top: 0.3rem; color: var(--text-muted); }
            .grid-2 {
                display: grid; grid-template-columns: repeat(auto-fit, minmax(320px, 1fr));
                gap: 1.5rem;
            }
            .data-table {
                width: 100%; border-collapse: collapse; font-size: 0.9rem;
            }
            .data-table td {
                padding: 0.5rem 0.6rem; border-bottom: 1px solid var(--border);
            }
            .data-table td:first-child { color: var(--text-muted); width: 45%; }
            .issue-table {
                width: 100%; border-collapse: collapse; font-size: 0.88rem;
                margin-top: 0.5rem;
            }
            .issue-table th, .issue-table td {
                padding: 0.6rem 0.6rem; text-align: left; border-bottom: 1px solid var(--border);
            }
            .issue-table th {
                color: var(--text-muted); font-weight: 600; font-size: 0.8rem;
                text-transform: uppercase; letter-spacing: 0.5px;
            }
            .issue-table tr.sev-critical { background: rgba(231,76,60,0.08); }
            .issue-table tr.sev-error { background: rgba(230,126,34,0.08); }
            .issue-table tr.sev-warn { background: rgba(241,196,15,0.05); }
            .badge {
                display: inline-block; padding: 0.15rem 0.5rem; border-radius: 4px;
                font-size: 0.7rem; font-weight: 700; text-transform: uppercase; letter-spacing: 0.5px;
            }
            .badge-info { background: var(--badge-info); color: white; }
            .badge-warn { background: var(--warn); color: #000; }
            .badge-error { background: var(--bad); color: white; }
            .badge-critical { background: var(--critical); color: white; }
            .chart-row {
                display: grid; grid-template-columns: repeat(auto-fit, minmax(320px, 1fr));
                gap: 1.5rem; margin-top: 1.5rem;
            }
            .chart-container {
                background: var(--bg); padding: 1rem; border-radius: 8px;
                border: 1px solid var(--border);
            }
            .server-info {
                display: grid; grid-template-columns: repeat(auto-fit, minmax(220px, 1fr));
                gap: 0.5rem; margin-top: 0.5rem;
            }
            .info-item {
                background: var(--bg); padding: 0.5rem 0.75rem; border-radius: 6px;
                display: flex; flex-direction: column;
            }
            .info-label { color: var(--text-muted); font-size: 0.75rem; text-transform: uppercase; }
            .info-value { font-weight: 600; }
            .crash-entry {
                background: var(--bg); padding: 1rem; border-radius: 8px;
                margin-bottom: 1rem; border-left: 4px solid var(--critical);
            }
            .rec {
                background: var(--bg); padding: 1rem; border-radius: 8px;
                margin-bottom: 0.75rem; border-left: 4px solid var(--primary);
            }
            .rec.sev-critical { border-color: var(--critical); }
            .rec.sev-error { border-color: var(--bad); }
            .rec.sev-warn { border-color: var(--warn); }
            .rec-header { display: flex; align-items: center; gap: 0.5rem; margin-bottom: 0.5rem; }
            .rec-action { color: var(--good); font-weight: 500; margin-top: 0.3rem; }
            .report-footer {
                text-align: center; padding: 2rem 1rem; color: var(--text-muted);
                border-top: 1px solid var(--border); margin-top: 2rem;
            }
            .report-footer a { color: var(--primary); }
            @media (max-width: 768px) {
                .header-content { flex-direction: column; text-align: center; }
                .report-meta { justify-content: center; }
                .grid-2 { grid-template-columns: 1fr; }
                .score-grid { grid-template-columns: repeat(2, 1fr); }
                .issue-table { font-size: 0.8rem; }
                .issue-table th, .issue-table td { padding: 0.4rem; }
            }
            @media print {
                .toc { display: none; }
                .card { break-inside: avoid; box-shadow: none; }
                body { background: white; color: black; }
            }""";
    }
}
