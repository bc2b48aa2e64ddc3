/*
 * Starts the plugin's services in a fixed order, shuts them down on disable and reloads them when
 * asked. On enable it writes default files and loads config and messages, recovering from a broken
 * config, before it sizes the async thread pool from that config. It then builds the remaining
 * managers, enables the modules, registers listeners and commands, and starts the scheduler last.
 * Disable and reload stop the scheduler before the modules and restart them in the opposite order.
 * The static instance is set at the start of enable and cleared at the end of disable, and an
 * atomic flag lets only one reload run at a time.
 */
package com.brivilix.serverdoctor;

import com.brivilix.serverdoctor.commands.AbstractCommand;
import com.brivilix.serverdoctor.commands.AuditCommand;
import com.brivilix.serverdoctor.commands.BenchmarkCommand;
import com.brivilix.serverdoctor.commands.ConfigValidateCommand;
import com.brivilix.serverdoctor.commands.CrashCommand;
import com.brivilix.serverdoctor.commands.DoctorCommand;
import com.brivilix.serverdoctor.commands.EntityCheckCommand;
import com.brivilix.serverdoctor.commands.LagCommand;
import com.brivilix.serverdoctor.commands.ProfileCommand;
import com.brivilix.serverdoctor.commands.SecurityCommand;
import com.brivilix.serverdoctor.commands.ToolmetryCommand;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.config.MessageManager;
import com.brivilix.serverdoctor.gui.GuiManager;
import com.brivilix.serverdoctor.listeners.GuiListener;
import com.brivilix.serverdoctor.listeners.PlayerJoinListener;
import com.brivilix.serverdoctor.managers.ModuleManager;
import com.brivilix.serverdoctor.managers.TaskManager;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.services.DiscordWebhookService;
import com.brivilix.serverdoctor.services.NotificationService;
import com.brivilix.serverdoctor.services.ReportService;
import com.brivilix.serverdoctor.services.SchedulerService;
import com.brivilix.serverdoctor.utils.FileLogger;
import com.brivilix.serverdoctor.utils.MetricsCollector;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Main plugin class. Bootstraps managers, registers commands, coordinates lifecycle.
 */
public final class ServerDoctorPlugin extends JavaPlugin {

    /**
     * Set as the first step of onEnable and cleared in onDisable's finally block, so getInstance
     * only succeeds between those two points.
     */
    private static ServerDoctorPlugin instance;

    // ─── Managers & Services ──────────────────────────────────────────────────
    private ConfigurationManager configurationManager;
    private MessageManager messageManager;
    private TaskManager taskManager;
    private ModuleManager moduleManager;
    private GuiManager guiManager;
    private SchedulerService schedulerService;
    private NotificationService notificationService;
    private ReportService reportService;
    private DiscordWebhookService discordWebhookService;
    private FileLogger fileLogger;
    private MetricsCollector metricsCollector;
    private ExecutorService asyncExecutor;
    /**
     * reload flips this from false to true with compareAndSet before doing any work, and clears it
     * in its finally block.
     */
    private final AtomicBoolean reloading = new AtomicBoolean(false);

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Assigned before any manager is constructed, so code that calls getInstance while the
        // plugin enables gets this object.
        instance = this;
        // Start time for the enable duration written to the file log at the end of onEnable.
        long start = System.currentTimeMillis();

        // Write default config/messages
        saveDefaultConfig();
        // false keeps an existing messages.yml and only writes the bundled copy when the file is
        // absent.
        saveResource("messages.yml", false);

        // Created before the config managers so it already exists for the reload and shutdown
        // paths, which log through it.
        fileLogger = new FileLogger(this);

        // ── Config Manager (backs up broken config and regenerates fresh) ──
        configurationManager = new ConfigurationManager(this);
        // Catching Throwable sends any failure during the first load, Errors included, into the
        // backup-and-regenerate path below.
        try {
            configurationManager.load();
        } catch (Throwable t) {
            getLogger().severe("config.yml is broken — backing up and writing fresh defaults: " + t.getMessage());
            try {
                File cfgFile = new File(getDataFolder(), "config.yml");
                if (cfgFile.exists()) {
                    // The current time in milliseconds is appended to the backup name, so each
                    // failed start keeps its own broken copy instead of overwriting an earlier
                    // one.
                    File backup = new File(getDataFolder(), "config.yml.broken-" + System.currentTimeMillis());
                    cfgFile.renameTo(backup);
                    getLogger().severe("Broken config backed up to: " + backup.getName());
                }
                // Passing true replaces the file on disk with the bundled defaults, which the
                // second load then reads.
                saveResource("config.yml", true); // overwrite with bundled defaults
                configurationManager.load();
            } catch (Throwable recoveryError) {
                // A failure here is only logged, and enabling continues with whatever state the
                // manager holds.
                getLogger().severe("Could not recover config.yml — using built-in defaults: " + recoveryError.getMessage());
            }
        }

