/*
 * Handles the audit command behind the toolmetry.audit permission. "show" prints the stored last
 * result again, "recommendations" lists that result's recommendations colored by severity, and any
 * other input starts a new audit. A new audit runs on the shared async executor under a per-sender
 * task key that is released when it ends.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.Recommendation;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class AuditCommand extends AbstractCommand {

    public AuditCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.audit");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        // The module is fetched by the name "ServerAudit". If it is null or disabled, the command
        // sends a message and returns true, so Bukkit does not print its usage text.
        ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
        if (audit == null || !audit.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        // Matching ignores case, so "SHOW" also works. Any arguments after the first are ignored.
        if (args.length > 0 && args[0].equalsIgnoreCase("show")) {
            AuditResult last = audit.getLastResult();
            // No stored result means no audit has finished yet. Two messages are sent: the
            // not-running text and a hint to run /audit.
            if (last == null) {
                plugin.getMessageManager().send(sender, "general.not-running");
                plugin.getMessageManager().sendRaw(sender, "<gray>Run </gray><white>/audit</white><gray> to perform a new audit.</gray>");
                return true;
            }
            audit.sendReport(sender, last);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("recommendations")) {
            AuditResult last = audit.getLastResult();
            if (last == null) {
                plugin.getMessageManager().sendRaw(sender, "<gray>No audit data available. Run </gray><white>/audit</white><gray> first.</gray>");
                return true;
            }
            sender.sendMessage(plugin.getMessageManager().renderRaw("<yellow><bold>Recommendations:</bold></yellow>"));
            // An empty list still prints the header sent just above, followed by the healthy line.
            if (last.getRecommendations().isEmpty()) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<green>No recommendations - server is healthy!</green>"));
                return true;
            }
            for (Recommendation rec : last.getRecommendations()) {
                // The switch covers all four severities, so WARN renders with the "<yellow>"
                // prefix and CRITICAL with "<red>".
                String color = switch (rec.getSeverity()) {
                    case INFO -> "<aqua>";
                    case WARN -> "<yellow>";
                    case ERROR -> "<gold>";
                    case CRITICAL -> "<red>";
                };
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    color + "<bold>[" + rec.getSeverity() + "]</bold> <white>" + rec.getTitle() + "</white>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>  → " + rec.getAction() + "</gray>"));
            }
            return true;
        }

        // The key is built from the sender's name. When tryStart refuses it, the sender gets
        // already-running and no second audit is submitted.
        String taskKey = "audit:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }

        // The audit runs off the calling thread. complete sits in finally, so the key is released
        // even if runAudit throws.
        plugin.getAsyncExecutor().execute(() -> {
            try { audit.runAudit(sender); }
            finally { plugin.getTaskManager().complete(taskKey); }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // Completion is offered only for the first argument.
        if (args.length == 1) return filter(args[0], "show", "recommendations");
        return List.of();
    }
}
