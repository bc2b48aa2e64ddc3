/*
 * Prints a snapshot of JVM memory to the sender: used, allocated and maximum heap in megabytes, a
 * colour-coded usage percentage with a 20-cell bar, initial heap and non-heap usage, and
 * per-collector garbage collection totals. The megabyte lines come from Runtime and the rest from
 * the platform memory and GC MXBeans, all read once per call. The colour band chosen from the
 * percentage is shared by the percentage line and the bar.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class MemoryInfoCommand extends AbstractCommand {

    public MemoryInfoCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, final String[] args) {
        final Runtime rt = Runtime.getRuntime();
        final MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        final MemoryUsage heap = memBean.getHeapMemoryUsage();
        final MemoryUsage nonHeap = memBean.getNonHeapMemoryUsage();

        // Integer division truncates each figure to whole megabytes, so the shown values can sit
        // up to 1 MB below the byte-level amounts.
        final long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        final long total = rt.totalMemory() / (1024 * 1024);
        final long max = rt.maxMemory() / (1024 * 1024);
        // Free is the headroom up to the -Xmx limit, not Runtime.freeMemory(); with max 4096 and
        // used 3000 it reads 1096.
        final long free = max - used;
        // The max > 0 guard keeps pct at 0 instead of dividing by zero. The example above gives
        // 3000*100/4096 ≈ 73.2%, which falls in the gold band (60 to under 80); 80 and up is red,
        // 40 to under 60 yellow, below 40 green.
        final double pct = max > 0 ? (used * 100.0 / max) : 0;
        // Memory bands: high usage is red.
        final String color = pct >= 80 ? "red" : pct >= 60 ? "gold" : pct >= 40 ? "yellow" : "green";

        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ Memory Info ══════</bold></gradient>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Used:</gray> <white>" + used + " MB</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Allocated:</gray> <white>" + total + " MB</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Max (-Xmx):</gray> <white>" + max + " MB</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Free (max - used):</gray> <green>" + free + " MB</green>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage:</gray> <" + color + ">"
            + FormatUtil.formatPercent(pct) + "</" + color + ">"));

        // Visual bar
        final int barLen = 20;
        // Each filled cell stands for 5%, rounded to the nearest cell: 73.2% gives 14.65, which
        // rounds to 15 filled cells and 5 empty ones.
        final int filled = (int) Math.round((pct / 100.0) * barLen);
        final StringBuilder bar = new StringBuilder();
        for (int i = 0; i < barLen; i++) bar.append(i < filled ? "■" : "□");
        sender.sendMessage(plugin.getMessageManager().renderRaw("<" + color + ">" + bar + "</" + color + ">"));

        // Heap/Non-heap
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Heap init:</gray> <white>" + FormatUtil.formatBytes(heap.getInit()) + "</white>"));
        // Non-heap is shown as used over committed, formatted from raw bytes by FormatUtil rather
        // than divided into megabytes.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Non-heap:</gray> <white>" + FormatUtil.formatBytes(nonHeap.getUsed()) + " / " + FormatUtil.formatBytes(nonHeap.getCommitted()) + "</white>"));

        // GC
        final List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>GC:</gray>"));
        // Prints one line per collector; the count and time are cumulative since the JVM started,
        // as the MXBean reports them.
        for (final GarbageCollectorMXBean gc : gcs) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<dark_gray>  •</dark_gray> <white>" + gc.getName() + "</white><gray>: " + gc.getCollectionCount() + " collections, " + gc.getCollectionTime() + "ms</gray>"));
        }

        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command,
                               final String label, final String[] args) {
        return List.of();
    }
}
