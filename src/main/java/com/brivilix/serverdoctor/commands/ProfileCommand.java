/*
 * Runs the server audit and then the lag scan as one background job under a per-sender "profile:"
 * key. The "stop" and "status" arguments only print guidance text. Every other argument, and no
 * argument, is treated as "start".
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ProfileCommand extends AbstractCommand {

    public ProfileCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.profile");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        // Only an explicit "start" skips this block; every other first argument is handled inside
        // it.
        if (!(args.length > 0 && args[0].equalsIgnoreCase("start"))) {
            if (args.length > 0 && args[0].equalsIgnoreCase("stop")) {
                // Stop is a no-op; acknowledge.
                plugin.getMessageManager().sendRaw(sender, "<yellow>Profiling stops automatically after each scan.</yellow>");
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
                plugin.getMessageManager().sendRaw(sender, "<gray>Use </gray><white>/audit show</white><gray> or </gray><white>/lag report</white><gray> to view last results.</gray>");
                return true;
            }
            // Default to start
            return execute(sender, command, label, new String[]{"start"});
        }

        // start
        // This key is separate from the lag and security keys, so a profile can run alongside
        // those commands.
        String taskKey = "profile:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }
        // The started message goes out before the work is queued, so it always comes before any
        // audit or scan output.
        plugin.getMessageManager().send(sender, "general.task-started");
        plugin.getAsyncExecutor().execute(() -> {
            try {
                // Both modules are looked up inside the task, and only null is checked, not the
                // enabled state. A missing module is skipped and the other one still runs. The
                // audit finishes before the lag scan starts on the same executor thread.
                ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
                if (audit != null) audit.runAudit(sender);
                LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
                if (lag != null) lag.scan(sender);
            } finally {
                // Releasing the key in finally lets a failed audit or scan still allow the next
                // profile request.
                plugin.getTaskManager().complete(taskKey);
            }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // Offers the three subcommands, passed through filter with the partial first argument.
        if (args.length == 1) return filter(args[0], "start", "stop", "status");
        return List.of();
    }
}
