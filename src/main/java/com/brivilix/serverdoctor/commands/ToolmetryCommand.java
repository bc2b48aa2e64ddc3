/*
 * Routes the plugin's single admin command, by its first argument, to diagnostic modules, to
 * per-call admin tool objects or to small built-in handlers, and offers tab completion for the
 * same words. Diagnostic subcommands look up their module by name in the module manager, cast it
 * to its concrete type, and either show the module's stored last result or start a fresh scan on
 * the plugin's async executor. Scans are guarded by a task key of the form "kind:senderName" held
 * in the task manager, which is taken before the async job is queued and released in a finally
 * block when the job ends. The webhook subcommand changes both the running webhook service and the
 * saved config. Tab completion draws on static word lists and on live server state (plugins,
 * worlds, online players).
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.tools.BroadcastCommand;
import com.brivilix.serverdoctor.commands.tools.DifficultyCommand;
import com.brivilix.serverdoctor.commands.tools.DiskUsageCommand;
import com.brivilix.serverdoctor.commands.tools.FlyCommand;
import com.brivilix.serverdoctor.commands.tools.GamemodeCommand;
import com.brivilix.serverdoctor.commands.tools.GcCommand;
import com.brivilix.serverdoctor.commands.tools.GodCommand;
import com.brivilix.serverdoctor.commands.tools.HealFeedCommand;
import com.brivilix.serverdoctor.commands.tools.InvClearCommand;
import com.brivilix.serverdoctor.commands.tools.KickAllCommand;
import com.brivilix.serverdoctor.commands.tools.MemoryInfoCommand;
import com.brivilix.serverdoctor.commands.tools.MotdCommand;
import com.brivilix.serverdoctor.commands.tools.OpManagerCommand;
import com.brivilix.serverdoctor.commands.tools.PingCommand;
import com.brivilix.serverdoctor.commands.tools.PlayerInfoCommand;
import com.brivilix.serverdoctor.commands.tools.PurgeCommand;
import com.brivilix.serverdoctor.commands.tools.SaveAllCommand;
import com.brivilix.serverdoctor.commands.tools.ServerInfoCommand;
import com.brivilix.serverdoctor.commands.tools.SpeedCommand;
import com.brivilix.serverdoctor.commands.tools.TimeWeatherCommand;
import com.brivilix.serverdoctor.commands.tools.TpHereCommand;
import com.brivilix.serverdoctor.commands.tools.VanishCommand;
import com.brivilix.serverdoctor.commands.tools.WhitelistCommand;
import com.brivilix.serverdoctor.commands.tools.WorldInfoCommand;
import com.brivilix.serverdoctor.managers.Module;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.benchmark.BenchmarkModule;
import com.brivilix.serverdoctor.modules.config.ConfigValidatorModule;
import com.brivilix.serverdoctor.modules.crash.CrashAnalyzerModule;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;
import com.brivilix.serverdoctor.modules.plugin.PluginDoctorModule;
import com.brivilix.serverdoctor.modules.security.SecurityScannerModule;
import com.brivilix.serverdoctor.modules.update.UpdateCheckerModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolmetryCommand extends AbstractCommand {

    public ToolmetryCommand(ServerDoctorPlugin plugin) {
        // The string given to the parent constructor is kept by AbstractCommand; this class passes
        // only that one value, and none of its subcommands passes a further value of its own.
        super(plugin, "toolmetry.admin");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        // A bare command with no arguments shows the help page rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching stable under locales whose case rules
        // differ, so "AUDIT" and "audit" both reach the same case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Drops the subcommand word so handlers see only their own arguments: "/tm audit show"
        // gives args ["audit","show"] and subArgs ["show"]. With a single argument, subArgs is an
        // empty array rather than null, so handlers can test length safely.
        String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];

        // Any case added here also needs an entry in ALL_SUBCOMMANDS, or it will work but never be
        // offered by tab completion.
        switch (sub) {
            case "audit" -> runAudit(sender, subArgs);
            case "doctor" -> runDoctor(sender, subArgs);
            case "lag" -> runLag(sender, subArgs);
            case "security" -> runSecurity(sender, subArgs);
            case "crash" -> runCrash(sender, subArgs);
            case "benchmark" -> runBenchmark(sender, subArgs);
            case "config" -> runConfigValidate(sender, subArgs);
            case "entitycheck" -> runEntityCheck(sender, subArgs);
            case "chunkscan" -> runChunkScan(sender, subArgs);
            case "scan" -> runFullScan(sender);
            case "report" -> generateReport(sender);
            case "update" -> runUpdateCheck(sender);
            case "modules" -> sendModulesList(sender);
            case "gui" -> openGui(sender);
            case "webhook" -> handleWebhook(sender, subArgs);
            case "tools" -> sendToolsList(sender);
            case "about" -> sendAbout(sender);
            case "help" -> sendHelp(sender);
            case "reload" -> plugin.reload(sender);
            // Admin tools
            case "ping" -> new PingCommand(plugin).onCommand(sender, command, label, subArgs);
            case "serverinfo" -> new ServerInfoCommand(plugin).onCommand(sender, command, label, subArgs);
            case "worldinfo" -> new WorldInfoCommand(plugin).onCommand(sender, command, label, subArgs);
            case "purge" -> new PurgeCommand(plugin).onCommand(sender, command, label, subArgs);
            case "gc" -> new GcCommand(plugin).onCommand(sender, command, label, subArgs);
            // The same class serves heal and feed; the boolean picks which behaviour the instance
            // runs, true for heal.
            case "heal" -> new HealFeedCommand(plugin, true).onCommand(sender, command, label, subArgs);
            case "feed" -> new HealFeedCommand(plugin, false).onCommand(sender, command, label, subArgs);
            // Day, night, sun and rain share one class and differ only in the Mode constant passed
            // to it.
            case "day" -> new TimeWeatherCommand(plugin, TimeWeatherCommand.Mode.DAY).onCommand(sender, command, label, subArgs);
            case "night" -> new TimeWeatherCommand(plugin, TimeWeatherCommand.Mode.NIGHT).onCommand(sender, command, label, subArgs);
            case "sun" -> new TimeWeatherCommand(plugin, TimeWeatherCommand.Mode.SUN).onCommand(sender, command, label, subArgs);
            case "rain" -> new TimeWeatherCommand(plugin, TimeWeatherCommand.Mode.RAIN).onCommand(sender, command, label, subArgs);
            case "saveall" -> new SaveAllCommand(plugin).onCommand(sender, command, label, subArgs);
            case "broadcast" -> new BroadcastCommand(plugin).onCommand(sender, command, label, subArgs);
            case "gamemode" -> new GamemodeCommand(plugin).onCommand(sender, command, label, subArgs);
            case "fly" -> new FlyCommand(plugin).onCommand(sender, command, label, subArgs);
            case "difficulty" -> new DifficultyCommand(plugin).onCommand(sender, command, label, subArgs);
            case "whitelist" -> new WhitelistCommand(plugin).onCommand(sender, command, label, subArgs);
            case "playerinfo" -> new PlayerInfoCommand(plugin).onCommand(sender, command, label, subArgs);
            case "diskusage" -> new DiskUsageCommand(plugin).onCommand(sender, command, label, subArgs);
            case "motd" -> new MotdCommand(plugin).onCommand(sender, command, label, subArgs);
            case "kickall" -> new KickAllCommand(plugin).onCommand(sender, command, label, subArgs);
            case "god" -> new GodCommand(plugin).onCommand(sender, command, label, subArgs);
            case "vanish" -> new VanishCommand(plugin).onCommand(sender, command, label, subArgs);
            case "speed" -> new SpeedCommand(plugin).onCommand(sender, command, label, subArgs);
            case "meminfo" -> new MemoryInfoCommand(plugin).onCommand(sender, command, label, subArgs);
            case "tphere" -> new TpHereCommand(plugin).onCommand(sender, command, label, subArgs);
            case "invclear" -> new InvClearCommand(plugin).onCommand(sender, command, label, subArgs);
            case "opmanager" -> new OpManagerCommand(plugin).onCommand(sender, command, label, subArgs);
            // The unknown word is echoed back lowercased, as matched, not as the user typed it.
            default -> sender.sendMessage(plugin.getMessageManager()
                    .renderRaw("<red>Unknown subcommand: <white>" + sub + "</white>. Type <yellow>/tm</yellow> for help.</red>"));
        }
        // Every path, including the unknown-subcommand path, returns true.
        return true;
    }

    /**
     * Shows the stored audit with "show" or "recs"; any other argument, or none, starts a new
     * audit in the background.
     */
    private void runAudit(CommandSender sender, String[] args) {
        ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
        if (audit == null || !audit.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // "show" and "recs" are handled identically here; both print the last stored result.
        if (args.length > 0 && (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("recs"))) {
            AuditResult last = audit.getLastResult();
            if (last == null) {
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                        "<yellow>No audit data yet. Run </yellow><white>/tm audit</white><yellow> first.</yellow>"));
                return;
            }
            audit.sendReport(sender, last);
            return;
        }
        // The key holds the sender's name, so two different admins can audit at once, while the
        // same admin repeating the command is refused until the first run finishes.
        String taskKey = "audit:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        // The finally block releases the key even if runAudit throws; without it, one failed audit
        // would leave that sender permanently answered with "already running".
        plugin.getAsyncExecutor().execute(() -> {
            try {
                audit.runAudit(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Follows the same lookup, report-or-scan and task-key pattern as runAudit, with "report" as
     * the only word that avoids a new scan.
     */
    private void runDoctor(CommandSender sender, String[] args) {
        PluginDoctorModule doctor = (PluginDoctorModule) plugin.getModuleManager().getModule("PluginDoctor");
        if (doctor == null || !doctor.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // The report is built from whatever issue list the module last kept; no scan is started or
        // waited for.
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            doctor.sendReport(sender, doctor.getLastIssues());
            return;
        }
        String taskKey = "doctor:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try {
                doctor.scan(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Same pattern as runDoctor, applied to the lag analyzer under the key prefix "lag:".
     */
    private void runLag(CommandSender sender, String[] args) {
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        if (lag == null || !lag.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            lag.sendReport(sender, lag.getLastIssues());
            return;
        }
        String taskKey = "lag:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try {
                lag.scan(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Same pattern again, but the security report also takes the last stored score alongside the
     * issue list.
     */
    private void runSecurity(CommandSender sender, String[] args) {
        SecurityScannerModule sec = (SecurityScannerModule) plugin.getModuleManager().getModule("SecurityScanner");
        if (sec == null || !sec.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            sec.sendReport(sender, sec.getLastIssues(), sec.getLastScore());
            return;
        }
        String taskKey = "security:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try {
                sec.scan(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * With no argument or "list", the stored crash results are listed. "analyze log" parses the
     * newest log asynchronously, and "analyze <n>" shows a stored result synchronously. Any other
     * first word, such as "run", falls through to a full asynchronous analyzeAll.
     */
    private void runCrash(CommandSender sender, String[] args) {
        CrashAnalyzerModule crash = (CrashAnalyzerModule) plugin.getModuleManager().getModule("CrashAnalyzer");
        if (crash == null || !crash.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // Testing args.length == 0 first keeps the later args[0] reads safe.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            crash.sendList(sender, crash.getLastResults());
            return;
        }
        if (args[0].equalsIgnoreCase("analyze")) {
            if (args.length < 2) {
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                        "<gray>Usage: /tm crash analyze <id|log></gray>"));
                return;
            }
            // The log analysis runs off the main thread and is not registered with the task
            // manager, so repeated "analyze log" calls are not refused. Any Throwable is reported
            // to the sender by message only.
            if (args[1].equalsIgnoreCase("log")) {
                plugin.getAsyncExecutor().execute(() -> {
                    try {
                        CrashAnalysisResult r = crash.analyzeLatestLog();
                        crash.sendDetail(sender, r);
                    } catch (Throwable t) {
                        sender.sendMessage(plugin.getMessageManager()
                                .renderRaw("<red>Failed: " + t.getMessage() + "</red>"));
                    }
                });
                return;
            }
            try {
                // "/tm crash analyze 2" parses to idx 2, which is passed to getByIndex as is. A
                // non-numeric token such as "x" throws NumberFormatException and gets the "Use a
                // number" reply, while a number with no stored result gets the "Use /tm crash
                // list" reply.
                int idx = Integer.parseInt(args[1]);
                CrashAnalysisResult r = crash.getByIndex(idx);
                if (r == null) {
                    sender.sendMessage(plugin.getMessageManager()
                            .renderRaw("<red>Invalid ID. Use /tm crash list.</red>"));
                    return;
                }
                crash.sendDetail(sender, r);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessageManager()
                        .renderRaw("<red>Invalid ID. Use a number.</red>"));
            }
            return;
        }
        // Only the full analysis path takes a task key; the list and analyze paths above return
        // before this point.
        String taskKey = "crash:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try {
                crash.analyzeAll(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Same pattern as runAudit, with "results" showing the last benchmark, or a hint when none has
     * run yet.
     */
    private void runBenchmark(CommandSender sender, String[] args) {
        BenchmarkModule bench = (BenchmarkModule) plugin.getModuleManager().getModule("Benchmark");
        if (bench == null || !bench.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("results")) {
            BenchmarkResult last = bench.getLastResult();
            if (last == null) {
                sender.sendMessage(plugin.getMessageManager()
                        .renderRaw("<gray>No benchmark yet. Run /tm benchmark first.</gray>"));
                return;
            }
            bench.sendReport(sender, last);
            return;
        }
        String taskKey = "bench:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try {
                bench.run(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Validates one plugin's config, or all of them, in the background under the key prefix
     * "config:".
     */
    private void runConfigValidate(CommandSender sender, String[] args) {
        ConfigValidatorModule cv = (ConfigValidatorModule) plugin.getModuleManager().getModule("ConfigValidator");
        if (cv == null || !cv.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // The key is taken before the argument is read, so a second call is refused even if it
        // names a different plugin.
        String taskKey = "config:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        // No argument or the word "all" (any case) means every plugin, shown by a null name; any
        // other token is passed through unchanged as the plugin name to validate.
        String pluginName = args.length > 0 && !args[0].equalsIgnoreCase("all") ? args[0] : null;
        plugin.getAsyncExecutor().execute(() -> {
            try {
                if (pluginName != null) cv.validatePlugin(sender, pluginName);
                else cv.validateAll(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Prints the per-world entity counts the lag analyzer already holds. It runs on the calling
     * thread and takes no task key, and its guard tests only that the module exists.
     */
    private void runEntityCheck(CommandSender sender, String[] args) {
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        if (lag == null) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // An absent argument becomes "all", which the loop below treats as "no filter".
        String worldFilter = args.length > 0 ? args[0] : "all";
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Entity Check ══════</bold></gradient>"));
        // The map is keyed by world name, then by entity type name, with counts as values.
        Map<String, Map<String, Integer>> breakdown = lag.getEntityBreakdown();
        for (Map.Entry<String, Map<String, Integer>> e : breakdown.entrySet()) {
            String w = e.getKey();
            // World names are compared ignoring case, so "WORLD_NETHER" matches "world_nether".
            if (!"all".equalsIgnoreCase(worldFilter) && !w.equalsIgnoreCase(worldFilter)) continue;
            // The header total is the sum over all types in that world, not only the ten shown
            // below it.
            int total = e.getValue().values().stream().mapToInt(Integer::intValue).sum();
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>•</gray> <white>" + w + "</white><gray> (" + total + "):</gray>"));
            // Entries are sorted by count, highest first, and cut to ten. For example, {cow=12,
            // zombie=5} prints cow before zombie.
            e.getValue().entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(10)
                    .forEach(t -> sender.sendMessage(plugin.getMessageManager().renderRaw(
                            "<dark_gray>  -</dark_gray> <yellow>" + t.getKey() + "</yellow><gray>: " + t.getValue() + "</gray>")));
        }
    }

    /**
     * Like runEntityCheck, this reads stored numbers from the lag analyzer on the calling thread,
     * without a task key and with only a null check on the module.
     */
    private void runChunkScan(CommandSender sender, String[] args) {
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        if (lag == null) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        String worldFilter = args.length > 0 ? args[0] : "all";
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Chunk Scan ══════</bold></gradient>"));
        // Each int array is read by position as loaded chunks, entities and tile entities, so it
        // must hold at least three values.
        Map<String, int[]> stats = lag.getChunkStats();
        for (Map.Entry<String, int[]> e : stats.entrySet()) {
            String w = e.getKey();
            if (!"all".equalsIgnoreCase(worldFilter) && !w.equalsIgnoreCase(worldFilter)) continue;
            int[] arr = e.getValue();
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>•</gray> <white>" + w + "</white><gray>: " + arr[0] + " chunks, " + arr[1] + " entities, " + arr[2] + " tile entities</gray>"));
        }
    }

    /**
     * Runs audit, plugin doctor, lag and security scans one after another in a single background
     * job, under a single "scan:" key.
     */
    private void runFullScan(CommandSender sender) {
        String taskKey = "scan:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        // The "started" message is sent on the calling thread before the job is queued, so it
        // arrives before any scan output.
        plugin.getMessageManager().send(sender, "general.task-started");
        // Each module is skipped only when the lookup returns null; its enabled flag is not
        // checked here. The scans run in the written order, and an exception in one stops the
        // rest, though the finally block still frees the key.
        plugin.getAsyncExecutor().execute(() -> {
            try {
                ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
                if (audit != null) audit.runAudit(sender);
                PluginDoctorModule doctor = (PluginDoctorModule) plugin.getModuleManager().getModule("PluginDoctor");
                if (doctor != null) doctor.scan(sender);
                LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
                if (lag != null) lag.scan(sender);
                SecurityScannerModule sec = (SecurityScannerModule) plugin.getModuleManager().getModule("SecurityScanner");
                if (sec != null) sec.scan(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Queues an update check asynchronously; no task key is used, so repeated calls each start
     * their own check.
     */
    private void runUpdateCheck(CommandSender sender) {
        UpdateCheckerModule uc = (UpdateCheckerModule) plugin.getModuleManager().getModule("UpdateChecker");
        if (uc == null || !uc.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return;
        }
        // Any result or failure is left to checkUpdates to report to the sender.
        plugin.getAsyncExecutor().execute(() -> uc.checkUpdates(sender));
    }

    /**
     * The dashboard needs an inventory, so only a Player sender can open it; console and command
     * blocks get the player-only message.
     */
    private void openGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getGuiManager().openDashboard(player);
        } else {
            plugin.getMessageManager().send(sender, "general.player-only");
        }
    }

    /**
     * Writes a report file in the background under a per-sender "report:" key. On success it tells
     * the sender the absolute path; on failure it sends the error to the sender and logs it with
     * its stack trace to the file logger.
     */
    private void generateReport(CommandSender sender) {
        String taskKey = "report:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }
        plugin.getMessageManager().send(sender, "reports.generating");
        plugin.getAsyncExecutor().execute(() -> {
            try {
                File report = plugin.getReportService().generateReport();
                plugin.getMessageManager().send(sender, "reports.generated", "file", report.getAbsolutePath());
            } catch (Throwable t) {
                plugin.getMessageManager().send(sender, "general.task-failed", "error", t.getMessage());
                plugin.getFileLogger().severe("Report generation failed: " + t.getMessage(), t);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
    }

    /**
     * Handles four forms: with no argument it shows the current state; "off", "disable" or "reset"
     * clear the URL; "test" sends a test message; any other token is taken as a new URL.
     */
    private void handleWebhook(CommandSender sender, String[] args) {
        DiscordWebhookService webhook = plugin.getDiscordWebhookService();
        if (webhook == null) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Discord webhook service unavailable.</red>"));
            return;
        }
        // The status view treats the webhook as enabled when getWebhookUrl returns a non-blank
        // string, and prints that URL only in masked form.
        if (args.length == 0) {
            String url = webhook.getWebhookUrl();
            if (url != null && !url.isBlank()) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ Discord Webhook ══════</bold></gradient>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Status:</gray> <green>enabled</green>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>URL:</gray> <white>" + maskUrl(url) + "</white>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Use</gray> <white>/tm webhook test</white> <gray>to send a test message.</gray>"));
            } else {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow>Discord webhook is not configured.</yellow>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage:</gray> <white>/tm webhook <url|test|off></white>"));
            }
            return;
        }
        // The lowercased copy is used only to match keywords; the URL branch below reads args[0]
        // again so the URL keeps its original case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "off", "disable", "reset" -> {
                // The running service and the saved config are both cleared, so the webhook stays
                // off after a restart as well as now.
                webhook.setRuntimeWebhookUrl(null);
                // An empty string, not a removed key, is written to the config.
                plugin.getConfig().set("discord.webhook-url", "");
                plugin.saveConfig();
                sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Discord webhook disabled.</green>"));
            }
            case "test" -> {
                // This check uses the service's own isEnabled, which can differ from the non-blank
                // URL test used by the status view above.
                if (!webhook.isEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>No webhook URL configured. Use /tm webhook <url> first.</red>"));
                    return;
                }
                sender.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Sending test message...</aqua>"));
                // The HTTP call runs off the main thread; any Throwable it raises becomes a "Test
                // failed" message carrying its text.
                plugin.getAsyncExecutor().execute(() -> {
                    try {
                        webhook.sendTest();
                        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Test message sent! Check your Discord channel.</green>"));
                    } catch (Throwable t) {
                        sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Test failed: " + t.getMessage() + "</red>"));
                    }
                });
            }
            // Any token that is not a keyword lands here, including mistyped keywords such as
            // "tset", which then fail the scheme check below.
            default -> {
                String url = args[0];
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Invalid URL. Must start with https:// or http://</red>"));
                    return;
                }
                // As with "off", the URL goes both to the running service and into the saved
                // config, in that order.
                webhook.setRuntimeWebhookUrl(url);
                plugin.getConfig().set("discord.webhook-url", url);
                plugin.saveConfig();
                sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Discord webhook URL set!</green>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Use</gray> <white>/tm webhook test</white> <gray>to verify it works.</gray>"));
            }
        }
    }

    private String maskUrl(String url) {
        // Keeps the first 40 and last 8 characters; shorter URLs are shown unchanged
        if (url == null || url.length() < 48) return url;
        // A 60-character URL becomes its first 40 characters, then "...", then its last 8, giving
        // 51 characters.
        return url.substring(0, 40) + "..." + url.substring(url.length() - 8);
    }

    /**
     * The header reads the version from the plugin description at call time, so it always matches
     * the loaded jar.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Toolmetry Server Doctor v" + plugin.getDescription().getVersion() + " ══════</bold></gradient>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow><bold>Diagnostics:</bold></yellow>"));
        sendCmd(sender, "tm audit", "Run server audit (health score 0-100)");
        sendCmd(sender, "tm doctor", "Scan plugins for issues");
        sendCmd(sender, "tm lag", "Analyze server lag causes");
        sendCmd(sender, "tm security", "Run security scan");
        sendCmd(sender, "tm crash", "Analyze crash reports");
        sendCmd(sender, "tm benchmark", "Run server benchmark");
        sendCmd(sender, "tm config", "Validate plugin config files");
        sendCmd(sender, "tm entitycheck", "Check entities per world");
        sendCmd(sender, "tm chunkscan", "Scan loaded chunks");
        sendCmd(sender, "tm scan", "Run all diagnostics at once");
        sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow><bold>Tools:</bold></yellow>"));
        sendCmd(sender, "tm tools", "List all 27+ admin tools");
        sendCmd(sender, "tm gui", "Open dashboard GUI (in-game)");
        sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow><bold>Other:</bold></yellow>"));
        sendCmd(sender, "tm webhook <url|test|off>", "Setup Discord notifications");
        sendCmd(sender, "tm report", "Generate HTML report");
        sendCmd(sender, "tm update", "Check for updates");
        sendCmd(sender, "tm modules", "List modules and their status");
        sendCmd(sender, "tm reload", "Reload config");
        sendCmd(sender, "tm about", "About this plugin");
    }

    /**
     * Formats one help line as a gold "/cmd", a gray dash and a white description.
     */
    private void sendCmd(CommandSender sender, String cmd, String desc) {
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gold>/" + cmd + "</gold> <gray>-</gray> <white>" + desc + "</white>"));
    }

    private void sendAbout(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Toolmetry Server Doctor ══════</bold></gradient>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Version:</gray> <white>" + plugin.getDescription().getVersion() + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Author:</gray> <white>Example Studio</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Website:</gray> <white>https://example-studio.example</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>The all-in-one server diagnostics tool for Paper.</gray>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Type </gray><white>/tm</white><gray> for the command list.</gray>"));
    }

    /**
     * Lists modules in the module manager's map order, each tagged enabled or disabled by its
     * isEnabled flag at the time of the call.
     */
    private void sendModulesList(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Modules ══════</bold></gradient>"));
        // The key is printed as the module's name; it is the same name the run methods pass to
        // getModule.
        for (Map.Entry<String, Module> entry :
                plugin.getModuleManager().getModules().entrySet()) {
            String status = entry.getValue().isEnabled() ? "<green>enabled</green>" : "<red>disabled</red>";
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>•</gray> <white>" + entry.getKey() + "</white> - " + status));
        }
    }

    /**
     * The lines come only from the TOOLS table, so it must be kept in step with the tool cases in
     * execute by hand.
     */
    private void sendToolsList(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Server Tools ══════</bold></gradient>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>All tools run via /tm <command>:</gray>"));
        for (String[] tool : TOOLS) {
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gold>/tm " + tool[0] + "</gold> <gray>-</gray> <white>" + tool[1] + "</white>"));
        }
    }

    /**
     * Completes by position: the first token from ALL_SUBCOMMANDS, the second from a
     * per-subcommand list, and the third only for crash analyze, gamemode, whitelist or opmanager
     * add/remove. Speed with three or more tokens is handed to the speed tool. Anything else gets
     * an empty list.
     */
    @Override
    @Nullable
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // args holds the tokens typed so far, and the last one is the partial word being
        // completed; filter narrows the list against it.
        if (args.length == 1) {
            return filter(args[0], ALL_SUBCOMMANDS);
        }
        // A subcommand with no case here falls through to the checks below, which for most of them
        // end with an empty list.
        if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "audit" -> { return filter(args[1], "show", "recs"); }
                case "doctor" -> { return filter(args[1], "report"); }
                case "lag" -> { return filter(args[1], "report"); }
                case "security" -> { return filter(args[1], "report"); }
                case "benchmark" -> { return filter(args[1], "results"); }
                case "crash" -> { return filter(args[1], "list", "analyze"); }
                case "config" -> {
                    // "all" is offered first, followed by the name of each plugin loaded on the
                    // server.
                    List<String> opts = new ArrayList<>(List.of("all"));
                    for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                        opts.add(p.getName());
                    }
                    return filter(args[1], opts);
                }
                case "entitycheck", "chunkscan" -> {
                    List<String> opts = new ArrayList<>(List.of("all"));
                    for (World w : Bukkit.getWorlds()) opts.add(w.getName());
                    return filter(args[1], opts);
                }
                case "webhook" -> { return filter(args[1], "test", "off"); }
                case "purge" -> { return filter(args[1], "mobs", "items", "animals", "xps", "all"); }
                case "difficulty" -> { return filter(args[1], "peaceful", "easy", "normal", "hard"); }
                case "whitelist" -> { return filter(args[1], "on", "off", "add", "remove", "list", "status"); }
                // Both the numeric and the short-letter game mode forms are offered.
                case "gamemode" -> { return filter(args[1], "0", "1", "2", "3", "s", "c", "a", "sp"); }
                case "rain" -> { return filter(args[1], "storm", "all"); }
                case "opmanager" -> { return filter(args[1], "list", "add", "remove"); }
                case "motd" -> { return filter(args[1], "set"); }
                // These tools take their player as the first argument.
                case "fly", "god", "vanish", "heal", "feed", "tphere", "invclear", "playerinfo", "ping" -> {
                    // "all" is offered even for tools such as ping whose usage in TOOLS names only
                    // a single player.
                    return filter(args[1], allAndOnlinePlayers());
                }
            }
        }
        // Past its value, speed completes as the speed tool does: a player or a mode, then the mode.
        if (args.length > 2 && args[0].equalsIgnoreCase("speed")) {
            // The speed value itself, the second token, gets no suggestions. From the third token
            // on, the tool sees its own arguments: "/tm speed 5 Ste" hands it ["5","Ste"].
            return new SpeedCommand(plugin).onTabComplete(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
        }
        // Reached only when no earlier branch returned, so a three-token speed line never gets
        // here.
        if (args.length == 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Offers "log" and a fixed run of numbers from 1 to 5, not the ids actually stored by
            // the crash module.
            if (sub.equals("crash") && args[1].equalsIgnoreCase("analyze")) {
                return filter(args[2], "log", "1", "2", "3", "4", "5");
            }
            // Gamemode takes its player second, so the third token is completed with "all" plus
            // the names of online players. Whitelist and opmanager below get online names without
            // "all".
            if (sub.equals("gamemode")) {
                return filter(args[2], allAndOnlinePlayers());
            }
            // The third token is completed only after add or remove; after list, on, off or status
            // it gets nothing.
            if ((sub.equals("whitelist") || sub.equals("opmanager")) &&
                (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
                List<String> opts = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) opts.add(p.getName());
                return filter(args[2], opts);
            }
        }
        // An empty list, not null, is returned when nothing matches, so the client is offered no
        // suggestions.
        return List.of();
    }

    /**
     * Builds a new list on each call, with "all" first and then the names of the players online
     * right now.
     */
    private List<String> allAndOnlinePlayers() {
        List<String> opts = new ArrayList<>(List.of("all"));
        for (Player p : Bukkit.getOnlinePlayers()) opts.add(p.getName());
        return opts;
    }

    /**
     * Mirrors the case labels of execute, used only for the first-token completion; its order is
     * the order offered.
     */
    private static final String[] ALL_SUBCOMMANDS = {
            "audit", "doctor", "lag", "security", "crash", "benchmark",
            "config", "entitycheck", "chunkscan", "scan", "report", "update",
            "modules", "gui", "webhook", "tools", "about", "help", "reload",
            "ping", "serverinfo", "worldinfo", "purge", "gc", "heal", "feed",
            "day", "night", "sun", "rain", "saveall", "broadcast", "gamemode",
            "fly", "difficulty", "whitelist", "playerinfo", "diskusage", "motd",
            "kickall", "god", "vanish", "speed", "meminfo", "tphere", "invclear", "opmanager"
    };

    /**
     * Pairs of usage text and description, used only by sendToolsList for display and never for
     * dispatch or completion.
     */
    private static final String[][] TOOLS = {
            {"ping [player]", "Show player ping (latency)"},
            {"serverinfo", "Compact server info card"},
            {"worldinfo [world]", "World info (seed, time, weather)"},
            {"purge <mobs|items|animals|xps|all>", "Purge entities from all worlds"},
            {"gc", "Trigger GC and show memory"},
            {"heal [player|all]", "Heal & feed players"},
            {"feed [player|all]", "Feed players"},
            {"day", "Set time to day in all worlds"},
            {"night", "Set time to night"},
            {"sun", "Clear weather"},
            {"rain [storm]", "Set rain or storm"},
            {"saveall", "Force save-all worlds & players"},
            {"broadcast <msg>", "Broadcast a message to all"},
            {"gamemode <0-3> [player]", "Quick gamemode switch"},
            {"fly [player]", "Toggle flight"},
            {"difficulty <mode>", "Change difficulty"},
            {"whitelist <on|off|add|remove|list>", "Manage whitelist"},
            {"playerinfo [player]", "Show player details"},
            {"diskusage", "Show disk usage"},
            {"motd [set <text>]", "View or set MOTD"},
            {"kickall [reason]", "Kick all non-admin players"},
            {"god [player]", "Toggle god mode"},
            {"vanish [player]", "Toggle vanish"},
            {"speed <1-10> [player] [fly|walk]", "Set player speed"},
            {"meminfo", "Detailed memory & GC stats"},
            {"tphere <player>", "Teleport player to you"},
            {"invclear [player|all]", "Clear player inventory"},
            {"opmanager <list|add|remove>", "Manage OP players"}
    };
}
