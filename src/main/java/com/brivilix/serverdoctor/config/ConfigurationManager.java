/*
 * Reads the plugin's YAML settings into typed value objects and hands them out through getters. A
 * caller invokes load(), which first parses config.yml from the data folder so that syntax errors
 * surface as exceptions, then reads the general, modules, reports, upload, notifications, logging
 * and scheduled sections from the plugin's configuration, putting literal defaults in place of
 * missing keys. The modules section goes to loadModules, which builds one nested object per
 * module. The getters return null until load() has finished once, and each later successful load()
 * swaps in new objects rather than changing the old ones.
 */
package com.brivilix.serverdoctor.config;

import com.brivilix.serverdoctor.ServerDoctorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Manages all configuration loading and parsing.
 * Provides typed access to plugin settings.
 */
public class ConfigurationManager {

    /**
     * Supplies the data folder that holds config.yml and the FileConfiguration that every value is
     * read from.
     */
    private final ServerDoctorPlugin plugin;

    // General settings
    private GeneralConfig generalConfig;

    // Module settings
    private ModulesConfig modulesConfig;

    // Report settings
    private ReportsConfig reportsConfig;

    // Notification settings
    private NotificationsConfig notificationsConfig;

    // Logging settings
    private LoggingConfig loggingConfig;

    // Scheduled reports
    private ScheduledConfig scheduledConfig;

