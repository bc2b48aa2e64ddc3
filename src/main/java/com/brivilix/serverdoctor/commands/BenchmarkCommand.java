/*
 * Handles the benchmark command behind the toolmetry.benchmark permission. "status" prints the
 * last score and duration, "results" sends the full report for the last run, and "start" or any
 * other input runs a new benchmark. A new run goes through runBenchmark, which guards it with a
 * per-sender task key and runs it on the async executor.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.modules.benchmark.BenchmarkModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class BenchmarkCommand extends AbstractCommand {

    public BenchmarkCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.benchmark");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        BenchmarkModule bench = (BenchmarkModule) plugin.getModuleManager().getModule("Benchmark");
        if (bench == null || !bench.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        // The score is formatted to one decimal place, so 72.46 is shown as "72.5" next to the
        // duration in milliseconds.
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            BenchmarkResult last = bench.getLastResult();
            if (last == null) {
                plugin.getMessageManager().sendRaw(sender, "<gray>No benchmark has been run yet.</gray>");
            } else {
                plugin.getMessageManager().sendRaw(sender, "<gray>Last benchmark score: </gray><white>" +
                    String.format("%.1f", last.getOverallScore()) + "</white><gray> (" +
                    last.getDurationMs() + "ms)</gray>");
            }
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("results")) {
            BenchmarkResult last = bench.getLastResult();
            if (last == null) {
                plugin.getMessageManager().sendRaw(sender, "<gray>No benchmark has been run yet.</gray>");
                return true;
            }
            bench.sendReport(sender, last);
            return true;
        }

        // "start" and any unrecognised argument, or no argument at all, take the same path into
        // runBenchmark.
        if (args.length > 0 && args[0].equalsIgnoreCase("start")) {
            runBenchmark(sender, bench);
            return true;
        }

        runBenchmark(sender, bench);
        return true;
    }

    private void runBenchmark(CommandSender sender, BenchmarkModule bench) {
        // The "bench:" prefix keeps this key apart from the other commands' keys, so a sender's
        // running audit does not block their benchmark.
        String taskKey = "bench:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return;
        }

        // complete sits in finally, so the key is freed even when bench.run throws.
        plugin.getAsyncExecutor().execute(() -> {
            try { bench.run(sender); }
            finally { plugin.getTaskManager().complete(taskKey); }
        });
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // The three completions correspond to the three subcommands execute recognises.
        if (args.length == 1) return filter(args[0], "start", "status", "results");
        return List.of();
    }
}
