/*
 * Audits a Bukkit server's security posture. Each scan checks the operator count, online mode,
 * selected server.properties settings and, optionally, every registered permission, and adds a
 * SecurityIssue for each finding. Each issue lowers a 0–100 score by a weight set by its severity.
 * The issue list and score are stored as the latest result and written to the file log. When a
 * command sender is given, a coloured MiniMessage-style report is sent to it, and a plain summary
 * is forwarded to the Discord webhook when that is enabled.
 */
package com.brivilix.serverdoctor.modules.security;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.SecurityIssue;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.Nullable;

public class SecurityScannerModule extends AbstractModule {

    /**
     * Holds the issues from the most recent scan, or an empty list before any scan has run; it is
     * replaced whole at the end of each scan.
     */
    private final AtomicReference<List<SecurityIssue>> lastIssues = new AtomicReference<>(List.of());
    /**
     * Holds the score from the most recent scan, starting at 100. It is set just after lastIssues,
     * so a reader between the two sets can see the new list with the old score.
     */
    private final AtomicReference<Double> lastScore = new AtomicReference<>(100.0);

    public SecurityScannerModule(ServerDoctorPlugin plugin) { super(plugin); }

    @Override public String name() { return "SecurityScanner"; }

    @Override
    public boolean isEnabled() { return plugin.getConfigurationManager().getModulesConfig().securityScanner.isEnabled(); }

