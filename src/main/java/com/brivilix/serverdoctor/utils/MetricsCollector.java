/*
 * Builds one ServerMetrics snapshot from the running server: tick rate, heap use, JVM and OS
 * properties, server versions, uptime, plugin counts, world contents and their size on disk, view
 * distances, player settings and the RCON flag from server.properties. Sections that may throw are
 * wrapped in catch-all handlers that store fallback values instead. Every call walks each world
 * folder recursively, so its cost grows with world size on disk. Failures while scanning a world
 * or reading properties go to the debug log.
 */
package com.brivilix.serverdoctor.utils;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.ServerMetrics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Samlar server-mätvärden på best effort-basis. De flesta delar är defensivt
 * wrappade så att ett misslyckat anrop inte kraschar skanningen.
 */
public class MetricsCollector {

    private final ServerDoctorPlugin plugin;

    public MetricsCollector(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    public ServerMetrics collect() {
        ServerMetrics m = new ServerMetrics();

        // TPS / MSPT (Paper-specifik)
        try {
            // Fewer than three averages are filled with 20.0; catching Throwable rather than
            // Exception also covers linkage errors if the method is missing at runtime.
            double[] tps = Bukkit.getTPS();
            m.setTps1m(tps.length > 0 ? tps[0] : 20.0);
            m.setTps5m(tps.length > 1 ? tps[1] : 20.0);
            m.setTps15m(tps.length > 2 ? tps[2] : 20.0);
        } catch (Throwable t) {
            m.setTps1m(20.0); m.setTps5m(20.0); m.setTps15m(20.0);
        }
        try {
            m.setMspt(Bukkit.getAverageTickTime());
        } catch (Throwable t) {
            m.setMspt(0.0);
        }

        // Memory
        Runtime rt = Runtime.getRuntime();
        // Used is allocated heap minus its free part, while max can exceed what is allocated.
        // Example: total 2048 MiB, free 512, max 4096 gives used 1536, available 2560 and 37.5
        // percent.
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // Integer division truncates to whole MiB, so anything under 1 MiB reports as 0.
        m.setUsedMemoryMb(used / (1024 * 1024));
        m.setMaxMemoryMb(max / (1024 * 1024));
        m.setAvailableMemoryMb((max - used) / (1024 * 1024));
        // The guard keeps a zero max from dividing by zero and reports 0 percent instead.
        m.setMemoryUsagePercent(max > 0 ? (used * 100.0) / max : 0.0);

        // CPU / system
        m.setCpuCount(rt.availableProcessors());
        m.setJavaVersion(System.getProperty("java.version"));
        m.setJavaVendor(System.getProperty("java.vendor"));

        // Bukkit / Paper
        try {
            m.setBukkitVersion(Bukkit.getVersion());
            m.setMinecraftVersion(Bukkit.getMinecraftVersion());
            // Combines the server implementation name and its version string into one value.
            m.setPaperVersion(Bukkit.getServer().getName() + " " + Bukkit.getServer().getVersion());
        } catch (Throwable t) {
            m.setBukkitVersion("unknown"); m.setMinecraftVersion("unknown"); m.setPaperVersion("unknown");
        }

        // OS
        m.setOsName(System.getProperty("os.name"));
        m.setOsVersion(System.getProperty("os.version"));
        m.setOsArch(System.getProperty("os.arch"));

        // Uptime
        try {
            m.setUptimeMs(ManagementFactory.getRuntimeMXBean().getUptime());
        } catch (Throwable t) {
            m.setUptimeMs(0L);
        }

        // Plugins
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        int enabled = 0;
        // Disabled is derived as installed minus enabled, so the three counts always add up.
        for (Plugin p : plugins) if (p.isEnabled()) enabled++;
        m.setInstalledPlugins(plugins.length);
        m.setEnabledPlugins(enabled);
        m.setDisabledPlugins(plugins.length - enabled);

        // Worlds / entities / chunks
        int loadedChunks = 0;
        int loadedEntities = 0;
        int loadedTileEntities = 0;
        long worldSize = 0;
        // Counters are added step by step, so if one world throws midway, the values already added
        // for it stay and only its remaining parts are skipped.
        for (World w : Bukkit.getWorlds()) {
            try {
                Chunk[] chunks = w.getLoadedChunks();
                loadedChunks += chunks.length;
                loadedEntities += w.getEntities().size();
                for (Chunk c : chunks) loadedTileEntities += c.getTileEntities().length;
                // Världens storlek på disk
                File worldDir = w.getWorldFolder();
                worldSize += dirSize(worldDir);
            } catch (Throwable t) {
                plugin.getFileLogger().debug("Error scanning world " + w.getName() + ": " + t.getMessage());
            }
        }
        // Counts every world from a fresh list, including worlds whose scan failed.
        m.setLoadedWorlds(Bukkit.getWorlds().size());
        m.setLoadedChunks(loadedChunks);
        m.setLoadedEntities(loadedEntities);
        m.setLoadedTileEntities(loadedTileEntities);
        m.setWorldSizeBytes(worldSize);

        // View / simulation distance
        try {
            m.setViewDistance(Bukkit.getViewDistance());
            m.setSimulationDistance(Bukkit.getSimulationDistance());
        } catch (Throwable t) {
            m.setViewDistance(8);
            m.setSimulationDistance(8);
        }

        // Players
        m.setOnlinePlayers(Bukkit.getOnlinePlayers().size());
        m.setWhitelistEnabled(Bukkit.hasWhitelist());
        // Difficulty is taken from the first world in the list only.
        try { m.setDifficulty(Bukkit.getWorlds().isEmpty() ? "unknown" : Bukkit.getWorlds().get(0).getDifficulty().name()); }
        catch (Throwable t) { m.setDifficulty("unknown"); }
        m.setOnlineMode(Bukkit.getOnlineMode());
        m.setRconEnabled(isRconEnabled());

        return m;
    }

    private boolean isRconEnabled() {
        try {
            // A relative path, resolved against the process working directory.
            File props = new File("server.properties");
            if (!props.exists()) return false;
            List<String> lines = Files.readAllLines(props.toPath());
            for (String line : lines) {
                line = line.trim();
                // The first matching line that contains "=" decides; parseBoolean gives true only
                // for "true" in any case, and lines without "=" are skipped so the search
                // continues.
                if (line.startsWith("enable-rcon")) {
                    String[] parts = line.split("=", 2);
                    if (parts.length == 2) return Boolean.parseBoolean(parts[1].trim());
                }
            }
        } catch (Throwable t) {
            // Any read or parse failure falls through to report RCON as disabled.
            plugin.getFileLogger().debug("Error reading server.properties: " + t.getMessage());
        }
        return false;
    }

    private long dirSize(File dir) {
        // Sums file lengths recursively; a missing folder or a null listing (not a directory, or
        // unreadable) counts as 0.
        if (dir == null || !dir.exists()) return 0;
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isDirectory()) size += dirSize(f);
            else size += f.length();
        }
        return size;
    }
}
