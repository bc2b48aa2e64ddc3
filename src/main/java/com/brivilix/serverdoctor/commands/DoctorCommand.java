/*
 * Handles the doctor command behind the toolmetry.doctor permission. "report" sends the issues
 * stored from the last scan, and any other input starts a new scan on the async executor under a
 * per-sender task key.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.plugin.PluginDoctorModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class DoctorCommand extends AbstractCommand {

    public DoctorCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.doctor");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        PluginDoctorModule doctor = (PluginDoctorModule) plugin.getModuleManager().getModule("PluginDoctor");
        if (doctor == null || !doctor.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            // Sends whatever getLastIssues holds, without scanning first.
            doctor.sendReport(sender, doctor.getLastIssues());
            return true;
        }

        // Every input other than "report", including "scan" and no argument, reaches this point
        // and starts a scan.
        String taskKey = "doctor:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }

        plugin.getAsyncExecutor().execute(() -> {
            // complete in finally frees the key even if scan throws.
            try { doctor.scan(sender); }
            finally { plugin.getTaskManager().complete(taskKey); }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "scan", "report");
        return List.of();
    }
}