    /** Run the full scan, optionally targeted at a specific sender for output. */
    public List<SecurityIssue> scan(@Nullable CommandSender sender) {
        // A null sender means no chat output at all: the start message, the report and the timing
        // line are all skipped.
        if (sender != null) plugin.getMessageManager().send(sender, "security.start");

        long start = System.currentTimeMillis();
        List<SecurityIssue> issues = new ArrayList<>();

        ConfigurationManager.SecurityModuleConfig cfg =
                plugin.getConfigurationManager().getModulesConfig().securityScanner;

        // 1. OP count
        int opCount = Bukkit.getOperators().size();
        // Only a count strictly above the configured maximum is reported. The operator set is then
        // walked a second time to list names, using the UUID for any operator whose name is null.
        if (opCount > cfg.getMaxOpCount()) {
            StringBuilder names = new StringBuilder();
            for (OfflinePlayer op : Bukkit.getOperators()) {
                if (names.length() > 0) names.append(", ");
                names.append(op.getName() != null ? op.getName() : op.getUniqueId());
            }
            issues.add(new SecurityIssue(SecurityIssue.Type.EXCESSIVE_OPS, Severity.WARN,
                    "OP list (" + opCount + ")",
                    opCount + " OP players configured: " + names,
                    "Reduce the number of operators. Use a permission plugin (LuckPerms) "
                            + "for granular access control instead of OP."));
        }

        // 2. Online mode
        if (!Bukkit.getOnlineMode()) {
            issues.add(new SecurityIssue(SecurityIssue.Type.OFFLINE_MODE, Severity.CRITICAL,
                    "server.properties",
                    "Server is in offline mode. Players can log in with any username, "
                            + "bypassing Mojang authentication.",
                    "Set online-mode=true in server.properties unless using a proxy with "
                            + "online-mode enforcement."));
        }

        // 3. server.properties parsing
        Properties props = readServerProperties();
        // props is null when server.properties is missing or could not be read, and in that case
        // every property-based check below is skipped.
        if (props != null) {
            // RCON
            boolean rconEnabled = Boolean.parseBoolean(props.getProperty("enable-rcon", "false"));
            // RCON findings need both enable-rcon=true in the file and RCON scanning turned on in
            // the module config.
            if (rconEnabled && cfg.isScanRcon()) {
                String password = props.getProperty("rcon.password", "");
                String port = props.getProperty("rcon.port", "25575");
                // The length and common-password checks are independent. For example, "admin" has
                // 5 characters and matches the list, so it adds an ERROR and a CRITICAL issue,
                // costing 35 points. "password" has 8 characters and adds only the CRITICAL issue.
                if (password == null || password.length() < 8) {
                    issues.add(new SecurityIssue(SecurityIssue.Type.RCON_WEAK_PASSWORD,
                            Severity.ERROR, "RCON password",
                            "RCON is enabled with a weak password (less than 8 characters).",
                            "Set a strong RCON password (16+ random characters) or disable RCON."));
                }
                if (password != null && (password.equals("password") || password.equals("admin")
                        || password.equals("minecraft") || password.equals("12345678"))) {
                    issues.add(new SecurityIssue(SecurityIssue.Type.RCON_WEAK_PASSWORD,
                            Severity.CRITICAL, "RCON password",
                            "RCON is enabled with a default/common password: " + password,
                            "Immediately change the RCON password to a strong random string."));
                }
                // This warning is added whenever RCON is enabled and scanned, whatever the
                // password is.
                issues.add(new SecurityIssue(SecurityIssue.Type.RCON_EXPOSED, Severity.WARN,
                        "RCON port " + port,
                        "RCON is enabled. If the port is exposed externally, attackers can brute-force "
                                + "the password.",
                        "Bind RCON to localhost (server-ip=127.0.0.1) or use a firewall to restrict access."));
            }

            // server-ip
            String serverIp = props.getProperty("server-ip", "");
            // isBlank also treats a value made only of whitespace as empty.
            if (serverIp == null || serverIp.isBlank()) {
                issues.add(new SecurityIssue(SecurityIssue.Type.UNSSAFE_SERVER_PROPERTIES,
                        Severity.INFO, "server-ip",
                        "server-ip is empty - the server binds to all interfaces.",
                        "Set server-ip to a specific interface if you only need local access."));
            }

            // White-list
            boolean whitelist = Boolean.parseBoolean(props.getProperty("white-list", "false"));
            // Boolean.parseBoolean returns true only for "true", ignoring case, so any other
            // value, including a typo, counts as a disabled whitelist.
            if (!whitelist) {
                issues.add(new SecurityIssue(SecurityIssue.Type.WHITELIST_DISABLED, Severity.INFO,
                        "white-list",
                        "Whitelist is disabled. Anyone who knows the IP can join.",
                        "Enable white-list=true for community/private servers."));
            }

            // Difficulty (no issue is reported for it)
            String difficulty = props.getProperty("difficulty", "easy").toLowerCase();
            if ("peaceful".equals(difficulty)) {
            } else if ("easy".equals(difficulty)) {
            }

            // Spawn protection
            String spawnProtection = props.getProperty("spawn-protection", "16");
            // Only a value of exactly 0 is reported. A non-numeric value throws and is skipped
            // without adding an issue.
            try {
                int sp = Integer.parseInt(spawnProtection);
                if (sp == 0) {
                    issues.add(new SecurityIssue(SecurityIssue.Type.UNSSAFE_SERVER_PROPERTIES,
                            Severity.WARN, "spawn-protection",
                            "Spawn protection is disabled (0).",
                            "Set spawn-protection to 16+ to prevent griefing near spawn."));
                }
            } catch (NumberFormatException ignored) {}
        }

        // 4. Permission scanning
        if (cfg.isScanPermissions()) {
            // Permission findings are added to the same list, so they also count toward the score
            // below.
            scanPermissions(issues);
        }

        // Compute score
        double score = 100.0;
        // Each issue deducts points by severity: CRITICAL 25, ERROR 10, WARN 5, INFO 1. For
        // example, one CRITICAL, two WARN and three INFO issues give 100 − 25 − 10 − 3 = 62.
        for (SecurityIssue i : issues) {
            switch (i.getSeverity()) {
                case CRITICAL -> score -= 25;
                case ERROR -> score -= 10;
                case WARN -> score -= 5;
                case INFO -> score -= 1;
            }
        }
        // Only deductions occur, so the upper bound never applies. The lower bound floors results
        // such as five CRITICAL issues (100 − 125 = −25) at 0.
        score = Math.max(0, Math.min(100, score));

        // The stored list is the same ArrayList this method returns, so later changes made by a
        // caller are also seen through getLastIssues.
        lastIssues.set(issues);
        lastScore.set(score);

        if (sender != null) {
            sendReport(sender, issues, score);
            // The elapsed time covers the checks and sending the report, but not logging or the
            // webhook.
            plugin.getMessageManager().send(sender, "general.task-completed",
                    "time", System.currentTimeMillis() - start);
        }

        plugin.getFileLogger().info("Security scan complete. Score: " + score
                + ", " + issues.size() + " issues.");

        // Forward a concise summary to Discord (only when the feature is configured)
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                // Scans started without a sender are labelled "scheduled-scan" in the Discord
                // output.
                String senderName = sender != null ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(issues, score);
                // These bands match the colour thresholds in sendReport. For example, a score of
                // 62 is forwarded as WARN and 39.5 as CRITICAL.
                Severity severity = score < 40 ? Severity.CRITICAL
                        : score < 60 ? Severity.ERROR
                        : score < 80 ? Severity.WARN : Severity.INFO;
                // Any exception or error thrown here is caught below, so the method still returns
                // the issues.
                webhook.forwardCommandOutput("security", senderName, plainReport, severity);
            }
        } catch (Throwable ignored) {
            // Never let webhook failure block the scan result.
        }
        return issues;
    }

    /** Build a plain-text (no MiniMessage) summary for Discord. */
    private String buildDiscordReport(List<SecurityIssue> issues, double score) {
        StringBuilder sb = new StringBuilder();

        // Discord's Markdown bold is used, and the score is rounded to a whole number, so 62.0
        // shows as "62".
        sb.append(FormatUtil.scoreEmoji(score))
                .append(" **Security Score: ").append(String.format("%.0f", score)).append("/100**\n\n");

        // Each severity count is a separate pass over the list; the four counts always add up to
        // issues.size().
        long critical = issues.stream().filter(i -> i.getSeverity() == Severity.CRITICAL).count();
        long error = issues.stream().filter(i -> i.getSeverity() == Severity.ERROR).count();
        long warn = issues.stream().filter(i -> i.getSeverity() == Severity.WARN).count();
        long info = issues.stream().filter(i -> i.getSeverity() == Severity.INFO).count();

        sb.append("**Summary:** ").append(issues.size()).append(" issues — ")
                .append("🚨 ").append(critical).append(" critical, ")
                .append("❌ ").append(error).append(" error, ")
                .append("⚠️ ").append(warn).append(" warn, ")
                .append("ℹ️ ").append(info).append(" info\n\n");

        if (!issues.isEmpty()) {
            sb.append("**Issues:**\n");
            int shown = 0;
            for (SecurityIssue issue : issues) {
                // At most 12 issues are listed. With 15 issues, 12 are shown and then "... and 3
                // more". With exactly 12, the loop ends before this check fires, so no overflow
                // line is added.
                if (shown >= 12) {
                    sb.append("• ... and ").append(issues.size() - 12).append(" more\n");
                    break;
                }
                // A switch expression over an enum without a default compiles only if every
                // constant is covered, so Severity has exactly these four values.
                String mark = switch (issue.getSeverity()) {
                    case CRITICAL -> "🚨";
                    case ERROR -> "❌";
                    case WARN -> "⚠️";
                    case INFO -> "ℹ️";
                };
                sb.append(mark).append(" [").append(issue.getSeverity()).append("] ")
                        .append(issue.getType()).append("\n");
                sb.append("    ").append(issue.getDescription()).append("\n");
                sb.append("    → ").append(issue.getRecommendation()).append("\n");
                shown++;
            }
        } else {
            sb.append("✅ **No security vulnerabilities detected!**\n");
        }

        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Sub-scanners
    // ------------------------------------------------------------------

    private void scanPermissions(List<SecurityIssue> issues) {
        // A single permission can add both a WILDCARD and a DANGEROUS issue. For example,
        // "admin.*" ends with ".*" and contains "admin".
        for (Permission perm : Bukkit.getPluginManager().getPermissions()) {
            // Matching uses the lower-cased name so it ignores case, while the issue text keeps
            // the name as registered.
            String name = perm.getName().toLowerCase();
            if (name.equals("*") || name.endsWith(".*")) {
                issues.add(new SecurityIssue(SecurityIssue.Type.WILDCARD_PERMISSION,
                        Severity.WARN, perm.getName(),
                        "Wildcard permission is registered: " + perm.getName(),
                        "Avoid wildcard permissions. Use specific permissions in your permission plugin."));
            }
            // These are plain substring tests, so "op" anywhere in a node name, as in "shop.use",
            // is enough to add an INFO issue.
            if (name.contains("op") || name.contains("admin") || name.contains("bypass")
                    || name.contains("sudo") || name.contains("execute") || name.contains("command.*")) {
                issues.add(new SecurityIssue(SecurityIssue.Type.DANGEROUS_PERMISSION,
                        Severity.INFO, perm.getName(),
                        "Potentially dangerous permission registered: " + perm.getName(),
                        "Audit who has this permission. Restrict to trusted staff only."));
            }
        }
    }

    private Properties readServerProperties() {
        // The relative path is resolved against the process working directory. A missing file
        // returns null without logging anything.
        File props = new File("server.properties");
        if (!props.exists()) return null;
        Properties p = new Properties();
        try (InputStream is = Files.newInputStream(props.toPath())) {
            p.load(is);
            return p;
        } catch (Throwable t) {
            // Any failure to open or parse the file is logged as a warning and treated the same as
            // a missing file.
            plugin.getFileLogger().warn("Could not read server.properties: " + t.getMessage());
            return null;
        }
    }

    public List<SecurityIssue> getLastIssues() { return lastIssues.get(); }
    public double getLastScore() { return lastScore.get(); }

    /**
     * This method is public so a caller can show stored results again, for example getLastIssues
     * and getLastScore, without running a new scan.
     */
    public void sendReport(CommandSender sender, List<SecurityIssue> issues, double score) {
        plugin.getMessageManager().send(sender, "security.header");

        // The opening tag and the closing tag name are chosen separately from the same thresholds
        // (80, 60, 40), so they always match. The score is shown with one decimal place, for
        // example "62.0".
        String color = score >= 80 ? "<green>" : score >= 60 ? "<yellow>" : score >= 40 ? "<gold>" : "<red>";
        String close = score >= 80 ? "green" : score >= 60 ? "yellow" : score >= 40 ? "gold" : "red";
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                color + "Security Score: </" + close + "><white>"
                        + String.format("%.1f", score) + "</white><gray>/100</gray>"));

        // With no issues, only the score line and a success line are sent, and the vulnerabilities
        // header is skipped.
        if (issues.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>No security vulnerabilities detected.</green>"));
            return;
        }

        plugin.getMessageManager().send(sender, "security.vulnerabilities", "count", issues.size());
        for (SecurityIssue i : issues) {
            // The opening colour tag and the closing tag name come from two parallel switches on
            // severity, so each line's tags pair up.
            String c = switch (i.getSeverity()) {
                case CRITICAL -> "<red>";
                case ERROR -> "<gold>";
                case WARN -> "<yellow>";
                case INFO -> "<aqua>";
            };
            String cl = switch (i.getSeverity()) {
                case CRITICAL -> "red"; case ERROR -> "gold"; case WARN -> "yellow"; case INFO -> "aqua";
            };
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    c + "• [" + i.getSeverity() + "] " + i.getType() + "</" + cl + "> <white>"
                            + i.getDescription() + "</white>"));
            // Each recommendation is sent as its own message, indented under the issue it belongs
            // to.
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<dark_gray>  →</dark_gray> <gray>" + i.getRecommendation() + "</gray>"));
        }
    }
}
