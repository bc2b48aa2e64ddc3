/*
 * A mutable snapshot of server state gathered for an audit: tick rates, memory, CPU, Java and
 * server versions, operating system, uptime, plugin and world counts, distances, player count and
 * a few settings. It has only the default constructor and plain getter and setter pairs, so the
 * collecting code sets each field one by one, and nothing is checked or derived here. Fields that
 * are never set keep Java defaults: 0, false or null.
 */
package com.brivilix.serverdoctor.models;

/**
 * Snapshot of live server metrics used during the audit.
 */
public class ServerMetrics {

    /**
     * Three separate tick-rate readings, one per window the names give; nothing here keeps them
     * consistent with each other or with mspt.
     */
    private double tps1m;
    private double tps5m;
    private double tps15m;
    private double mspt;

    /**
     * The memory figures are set separately, and nothing here derives memoryUsagePercent from used
     * and max, so a collector that changes one must update the others itself or they disagree.
     */
    private long usedMemoryMb;
    private long maxMemoryMb;
    private long availableMemoryMb;
    /**
     * Stored as given, not computed, and the class does not fix whether it holds 0..100 or a 0..1
     * fraction, so readers must match whatever the collector writes.
     */
    private double memoryUsagePercent;

    private int cpuCount;

    /**
     * Version and platform strings stay null until set, so code that compares or prints them has
     * to handle null.
     */
    private String javaVersion;
    private String javaVendor;

    private String paperVersion;
    private String bukkitVersion;
    private String minecraftVersion;

    private String osName;
    private String osVersion;
    private String osArch;

    /**
     * A long, like worldSizeBytes and the memory fields, so large values are not limited to the
     * int range.
     */
    private long uptimeMs;

    /**
     * The three plugin counts have independent setters, and nothing enforces that installed equals
     * enabled plus disabled.
     */
    private int installedPlugins;
    private int enabledPlugins;
    private int disabledPlugins;

    /**
     * World, chunk, entity and tile-entity counts are stored as set; 0 can mean none or never
     * collected, since the default is also 0.
     */
    private int loadedWorlds;
    private int loadedChunks;
    private int loadedEntities;
    private int loadedTileEntities;

    /**
     * Distances are stored as raw ints with no range check.
     */
    private int viewDistance;
    private int simulationDistance;

    private int onlinePlayers;
    /**
     * Boolean settings default to false when never set, so a reading that was never taken looks
     * the same as a disabled setting.
     */
    private boolean whitelistEnabled;
    /**
     * Difficulty is a free-form string rather than an enum, so any text can be stored.
     */
    private String difficulty;
    private boolean onlineMode;
    private boolean rconEnabled;

    private long worldSizeBytes;

    /**
     * Setters overwrite without validation, so a negative or NaN tick rate is stored and returned
     * as is.
     */
    public double getTps1m() { return tps1m; }
    public void setTps1m(double v) { this.tps1m = v; }

    public double getTps5m() { return tps5m; }
    public void setTps5m(double v) { this.tps5m = v; }

    public double getTps15m() { return tps15m; }
    public void setTps15m(double v) { this.tps15m = v; }

    public double getMspt() { return mspt; }
    public void setMspt(double v) { this.mspt = v; }

    public long getUsedMemoryMb() { return usedMemoryMb; }
    public void setUsedMemoryMb(long v) { this.usedMemoryMb = v; }

    public long getMaxMemoryMb() { return maxMemoryMb; }
    public void setMaxMemoryMb(long v) { this.maxMemoryMb = v; }

    public long getAvailableMemoryMb() { return availableMemoryMb; }
    public void setAvailableMemoryMb(long v) { this.availableMemoryMb = v; }

    public double getMemoryUsagePercent() { return memoryUsagePercent; }
    public void setMemoryUsagePercent(double v) { this.memoryUsagePercent = v; }

    public int getCpuCount() { return cpuCount; }
    public void setCpuCount(int v) { this.cpuCount = v; }

    public String getJavaVersion() { return javaVersion; }
    public void setJavaVersion(String v) { this.javaVersion = v; }

    public String getJavaVendor() { return javaVendor; }
    public void setJavaVendor(String v) { this.javaVendor = v; }

    public String getPaperVersion() { return paperVersion; }
    public void setPaperVersion(String v) { this.paperVersion = v; }

    public String getBukkitVersion() { return bukkitVersion; }
    public void setBukkitVersion(String v) { this.bukkitVersion = v; }

    public String getMinecraftVersion() { return minecraftVersion; }
    public void setMinecraftVersion(String v) { this.minecraftVersion = v; }

    public String getOsName() { return osName; }
    public void setOsName(String v) { this.osName = v; }

    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String v) { this.osVersion = v; }

    public String getOsArch() { return osArch; }
    public void setOsArch(String v) { this.osArch = v; }

    public long getUptimeMs() { return uptimeMs; }
    public void setUptimeMs(long v) { this.uptimeMs = v; }

    public int getInstalledPlugins() { return installedPlugins; }
    public void setInstalledPlugins(int v) { this.installedPlugins = v; }

    public int getEnabledPlugins() { return enabledPlugins; }
    public void setEnabledPlugins(int v) { this.enabledPlugins = v; }

    public int getDisabledPlugins() { return disabledPlugins; }
    public void setDisabledPlugins(int v) { this.disabledPlugins = v; }

    public int getLoadedWorlds() { return loadedWorlds; }
    public void setLoadedWorlds(int v) { this.loadedWorlds = v; }

    public int getLoadedChunks() { return loadedChunks; }
    public void setLoadedChunks(int v) { this.loadedChunks = v; }

    public int getLoadedEntities() { return loadedEntities; }
    public void setLoadedEntities(int v) { this.loadedEntities = v; }

    public int getLoadedTileEntities() { return loadedTileEntities; }
    public void setLoadedTileEntities(int v) { this.loadedTileEntities = v; }

    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int v) { this.viewDistance = v; }

    public int getSimulationDistance() { return simulationDistance; }
    public void setSimulationDistance(int v) { this.simulationDistance = v; }

    public int getOnlinePlayers() { return onlinePlayers; }
    public void setOnlinePlayers(int v) { this.onlinePlayers = v; }

    public boolean isWhitelistEnabled() { return whitelistEnabled; }
    public void setWhitelistEnabled(boolean v) { this.whitelistEnabled = v; }

    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String v) { this.difficulty = v; }

    public boolean isOnlineMode() { return onlineMode; }
    public void setOnlineMode(boolean v) { this.onlineMode = v; }

    public boolean isRconEnabled() { return rconEnabled; }
    public void setRconEnabled(boolean v) { this.rconEnabled = v; }

    public long getWorldSizeBytes() { return worldSizeBytes; }
    public void setWorldSizeBytes(long v) { this.worldSizeBytes = v; }
}