    /**
     * Reads nothing by itself, so every getter returns null until load() is called.
     */
    public ConfigurationManager(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The strict parse is the first statement, so if it throws, no field has been reassigned yet
     * and any settings from an earlier successful load stay in place. A missing config.yml also
     * ends here with an IOException, because YamlConfiguration.load(File) opens the file directly.
     */
    public void load() throws IOException, InvalidConfigurationException {
        // Bukkit's getConfig only logs a YAML syntax error and returns an empty configuration, so
        // the file is parsed here first to let the error reach the caller's recovery.
        new YamlConfiguration().load(new File(plugin.getDataFolder(), "config.yml"));
        // The values below come from the plugin's own configuration object; the copy parsed on the
        // line above is dropped and serves only as a syntax check.
        FileConfiguration config = plugin.getConfig();

        // General
        generalConfig = new GeneralConfig(
            config.getString("general.language", "en"),
            config.getBoolean("general.debug", false),
            config.getString("general.prefix", ""),
            config.getBoolean("general.metrics", false),
            config.getInt("general.async-thread-pool-size", 2)
        );

        // Modules
        ConfigurationSection modulesSection = config.getConfigurationSection("modules");
        // When the config has no modules section, this receives null and every module field in the
        // result stays null, so callers must handle that case.
        modulesConfig = loadModules(modulesSection);

        // Reports
        ConfigurationSection reportsSection = config.getConfigurationSection("reports");
        // Each value checks for a missing section and falls back to the same literal that the
        // getter would use for a missing key. With no reports section at all, the result is theme
        // "dark", charts, plugin list and world info on, and compression off.
        reportsConfig = new ReportsConfig(
            reportsSection != null ? reportsSection.getString("default-theme", "dark") : "dark",
            reportsSection != null ? reportsSection.getBoolean("include-charts", true) : true,
            reportsSection != null ? reportsSection.getBoolean("include-plugin-list", true) : true,
            reportsSection != null ? reportsSection.getBoolean("include-world-info", true) : true,
            reportsSection != null ? reportsSection.getBoolean("compress", false) : false
        );

        // Upload
        ConfigurationSection uploadSection = config.getConfigurationSection("upload");
        // This assigns the field declared next to the getters further down. With no upload
        // section, uploading and auto-upload are off, the token is an empty string, and the
        // timeouts are 15 and 60, stored as plain ints whose unit is set by whatever code uses
        // them.
        uploadConfig = new UploadConfig(
            uploadSection != null ? uploadSection.getBoolean("enabled", false) : false,
            uploadSection != null ? uploadSection.getString("endpoint", "https://api.reports-service.example/v1/reports") : "https://api.reports-service.example/v1/reports",
            uploadSection != null ? uploadSection.getString("api-token", "") : "",
            uploadSection != null ? uploadSection.getInt("connect-timeout", 15) : 15,
            uploadSection != null ? uploadSection.getInt("read-timeout", 60) : 60,
            uploadSection != null ? uploadSection.getBoolean("auto-upload", false) : false
        );

        // Notifications
        ConfigurationSection notifsSection = config.getConfigurationSection("notifications");
        // The severity is kept as the raw string (default "WARN") and is not checked against any
        // set of allowed names here. The cooldown defaults to 30.
        notificationsConfig = new NotificationsConfig(
            notifsSection != null ? notifsSection.getBoolean("in-game", true) : true,
            notifsSection != null ? notifsSection.getBoolean("console", true) : true,
            notifsSection != null ? notifsSection.getString("min-severity", "WARN") : "WARN",
            notifsSection != null ? notifsSection.getInt("cooldown", 30) : 30
        );

        // Logging
        ConfigurationSection logSection = config.getConfigurationSection("logging");
        // The level is kept as an unparsed string. File size and history count default to 10 and
        // 30.
        loggingConfig = new LoggingConfig(
            logSection != null ? logSection.getBoolean("to-file", true) : true,
            logSection != null ? logSection.getString("level", "INFO") : "INFO",
            logSection != null ? logSection.getInt("max-file-size", 10) : 10,
            logSection != null ? logSection.getInt("max-history", 30) : 30
        );

        // Scheduled
        ConfigurationSection schedSection = config.getConfigurationSection("scheduled");
        // With no scheduled section, scheduling is off and the task name is "audit".
        scheduledConfig = new ScheduledConfig(
            schedSection != null ? schedSection.getBoolean("enabled", false) : false,
            schedSection != null ? schedSection.getString("task", "audit") : "audit"
        );
    }

    /**
     * Builds the per-module settings from the modules section. Most keys are read as dotted paths
     * relative to that section, so "server-audit.enabled" means the enabled key nested under
     * server-audit.
     */
    private ModulesConfig loadModules(ConfigurationSection modules) {
        ModulesConfig cfg = new ModulesConfig();

        // A missing section returns the object with all module fields null. The defaults below
        // apply only when the section exists but single keys or sub-sections are absent.
        if (modules == null) return cfg;

        // The scan interval and the warning threshold both default to 60.
        cfg.serverAudit = new ModuleConfig(
            modules.getBoolean("server-audit.enabled", true),
            modules.getInt("server-audit.auto-scan-interval", 60),
            modules.getBoolean("server-audit.notify-on-join", true),
            modules.getInt("server-audit.warn-threshold", 60)
        );

        cfg.pluginDoctor = new SimpleModuleConfig(
            modules.getBoolean("plugin-doctor.enabled", true),
            modules.getBoolean("plugin-doctor.check-known-bad-plugins", true),
            modules.getBoolean("plugin-doctor.detect-duplicates", true)
        );

        // Skip patterns stay as one comma-separated string here; getSkipPatternList splits them on
        // demand.
        cfg.configValidator = new ConfigValidatorModuleConfig(
            modules.getBoolean("config-validator.enabled", true),
            modules.getBoolean("config-validator.validate-on-enable", false),
            modules.getBoolean("config-validator.auto-fix", false),
            modules.getString("config-validator.skip-patterns", "")
        );

        // The lag analyzer is read through its own sub-section, so its keys, including the nested
        // "thresholds.*" ones, are relative to lag-analyzer.
        ConfigurationSection lagSec = modules.getConfigurationSection("lag-analyzer");
        if (lagSec != null) {
            // Arguments are positional and must follow the constructor's order: flag, sample
            // interval and history, the four double thresholds for TPS and MSPT, then the four
            // integer thresholds.
            cfg.lagAnalyzer = new LagModuleConfig(
                lagSec.getBoolean("enabled", true),
                lagSec.getInt("sample-interval", 10),
                lagSec.getInt("sample-history", 30),
                lagSec.getDouble("thresholds.tps-warning", 18.0),
                lagSec.getDouble("thresholds.tps-critical", 15.0),
                lagSec.getDouble("thresholds.mspt-warning", 40.0),
                lagSec.getDouble("thresholds.mspt-critical", 50.0),
                lagSec.getInt("thresholds.entities-per-chunk-warning", 50),
                lagSec.getInt("thresholds.entities-per-chunk-critical", 100),
                lagSec.getInt("thresholds.villagers-per-world-warning", 100),
                lagSec.getInt("thresholds.dropped-items-warning", 200)
            );
        } else {
            // With the lag-analyzer sub-section missing, these literals take the place of the
            // defaults above and must match them one for one, so a default changed in one branch
            // must be changed in the other as well.
            cfg.lagAnalyzer = new LagModuleConfig(true, 10, 30, 18.0, 15.0, 40.0, 50.0, 50, 100, 100, 200);
        }

        // History size defaults to 10 entries, and auto-analysis is on.
        cfg.crashAnalyzer = new CrashModuleConfig(
            modules.getBoolean("crash-analyzer.enabled", true),
            modules.getInt("crash-analyzer.history-size", 10),
            modules.getBoolean("crash-analyzer.auto-analyze", true)
        );

        // The maximum op count defaults to 3.
        cfg.securityScanner = new SecurityModuleConfig(
            modules.getBoolean("security-scanner.enabled", true),
            modules.getBoolean("security-scanner.scan-permissions", true),
            modules.getBoolean("security-scanner.scan-rcon", true),
            modules.getInt("security-scanner.max-op-count", 3)
        );

        // The check interval defaults to 6. The user-agent string is passed through unchanged.
        cfg.updateChecker = new UpdateModuleConfig(
            modules.getBoolean("update-checker.enabled", true),
            modules.getInt("update-checker.check-interval", 6),
            modules.getBoolean("update-checker.notify-on-join", true),
            modules.getString("update-checker.user-agent", "Sample-Server-Doctor")
        );

        // Iterations default to 1000, and running on start is off.
        cfg.benchmark = new BenchmarkModuleConfig(
            modules.getBoolean("benchmark.enabled", true),
            modules.getBoolean("benchmark.run-on-start", false),
            modules.getInt("benchmark.iterations", 1000)
        );

        // The output directory is kept as the configured string, default "reports", and is not
        // resolved against any folder here. Max history defaults to 50.
        cfg.reportGenerator = new ReportModuleConfig(
            modules.getBoolean("report-generator.enabled", true),
            modules.getString("report-generator.output-directory", "reports"),
            modules.getBoolean("report-generator.keep-history", true),
            modules.getInt("report-generator.max-history", 50)
        );

        // The dashboard size defaults to 27 and is not validated here.
        cfg.gui = new GuiModuleConfig(
            modules.getBoolean("gui.enabled", true),
            modules.getInt("gui.dashboard-size", 27)
        );

        // Every module field is set by this point, because each one has either a key default or,
        // for the lag analyzer, a full literal fallback.
        return cfg;
    }

    // Getters
    public GeneralConfig getGeneralConfig() { return generalConfig; }
    /**
     * Returns the current instance. After a reload, references that callers held earlier still
     * point to the old settings.
     */
    public ModulesConfig getModulesConfig() { return modulesConfig; }
    public ReportsConfig getReportsConfig() { return reportsConfig; }
    // Upload settings
    private UploadConfig uploadConfig;

    /**
     * Like the other getters, this returns null before the first load().
     */
    public NotificationsConfig getNotificationsConfig() { return notificationsConfig; }
    public LoggingConfig getLoggingConfig() { return loggingConfig; }
    public ScheduledConfig getScheduledConfig() { return scheduledConfig; }

    // --- Inner Config Classes ---

    public static class GeneralConfig {
        /**
         * Values from the general section. All fields are final, so one instance never changes
         * after load() builds it.
         */
        private final String language;
        private final boolean debug;
        private final String prefix;
        private final boolean metrics;
        private final int asyncThreadPoolSize;

        /**
         * The pool size is stored as read (default 2), with no lower or upper bound enforced.
         */
        public GeneralConfig(String language, boolean debug, String prefix, boolean metrics, int asyncThreadPoolSize) {
            this.language = language;
            this.debug = debug;
            this.prefix = prefix;
            this.metrics = metrics;
            this.asyncThreadPoolSize = asyncThreadPoolSize;
        }

        public String getLanguage() { return language; }
        public boolean isDebug() { return debug; }
        public String getPrefix() { return prefix; }
        public boolean isMetrics() { return metrics; }
        public int getAsyncThreadPoolSize() { return asyncThreadPoolSize; }
    }

    /**
     * Unlike the other holders, these fields are public and mutable. loadModules fills them all,
     * except when the modules section is missing, in which case they all stay null.
     */
    public static class ModulesConfig {
        public ModuleConfig serverAudit;
        public SimpleModuleConfig pluginDoctor;
        public ConfigValidatorModuleConfig configValidator;
        public LagModuleConfig lagAnalyzer;
        public CrashModuleConfig crashAnalyzer;
        public SecurityModuleConfig securityScanner;
        public UpdateModuleConfig updateChecker;
        public BenchmarkModuleConfig benchmark;
        public ReportModuleConfig reportGenerator;
        public GuiModuleConfig gui;
    }

    /**
     * Settings for the server-audit module: enable flag, scan interval, join notification and
     * warning threshold.
     */
    public static class ModuleConfig {
        private final boolean enabled;
        private final int autoScanInterval;
        private final boolean notifyOnJoin;
        private final int warnThreshold;

        public ModuleConfig(boolean enabled, int autoScanInterval, boolean notifyOnJoin, int warnThreshold) {
            this.enabled = enabled;
            this.autoScanInterval = autoScanInterval;
            this.notifyOnJoin = notifyOnJoin;
            this.warnThreshold = warnThreshold;
        }

        public boolean isEnabled() { return enabled; }
        public int getAutoScanInterval() { return autoScanInterval; }
        public boolean isNotifyOnJoin() { return notifyOnJoin; }
        public int getWarnThreshold() { return warnThreshold; }
    }

    /**
     * Used for the plugin-doctor module: an enable flag plus two check switches.
     */
    public static class SimpleModuleConfig {
        private final boolean enabled;
        private final boolean checkKnownBadPlugins;
        private final boolean detectDuplicates;

        public SimpleModuleConfig(boolean enabled, boolean checkKnownBadPlugins, boolean detectDuplicates) {
            this.enabled = enabled;
            this.checkKnownBadPlugins = checkKnownBadPlugins;
            this.detectDuplicates = detectDuplicates;
        }

        public boolean isEnabled() { return enabled; }
        public boolean isCheckKnownBadPlugins() { return checkKnownBadPlugins; }
        public boolean isDetectDuplicates() { return detectDuplicates; }
    }

    /**
     * Keeps skip patterns in both raw and parsed form; only the raw string is stored.
     */
    public static class ConfigValidatorModuleConfig {
        private final boolean enabled;
        private final boolean validateOnEnable;
        private final boolean autoFix;
        private final String skipPatterns;

        public ConfigValidatorModuleConfig(boolean enabled, boolean validateOnEnable, boolean autoFix, String skipPatterns) {
            this.enabled = enabled;
            this.validateOnEnable = validateOnEnable;
            this.autoFix = autoFix;
            this.skipPatterns = skipPatterns;
        }

        public boolean isEnabled() { return enabled; }
        public boolean isValidateOnEnable() { return validateOnEnable; }
        public boolean isAutoFix() { return autoFix; }
        public String getSkipPatterns() { return skipPatterns; }

        /**
         * Builds a new list on each call by splitting the raw string on commas, trimming each
         * piece and dropping blank ones. For example, " a, b,,c " gives [a, b, c]. A null or empty
         * string gives an empty list, not null.
         */
        @NotNull
        public List<String> getSkipPatternList() {
            List<String> list = new ArrayList<>();
            if (skipPatterns == null || skipPatterns.isEmpty()) return list;
            // Split treats the comma literally; whitespace around entries is removed by the trim
            // below, not by the split.
            for (String pattern : skipPatterns.split(",")) {
                String trimmed = pattern.trim();
                // Empty pieces come from doubled or trailing commas or from entries that are only
                // spaces; skipping them keeps empty patterns out of the list.
                if (!trimmed.isEmpty()) list.add(trimmed);
            }
            return list;
        }
    }

    /**
     * Sampling settings and thresholds for the lag analyzer. TPS and MSPT limits are doubles, and
     * entity, villager and dropped-item limits are ints. Warning and critical values are not
     * checked against each other here.
     */
    public static class LagModuleConfig {
        private final boolean enabled;
        private final int sampleInterval;
        private final int sampleHistory;
        private final double tpsWarning;
        private final double tpsCritical;
        private final double msptWarning;
        private final double msptCritical;
        private final int entitiesPerChunkWarning;
        private final int entitiesPerChunkCritical;
        private final int villagersPerWorldWarning;
        private final int droppedItemsWarning;

        /**
         * The parameter order is relied on by both construction sites in loadModules, including
         * the literal fallback.
         */
        public LagModuleConfig(boolean enabled, int sampleInterval, int sampleHistory,
                               double tpsWarning, double tpsCritical, double msptWarning, double msptCritical,
                               int entitiesPerChunkWarning, int entitiesPerChunkCritical,
                               int villagersPerWorldWarning, int droppedItemsWarning) {
            this.enabled = enabled;
            this.sampleInterval = sampleInterval;
            this.sampleHistory = sampleHistory;
            this.tpsWarning = tpsWarning;
            this.tpsCritical = tpsCritical;
            this.msptWarning = msptWarning;
            this.msptCritical = msptCritical;
            this.entitiesPerChunkWarning = entitiesPerChunkWarning;
            this.entitiesPerChunkCritical = entitiesPerChunkCritical;
            this.villagersPerWorldWarning = villagersPerWorldWarning;
            this.droppedItemsWarning = droppedItemsWarning;
        }

        public boolean isEnabled() { return enabled; }
        public int getSampleInterval() { return sampleInterval; }
        public int getSampleHistory() { return sampleHistory; }
        public double getTpsWarning() { return tpsWarning; }
        public double getTpsCritical() { return tpsCritical; }
        public double getMsptWarning() { return msptWarning; }
        public double getMsptCritical() { return msptCritical; }
        public int getEntitiesPerChunkWarning() { return entitiesPerChunkWarning; }
        public int getEntitiesPerChunkCritical() { return entitiesPerChunkCritical; }
        public int getVillagersPerWorldWarning() { return villagersPerWorldWarning; }
        public int getDroppedItemsWarning() { return droppedItemsWarning; }
    }

    /**
     * Crash-analyzer settings: enable flag, history size and auto-analysis switch.
     */
    public static class CrashModuleConfig {
        private final boolean enabled;
        private final int historySize;
        private final boolean autoAnalyze;

        public CrashModuleConfig(boolean enabled, int historySize, boolean autoAnalyze) {
            this.enabled = enabled;
            this.historySize = historySize;
            this.autoAnalyze = autoAnalyze;
        }

        public boolean isEnabled() { return enabled; }
        public int getHistorySize() { return historySize; }
        public boolean isAutoAnalyze() { return autoAnalyze; }
    }

    /**
     * Security-scanner settings. The op count limit is a plain int that is read without range
     * checks.
     */
    public static class SecurityModuleConfig {
        private final boolean enabled;
        private final boolean scanPermissions;
        private final boolean scanRcon;
        private final int maxOpCount;

        public SecurityModuleConfig(boolean enabled, boolean scanPermissions, boolean scanRcon, int maxOpCount) {
            this.enabled = enabled;
            this.scanPermissions = scanPermissions;
            this.scanRcon = scanRcon;
            this.maxOpCount = maxOpCount;
        }

        public boolean isEnabled() { return enabled; }
        public boolean isScanPermissions() { return scanPermissions; }
        public boolean isScanRcon() { return scanRcon; }
        public int getMaxOpCount() { return maxOpCount; }
    }

    /**
     * Update-checker settings, including the user-agent string taken as configured.
     */
    public static class UpdateModuleConfig {
        private final boolean enabled;
        private final int checkInterval;
        private final boolean notifyOnJoin;
        private final String userAgent;

        public UpdateModuleConfig(boolean enabled, int checkInterval, boolean notifyOnJoin, String userAgent) {
            this.enabled = enabled;
            this.checkInterval = checkInterval;
            this.notifyOnJoin = notifyOnJoin;
            this.userAgent = userAgent;
        }

        public boolean isEnabled() { return enabled; }
        public int getCheckInterval() { return checkInterval; }
        public boolean isNotifyOnJoin() { return notifyOnJoin; }
        public String getUserAgent() { return userAgent; }
    }

    /**
     * Benchmark settings. The iteration count is not bounded here, so zero or negative values pass
     * through as given.
     */
    public static class BenchmarkModuleConfig {
        private final boolean enabled;
        private final boolean runOnStart;
        private final int iterations;

        public BenchmarkModuleConfig(boolean enabled, boolean runOnStart, int iterations) {
            this.enabled = enabled;
            this.runOnStart = runOnStart;
            this.iterations = iterations;
        }

        public boolean isEnabled() { return enabled; }
        public boolean isRunOnStart() { return runOnStart; }
        public int getIterations() { return iterations; }
    }

    /**
     * Report-generator settings: output directory name, whether history is kept, and its maximum
     * size.
     */
    public static class ReportModuleConfig {
        private final boolean enabled;
        private final String outputDirectory;
        private final boolean keepHistory;
        private final int maxHistory;

        public ReportModuleConfig(boolean enabled, String outputDirectory, boolean keepHistory, int maxHistory) {
            this.enabled = enabled;
            this.outputDirectory = outputDirectory;
            this.keepHistory = keepHistory;
            this.maxHistory = maxHistory;
        }

        public boolean isEnabled() { return enabled; }
        public String getOutputDirectory() { return outputDirectory; }
        public boolean isKeepHistory() { return keepHistory; }
        public int getMaxHistory() { return maxHistory; }
    }

    /**
     * GUI settings: enable flag and dashboard size, both stored as read.
     */
    public static class GuiModuleConfig {
        private final boolean enabled;
        private final int dashboardSize;

        public GuiModuleConfig(boolean enabled, int dashboardSize) {
            this.enabled = enabled;
            this.dashboardSize = dashboardSize;
        }

        public boolean isEnabled() { return enabled; }
        public int getDashboardSize() { return dashboardSize; }
    }

    /**
     * Report content options from the reports section. The theme is a free-form string.
     */
    public static class ReportsConfig {
        private final String defaultTheme;
        private final boolean includeCharts;
        private final boolean includePluginList;
        private final boolean includeWorldInfo;
        private final boolean compress;

        public ReportsConfig(String defaultTheme, boolean includeCharts, boolean includePluginList,
                             boolean includeWorldInfo, boolean compress) {
            this.defaultTheme = defaultTheme;
            this.includeCharts = includeCharts;
            this.includePluginList = includePluginList;
            this.includeWorldInfo = includeWorldInfo;
            this.compress = compress;
        }

        public String getDefaultTheme() { return defaultTheme; }
        public boolean isIncludeCharts() { return includeCharts; }
        public boolean isIncludePluginList() { return includePluginList; }
        public boolean isIncludeWorldInfo() { return includeWorldInfo; }
        public boolean isCompress() { return compress; }
    }

    /**
     * Upload settings. The token is held as a plain string in memory, and an empty string is what
     * a missing token gives.
     */
    public static class UploadConfig {
        private final boolean enabled;
        private final String endpoint;
        private final String apiToken;
        private final int connectTimeout;
        private final int readTimeout;
        private final boolean autoUpload;

        public UploadConfig(boolean enabled, String endpoint, String apiToken,
                            int connectTimeout, int readTimeout, boolean autoUpload) {
            this.enabled = enabled;
            this.endpoint = endpoint;
            this.apiToken = apiToken;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.autoUpload = autoUpload;
        }

        public boolean isEnabled() { return enabled; }
        public String getEndpoint() { return endpoint; }
        public String getApiToken() { return apiToken; }
        public int getConnectTimeout() { return connectTimeout; }
        public int getReadTimeout() { return readTimeout; }
        public boolean isAutoUpload() { return autoUpload; }
    }

    /**
     * Returns null until load() has assigned the upload section.
     */
    public UploadConfig getUploadConfig() { return uploadConfig; }

    /**
     * Notification channels, a severity name string and a cooldown value, all taken from the
     * notifications section.
     */
    public static class NotificationsConfig {
        private final boolean inGame;
        private final boolean console;
        private final String minSeverity;
        private final int cooldown;

        public NotificationsConfig(boolean inGame, boolean console, String minSeverity, int cooldown) {
            this.inGame = inGame;
            this.console = console;
            this.minSeverity = minSeverity;
            this.cooldown = cooldown;
        }

        public boolean isInGame() { return inGame; }
        public boolean isConsole() { return console; }
        public String getMinSeverity() { return minSeverity; }
        public int getCooldown() { return cooldown; }
    }

    /**
     * Logging settings. The level is stored as a string and parsed, if at all, by the code that
     * uses it.
     */
    public static class LoggingConfig {
        private final boolean toFile;
        private final String level;
        private final int maxFileSize;
        private final int maxHistory;

        public LoggingConfig(boolean toFile, String level, int maxFileSize, int maxHistory) {
            this.toFile = toFile;
            this.level = level;
            this.maxFileSize = maxFileSize;
            this.maxHistory = maxHistory;
        }

        public boolean isToFile() { return toFile; }
        public String getLevel() { return level; }
        public int getMaxFileSize() { return maxFileSize; }
        public int getMaxHistory() { return maxHistory; }
    }

    /**
     * Scheduled-task settings: an enable flag and the task name, default "audit".
     */
    public static class ScheduledConfig {
        private final boolean enabled;
        private final String task;

        public ScheduledConfig(boolean enabled, String task) {
            this.enabled = enabled;
            this.task = task;
        }

        public boolean isEnabled() { return enabled; }
        public String getTask() { return task; }
    }
}
