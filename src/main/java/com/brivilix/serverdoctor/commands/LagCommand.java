/*
 * Starts the lag analyzer's scan on the async executor, or with "report" resends the last stored
 * issues without scanning. A per-sender key held in the task manager makes a sender wait for their
 * running scan to finish before starting another.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class LagCommand extends AbstractCommand {

    public LagCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.lag");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        if (lag == null || !lag.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }
        // Any other first argument, including "scan" or no argument at all, falls through to a
        // fresh scan.
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            // Present last report if available
            lag.sendReport(sender, lag.getLastIssues());
            return true;
        }
        // The key is built from the sender's name, so different senders can scan at once while
        // repeat requests from one sender are refused.
        String taskKey = "lag:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }
        // The finally block releases the key even when the scan throws, so the sender is not left
        // refused with already-running.
        plugin.getAsyncExecutor().execute(() -> {
            try {
                lag.scan(sender);
            } finally {
                plugin.getTaskManager().complete(taskKey);
            }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "scan", "report");
        return List.of();
    }
}