        // ── Message Manager ──
        messageManager = new MessageManager(this);
        try {
            messageManager.load();
        } catch (Throwable t) {
            // A failed message load is logged and does not stop enabling.
            getLogger().severe("messages.yml failed to load — using built-in defaults: " + t.getMessage());
        }

        // ── Async Executor ──
        int poolSize = 1;
        // The configured size is clamped to at least 1, and stays 1 if reading the config throws.
        // For example, 4 gives four threads, while 0 or -2 gives one.
        try { poolSize = Math.max(1, configurationManager.getGeneralConfig().getAsyncThreadPoolSize()); } catch (Throwable ignored) {}
        // Every worker thread has the same name. The daemon flag keeps these threads from holding
        // the JVM open at exit.
        asyncExecutor = Executors.newFixedThreadPool(poolSize, r -> {
            Thread t = new Thread(r, "ServerDoctor-Async");
            t.setDaemon(true);
            return t;
        });

        // ── Task Manager ──
        taskManager = new TaskManager(this);

        // ── Metrics Collector ──
        metricsCollector = new MetricsCollector(this);

        // ── Scheduler ──
        schedulerService = new SchedulerService(this);

        // ── Notification Service ──
        notificationService = new NotificationService(this);

        // ── Report Service ──
        reportService = new ReportService(this);

        // ── Discord Webhook ──
        discordWebhookService = new DiscordWebhookService(this);

        // ── Module Manager ──
        moduleManager = new ModuleManager(this);
        // Modules are enabled after every service above exists and before commands are registered,
        // so module lookups from command handlers find enabled modules.
        moduleManager.enableAll();

        // ── GUI Manager ──
        guiManager = new GuiManager(this);

        // ── Register Listeners ──
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        // Both listeners are registered after the GUI manager exists, since GuiListener is handed
        // the plugin and reaches managers through it.
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // ── Register Commands ──
        registerCommands();

        // ── Start Scheduler ──
        schedulerService.start();

        // Elapsed time is measured from the timestamp taken at the top of onEnable.
        fileLogger.info("Toolmetry Server Doctor v" + getDescription().getVersion() + " enabled in " + (System.currentTimeMillis() - start) + "ms.");

