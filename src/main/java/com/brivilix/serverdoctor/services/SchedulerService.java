/*
 * Runs the plugin's unattended jobs. start() reads the modules config once: it schedules repeating
 * async timers for the scan job and the update check, and hands each enabled start-up job to the
 * plugin's async executor. Every job goes through runSafely, which turns a failure into a log
 * entry, and then through run, which maps a lower-case job name to a module call. Modules are
 * looked up each time a job runs, so a module disabled by a reload is skipped without
 * rescheduling. stop() cancels only the timers kept in tasks.
 */
package com.brivilix.serverdoctor.services;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.managers.Module;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.benchmark.BenchmarkModule;
import com.brivilix.serverdoctor.modules.config.ConfigValidatorModule;
import com.brivilix.serverdoctor.modules.crash.CrashAnalyzerModule;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;
import com.brivilix.serverdoctor.modules.plugin.PluginDoctorModule;
import com.brivilix.serverdoctor.modules.security.SecurityScannerModule;
import com.brivilix.serverdoctor.modules.update.UpdateCheckerModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the jobs nobody types: the periodic audit (or scheduled.task), the periodic update check
 * and the start-up runs. Every job runs off the main thread with a null sender.
 */
public class SchedulerService {

    /**
     * The Bukkit scheduler counts in ticks, at a nominal 20 per second, so this is 1200 ticks and
     * an hour is 72000.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60;
    private static final long TICKS_PER_HOUR = TICKS_PER_MINUTE * 60;

    private final ServerDoctorPlugin plugin;
    /**
     * Holds only the repeating timers, so stop can cancel them. The start-up jobs go to the async
     * executor and are not tracked here.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    public SchedulerService(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call adds new timers to tasks, so calling it again without stop first leaves both sets
     * running.
     */
    public void start() {
        ConfigurationManager.ModulesConfig mc = plugin.getConfigurationManager().getModulesConfig();
        // Minutes between scans; 0 turns the periodic scan off.
        long scanTicks = mc.serverAudit.getAutoScanInterval() * TICKS_PER_MINUTE;
        // The first delay equals the period, so the first scan comes one interval after start, not
        // at start. For example, 30 minutes gives 36000 ticks for both. Zero or a negative
        // interval schedules nothing.
        if (scanTicks > 0) {
            tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runScheduledTask, scanTicks, scanTicks));
        }
        // Hours between update checks.
        long updateTicks = mc.updateChecker.getCheckInterval() * TICKS_PER_HOUR;
        // For example, 6 hours gives 432000 ticks.
        if (updateTicks > 0) {
            tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                UpdateCheckerModule updates = enabled("UpdateChecker");
                if (updates != null) updates.checkUpdates(null);
            }, updateTicks, updateTicks));
        }

        // These run once. Each one still goes through runSafely, so a failing start-up job is
        // logged instead of being lost on the executor.
        if (mc.benchmark.isRunOnStart()) plugin.getAsyncExecutor().execute(() -> runSafely("benchmark"));
        if (mc.configValidator.isValidateOnEnable()) plugin.getAsyncExecutor().execute(() -> runSafely("config"));
        if (mc.crashAnalyzer.isAutoAnalyze()) plugin.getAsyncExecutor().execute(() -> runSafely("crash"));
    }

    /**
     * Clearing the list after cancelling means a later start begins with only its own timers.
     */
    public void stop() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    /** The audit, or scheduled.task when scheduled.enabled is set. */
    private void runScheduledTask() {
        ConfigurationManager.ScheduledConfig sc = plugin.getConfigurationManager().getScheduledConfig();
        // Locale.ROOT keeps the lower-casing independent of the server's locale, so "Audit"
        // matches the "audit" case. The name is not trimmed, so a value with spaces falls through
        // to the unknown-task warning.
        runSafely(sc.isEnabled() ? sc.getTask().toLowerCase(Locale.ROOT) : "audit");
    }

    private void runSafely(String task) {
        try {
            run(task);
        } catch (Throwable t) {
            // Catching Throwable also logs errors, such as OutOfMemoryError, together with their
            // stack trace in the plugin's file log.
            plugin.getFileLogger().severe("Scheduled " + task + " failed: " + t.getMessage(), t);
        }
    }

    /** Runs one job with no sender; a missing or disabled module is skipped. */
    private void run(String task) throws IOException {
        switch (task) {
            case "audit" -> runAudit();
            case "doctor" -> { PluginDoctorModule m = enabled("PluginDoctor"); if (m != null) m.scan(null); }
            case "lag" -> { LagAnalyzerModule m = enabled("LagAnalyzer"); if (m != null) m.scan(null); }
            case "security" -> { SecurityScannerModule m = enabled("SecurityScanner"); if (m != null) m.scan(null); }
            case "crash" -> { CrashAnalyzerModule m = enabled("CrashAnalyzer"); if (m != null) m.analyzeAll(null); }
            case "config" -> { ConfigValidatorModule m = enabled("ConfigValidator"); if (m != null) m.validateAll(null); }
            case "benchmark" -> { BenchmarkModule m = enabled("Benchmark"); if (m != null) m.run(null); }
            // The same four diagnostics as /tm scan.
            case "scan" -> { for (String t : List.of("audit", "doctor", "lag", "security")) run(t); }
            // Its IOException, including a saved report whose upload failed, reaches runSafely and
            // is logged there.
            case "report" -> plugin.getReportService().generateReport();
            default -> plugin.getFileLogger().warn("Unknown scheduled.task: " + task);
        }
    }

    /** A score under server-audit.warn-threshold is passed to the notification service. */
    private void runAudit() {
        ServerAuditModule audit = enabled("ServerAudit");
        if (audit == null) return;
        AuditResult result = audit.runAudit(null);
        int threshold = plugin.getConfigurationManager().getModulesConfig().serverAudit.getWarnThreshold();
        double score = result.getOverallScore();
        // The bands are fixed at 40 and 60 whatever the threshold. With threshold 70, a score of
        // 65 is WARN, 55 is ERROR and 35 is CRITICAL. A score equal to the threshold sends
        // nothing.
        if (score < threshold) {
            Severity severity = score < 40 ? Severity.CRITICAL : score < 60 ? Severity.ERROR : Severity.WARN;
            // NotificationService keys its cooldown by the full text, and %.0f rounds the score
            // into it. So 55.2 and 55.4 both read "55" and share one cooldown, while 56 is a new
            // text and is sent at once.
            plugin.getNotificationService().notify(severity, String.format(Locale.ROOT,
                    "<yellow>Scheduled audit scored <white>%.0f/100</white>, under the warning threshold of %d. Run </yellow><white>/tm audit show</white><yellow> for details.</yellow>",
                    score, threshold));
        }
    }

    /** The module registered under name, or null when it is missing or disabled. */
    @SuppressWarnings("unchecked")
    private <T extends Module> T enabled(String name) {
        Module module = plugin.getModuleManager().getModule(name);
        // The cast is unchecked. If the caller's declared type does not match the registered
        // module, a ClassCastException is raised at the caller's assignment and reaches runSafely.
        return module != null && module.isEnabled() ? (T) module : null;
    }
}
