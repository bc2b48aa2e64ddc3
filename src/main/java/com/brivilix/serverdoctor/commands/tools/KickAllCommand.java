/*
 * Kicks every online player who is neither an operator nor holds toolmetry.admin, sends each of
 * them the same red reason, and tells the sender how many were removed.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class KickAllCommand extends AbstractCommand {

    public KickAllCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, final String[] args) {
        // All arguments are joined with spaces into the reason, so "/kickall back soon" yields
        // "back soon"; with no arguments a default text is used.
        final String reason = args.length > 0 ? String.join(" ", args) : "Kicked by an admin";
        int kicked = 0;
        for (final Player p : Bukkit.getOnlinePlayers()) {
            // Exempt players are skipped and not counted, so the total sent back covers only
            // players actually kicked.
            if (p.isOp() || p.hasPermission("toolmetry.admin")) continue;
            p.kick(plugin.getMessageManager().renderRaw("<red>" + reason + "</red>"));
            kicked++;
        }
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Kicked " + kicked + " player(s).</green>"));
        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command,
                               final String label, final String[] args) {
        return List.of();
    }
}