        // Discord startup notification (non-fatal)
        try {
            // The whole notification is wrapped in a Throwable catch, so a webhook failure never
            // aborts enabling.
            if (discordWebhookService != null && discordWebhookService.isEnabled()) {
                // A missing key defaults to true, so the startup alert is sent unless the config
                // turns it off.
                if (getConfig().getBoolean("discord.notify-on-startup", true)) {
                    String msg = "\uD83D\uDFE2 **Server Doctor started**\n" +
                                 "**Version:** " + getDescription().getVersion() + "\n" +
                                 "**Server:** " + getServer().getName() + " (" + getServer().getMinecraftVersion() + ")\n" +
                                 "**Java:** " + System.getProperty("java.version") + "\n" +
                                 "**Plugins:** " + getServer().getPluginManager().getPlugins().length + " loaded";
                    discordWebhookService.sendAlert("Plugin Enabled", msg, Severity.INFO);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shutdown runs in this order: webhook alert, scheduler, modules, task manager, executor, and
     * the file logger last, so the logger can record the total time.
     */
    @Override
    public void onDisable() {
        // Start time for the disable duration logged just before the file logger closes.
        long start = System.currentTimeMillis();

        // Discord shutdown notification, sent before the async executor shuts down;
        // the short sleep gives it time to go out.
        try {
            if (discordWebhookService != null && discordWebhookService.isEnabled()) {
                // As with startup, a missing key means the shutdown alert is sent.
                if (getConfig().getBoolean("discord.notify-on-shutdown", true)) {
                    String msg = "\uD83D\uDD34 **Server Doctor shutting down**\n" +
                                 "**Server:** " + getServer().getName() + "\n" +
                                 "**Online players at shutdown:** " + getServer().getOnlinePlayers().size();
                    discordWebhookService.sendAlert("Plugin Disabled", msg, Severity.WARN);
                    Thread.sleep(500);
                }
            }
        } catch (Throwable ignored) {}

        // Cleanup steps
        try {
            // The scheduler stops before modules are disabled, the same order reload uses.
            if (schedulerService != null) schedulerService.stop();
            if (moduleManager != null) moduleManager.disableAll();
            if (taskManager != null) taskManager.shutdown();
            // ExecutorService.shutdown accepts no new tasks and lets queued ones finish, and it
            // returns without waiting for them.
            if (asyncExecutor != null) asyncExecutor.shutdown();
            if (fileLogger != null) {
                fileLogger.info("Toolmetry Server Doctor disabled in " + (System.currentTimeMillis() - start) + "ms.");
                // Closed only after its final info line is written.
                fileLogger.close();
            }
        } catch (Exception e) {
            // An exception in any step skips the remaining steps of the try and is logged here.
            getLogger().severe("Error during shutdown: " + e.getMessage());
        } finally {
            // Cleared in finally so it happens even when a cleanup step throws, after which
            // getInstance throws.
            instance = null;
        }
    }

    // ─── Reload ───────────────────────────────────────────────────────────────

    /**
     * Safely reloads plugin configuration and modules.
     * CAS prevents overlapping reloads from command spam.
     */
    public void reload(CommandSender sender) {
        // A second caller that arrives while a reload is in progress gets the already-running
        // message and changes nothing.
        if (!reloading.compareAndSet(false, true)) {
            messageManager.send(sender, "general.already-running");
            return;
        }
        try {
            messageManager.send(sender, "general.reload-start");

            // 1. Stop scheduler & modules
            schedulerService.stop();
            // Modules are disabled after the scheduler stops, matching the shutdown order.
            moduleManager.disableAll();

            // 2. Reload config
            reloadConfig();
            // reloadConfig re-reads config.yml into getConfig(), which the startup and shutdown
            // webhook toggles read, before the manager loads its own view.
            configurationManager.load();
            messageManager.load();

            // 3. Rebuild modules
            moduleManager.enableAll();

            // 4. Restart scheduler
            schedulerService.start();

            // Reached only if every step from the stop through the restart finished without
            // throwing.
            messageManager.send(sender, "general.reload-success");
        } catch (Exception e) {
            // The exception message is passed to the message template under the placeholder name
            // "error".
            messageManager.send(sender, "general.reload-failed", "error", e.getMessage());
            fileLogger.severe("Reload failed: " + e.getMessage(), e);
            // The settings that were in force stay, so the modules and scheduler stopped above run
            // again with them.
            moduleManager.enableAll();
            schedulerService.start();
        } finally {
            // Cleared on success and on failure, so a failed reload does not block later ones.
            reloading.set(false);
        }
    }

    // ─── Command Registration ─────────────────────────────────────────────────

    private void registerCommands() {
        // Each handler gets the plugin so it can look up modules, messages and the executor at
        // execution time.
        registerCommand("tm", new ToolmetryCommand(this));
        // The standalone commands. entitycheck also answers to chunkscan and cscan, which its label
        // check reads.
        registerCommand("audit", new AuditCommand(this));
        registerCommand("doctor", new DoctorCommand(this));
        registerCommand("lag", new LagCommand(this));
        registerCommand("security", new SecurityCommand(this));
        registerCommand("crash", new CrashCommand(this));
        registerCommand("benchmark", new BenchmarkCommand(this));
        registerCommand("configvalidate", new ConfigValidateCommand(this));
        registerCommand("entitycheck", new EntityCheckCommand(this));
        registerCommand("profile", new ProfileCommand(this));
    }

    /**
     * A command missing from plugin.yml is logged as severe and skipped, and enabling carries on
     * with the other commands.
     */
    private void registerCommand(String name, AbstractCommand handler) {
        // getCommand returns null unless plugin.yml declares the command. The same object handles
        // both execution and tab completion.
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        } else {
            getLogger().severe("Could not register /" + name + " command — plugin.yml missing '" + name + "' command entry!");
        }
    }

    // ─── Singleton ────────────────────────────────────────────────────────────

    @NotNull
    public static ServerDoctorPlugin getInstance() {
        // Throws before onEnable has run and after onDisable has finished.
        if (instance == null) throw new IllegalStateException("ServerDoctorPlugin is not initialized");
        return instance;
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public ConfigurationManager getConfigurationManager() { return configurationManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public TaskManager getTaskManager() { return taskManager; }
    public ModuleManager getModuleManager() { return moduleManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public SchedulerService getSchedulerService() { return schedulerService; }
    public NotificationService getNotificationService() { return notificationService; }
    public ReportService getReportService() { return reportService; }
    public DiscordWebhookService getDiscordWebhookService() { return discordWebhookService; }
    public FileLogger getFileLogger() { return fileLogger; }
    public MetricsCollector getMetricsCollector() { return metricsCollector; }
    /** Returns the shared async executor for off-main-thread work. */
    public ExecutorService getAsyncExecutor() { return asyncExecutor; }
    /**
     * Read from the current general config on every call, so after a reload it returns the newly
     * loaded value.
     */
    public boolean isDebug() { return configurationManager.getGeneralConfig().isDebug(); }
}
