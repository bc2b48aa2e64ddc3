/*
 * Handles the crash command behind the toolmetry.crash permission. "list", or no argument, prints
 * the cached results. "analyze log" parses the latest log asynchronously, and "analyze <number>"
 * shows one cached result. Any other first argument starts a full analysis on the async executor
 * under a per-sender task key.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.modules.crash.CrashAnalyzerModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class CrashCommand extends AbstractCommand {

    public CrashCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.crash");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        CrashAnalyzerModule crash = (CrashAnalyzerModule) plugin.getModuleManager().getModule("CrashAnalyzer");
        if (crash == null || !crash.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        // Lists the results already held by the module and does not start a new analysis.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            crash.sendList(sender, crash.getLastResults());
            return true;
        }

        if (args[0].equalsIgnoreCase("analyze")) {
            if (args.length < 2) {
                plugin.getMessageManager().send(sender, "general.usage", "usage", "/crash analyze <id|log>");
                return true;
            }
            String id = args[1];
            // "log" matches in any case. Any Throwable from analysing or sending is caught and
            // reported to the sender as task-failed with its message.
            if (id.equalsIgnoreCase("log")) {
                plugin.getAsyncExecutor().execute(() -> {
                    try {
                        CrashAnalysisResult result = crash.analyzeLatestLog();
                        crash.sendDetail(sender, result);
                    } catch (Throwable t) {
                        plugin.getMessageManager().send(sender, "general.task-failed", "error", t.getMessage());
                    }
                });
                return true;
            }
            try {
                // Parsing and lookup run on the calling thread. For example, "abc" throws
                // NumberFormatException and gets the invalid-ID message, while a number with no
                // stored result gets null and the invalid crash ID message.
                int idx = Integer.parseInt(id);
                CrashAnalysisResult result = crash.getByIndex(idx);
                if (result == null) {
                    plugin.getMessageManager().sendRaw(sender, "<red>Invalid crash ID. Use /crash list to see available reports.</red>");
                    return true;
                }
                crash.sendDetail(sender, result);
            } catch (NumberFormatException e) {
                plugin.getMessageManager().sendRaw(sender, "<red>Invalid ID. Use a number from /crash list.</red>");
            }
            return true;
        }

        // Default: analyze all
        String taskKey = "crash:" + sender.getName();
        // A sender whose previous full analysis still holds the "crash:" key gets already-running.
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }
        plugin.getAsyncExecutor().execute(() -> {
            // complete sits in finally, so the key is released even if analyzeAll throws.
            try { crash.analyzeAll(sender); }
            finally { plugin.getTaskManager().complete(taskKey); }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "list", "analyze");
        // The ids offered are fixed at 1 through 5, whatever number of results is actually stored.
        if (args.length == 2 && args[0].equalsIgnoreCase("analyze")) return filter(args[1], "log", "1", "2", "3", "4", "5");
        return List.of();
    }
}
