/*
 * Runs the security scanner module on the async executor, or with "report" shows the last stored
 * issues and score. A per-sender task key keeps one sender from starting a second security scan
 * while the first is still held.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.security.SecurityScannerModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class SecurityCommand extends AbstractCommand {

    public SecurityCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.security");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        SecurityScannerModule sec = (SecurityScannerModule) plugin.getModuleManager().getModule("SecurityScanner");
        if (sec == null || !sec.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            // Report mode sends the cached issues and score as they are and starts no scan.
            sec.sendReport(sender, sec.getLastIssues(), sec.getLastScore());
            return true;
        }
        // The "security:" prefix keeps this key apart from the lag and profile keys, so a sender
        // can run all three at once.
        String taskKey = "security:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }
        // The finally block frees the key whether the scan completes or throws.
        plugin.getAsyncExecutor().execute(() -> {
            try {
                sec.scan(sender);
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
