/*
 * Measures heap use, requests a garbage collection on the async executor, and reports used memory
 * before and after, the amount freed and the elapsed time. The report lines are sent from a task
 * scheduled back on the server thread.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class GcCommand extends AbstractCommand {
    public GcCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        Runtime rt = Runtime.getRuntime();
        // Used memory is total minus free, shown in whole mebibytes by integer division by 2^20.
        // For example, 3,221,225,472 bytes gives 3072. It is taken before queuing, so it reflects
        // the heap at the time of the command.
        long beforeUsed = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        long max = rt.maxMemory() / 1048576L;

        sender.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Running GC...</aqua>"));
        plugin.getAsyncExecutor().execute(() -> {
            long startTime = System.currentTimeMillis();
            // System.gc only requests a collection, so the duration is how long the call blocked,
            // and afterUsed may barely change.
            System.gc();
            long duration = System.currentTimeMillis() - startTime;

            long afterUsed = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
            // Other allocation during the wait can make this negative, for example before 2048 and
            // after 2100 gives -52, which the report shows as 0.
            long freed = beforeUsed - afterUsed;

            // runTask moves the report onto the server's main thread. The values it uses are
            // captured effectively-final locals from the worker.
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ GC Result ══════</bold></gradient>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Before:</gray> <white>" + beforeUsed + "MB</white> <gray>/ " + max + "MB</gray>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>After:</gray> <white>" + afterUsed + "MB</white> <gray>/ " + max + "MB</gray>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Freed:</gray> <green>" + Math.max(0, freed) + "MB</green>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Duration:</gray> <white>" + duration + "ms</white>"));
            });
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }
}
