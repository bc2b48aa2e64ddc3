/*
 * Reports byte sizes for the working directory and for world, plugins, logs and cache, plus each
 * other top-level folder whose name starts with "world". The recursive dirSize walk runs on the
 * async executor while the header goes out at once. All paths are relative to the process working
 * directory.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.io.File;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class DiskUsageCommand extends AbstractCommand {
    public DiskUsageCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, String[] args) {
        // These File objects only hold relative paths; nothing touches the disk until the task
        // runs.
        File root = new File(".");
        File worldsDir = new File("world");
        File pluginsDir = new File("plugins");
        File logsDir = new File("logs");
        File cacheDir = new File("cache");

        // The header is sent right away, and the size lines follow later as the background walk
        // finishes each folder.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ Disk Usage ══════</bold></gradient>"));
        // The directory walk runs off the calling thread, so a large server folder does not stall
        // the ticks.
        plugin.getAsyncExecutor().execute(() -> {
            // The root total includes every subfolder, so the lines below are parts of this figure
            // and are not added to it.
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Server root:</gray> <white>" + FormatUtil.formatBytes(dirSize(root)) + "</white>"));
            // A folder that does not exist gets no line at all, rather than a line showing zero
            // bytes.
            if (worldsDir.exists()) sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>World (overworld):</gray> <white>" + FormatUtil.formatBytes(dirSize(worldsDir)) + "</white>"));
            if (pluginsDir.exists()) sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Plugins:</gray> <white>" + FormatUtil.formatBytes(dirSize(pluginsDir)) + "</white>"));
            if (logsDir.exists()) sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Logs:</gray> <white>" + FormatUtil.formatBytes(dirSize(logsDir)) + "</white>"));
            if (cacheDir.exists()) sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Cache:</gray> <white>" + FormatUtil.formatBytes(dirSize(cacheDir)) + "</white>"));

            // Also attempt multi-world detection
            File[] worldDirs = root.listFiles((d, n) -> n.startsWith("world") && (new File(d, n).isDirectory()));
            if (worldDirs != null) {
                for (File w : worldDirs) {
                    // The plain "world" folder also matches the filter, but it is skipped here
                    // because the overworld line above already reported it.
                    if (!w.getName().equals("world"))
                        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>" + w.getName() + ":</gray> <white>" + FormatUtil.formatBytes(dirSize(w)) + "</white>"));
                }
            }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }

    /**
     * Adds up file lengths by recursing into each subdirectory. It returns 0 for null, for a path
     * that does not exist, and when listFiles gives null, which covers unreadable folders and
     * plain files passed in directly.
     */
    private long dirSize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) return 0L;
        File[] files = dir.listFiles();
        if (files == null) return 0L;
        for (File f : files) {
            if (f.isDirectory()) size += dirSize(f); else size += f.length();
        }
        return size;
    }
}
