/*
 * Appends timestamped, levelled lines to a log file under the plugin's data folder and mirrors
 * them to the plugin's own logger. Each call re-reads the logging config, opens the file in append
 * mode, writes under a lock and closes it again, so no writer stays open between calls. While no
 * configuration manager exists, every message is written and mirrored. Debug messages also need
 * the general debug flag.
 */
package com.brivilix.serverdoctor.utils;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Liten filloggare. Skriver till logs/server-doctor.log i pluginets datamapp
 * och speglar till Bukkit-loggern enligt konfigurerad nivå.
 * Är filloggning avstängd loggas ingenting alls.
 */
public class FileLogger {

    private final ServerDoctorPlugin plugin;
    private final File logFile;
    /**
     * Serializes writes from concurrent threads on this instance so that a line and its stack
     * trace are never interleaved with another call's output.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public FileLogger(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
        File logsDir = new File(plugin.getDataFolder(), "logs");
        // The result of mkdirs is not checked; if the folder cannot be created, each later write
        // fails and log reports it as a warning.
        if (!logsDir.exists()) logsDir.mkdirs();
        this.logFile = new File(logsDir, "server-doctor.log");
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    /**
     * Logs at ERROR with the stack trace written to the file only; the mirrored message carries no
     * trace.
     */
    public void severe(String message, Throwable t) {
        log("ERROR", message, t);
    }

    public void debug(String message) {
        // The null check lets debug be called before configuration is loaded, in which case the
        // message is dropped.
        if (plugin.getConfigurationManager() != null && plugin.getConfigurationManager().getGeneralConfig().isDebug()) {
            log("DEBUG", message, null);
        }
    }

    private void log(String level, String message, Throwable t) {
        ConfigurationManager.LoggingConfig cfg =
                plugin.getConfigurationManager() != null
                        ? plugin.getConfigurationManager().getLoggingConfig()
                        : null;

        // Användaren har explicit avstängt filloggning – hoppa över allt.
        if (cfg != null && !cfg.isToFile()) {
            return;
        }

        // Taken before the writer is opened so that open, write and close happen as one unit;
        // releasing in finally keeps a failed write from leaving it held.
        lock.lock();
        try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
            pw.println("[" + LocalDateTime.now().format(formatter) + "] [" + level + "] " + message);
            if (t != null) t.printStackTrace(pw);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write to log file: " + e.getMessage());
        } finally {
            lock.unlock();
        }

        // Mirror to Bukkit logger if there is no config or the level is at or above the configured level
        if (cfg == null || shouldMirror(cfg.getLevel(), level)) {
            switch (level) {
                case "ERROR"  -> plugin.getLogger().severe(message);
                case "WARN"   -> plugin.getLogger().warning(message);
                case "DEBUG"  -> plugin.getLogger().info("[DEBUG] " + message);
                default       -> plugin.getLogger().info(message);
            }
        }
    }

    private boolean shouldMirror(String configured, String level) {
        // Example: configured "WARN" gives 2 and level "INFO" gives 1, so 1 >= 2 is false and
        // nothing is mirrored, while "ERROR" gives 3 and is mirrored.
        return severityOrdinal(level) >= severityOrdinal(configured);
    }

    private int severityOrdinal(String s) {
        // Matching ignores case; null and unrecognised names rank as 1, the same as INFO.
        return switch (s == null ? "INFO" : s.toUpperCase()) {
            case "DEBUG" -> 0;
            case "INFO"  -> 1;
            case "WARN"  -> 2;
            case "ERROR" -> 3;
            default      -> 1;
        };
    }

    public void close() {
        // no-op (writers are opened on demand)
    }
}
