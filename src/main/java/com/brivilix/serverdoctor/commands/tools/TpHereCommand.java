/*
 * Brings a named online player to the sender's current location and notifies both players.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TpHereCommand extends AbstractCommand {
    public TpHereCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // The argument check comes before the sender check, so the console with no argument gets
        // usage rather than the console error.
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /tphere <player></red>"));
            return true;
        }
        if (!(sender instanceof Player self)) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Console cannot be teleported to. Use /tp <player> <target>.</red>"));
            return true;
        }
        // Lookup is by exact name, so a near match returns null and gives the not-found reply.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found.</red>"));
            return true;
        }
        // Teleporting oneself is refused, so the two players are always distinct below.
        if (target.equals(self)) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>You cannot teleport to yourself.</red>"));
            return true;
        }
        // The location is read when the command runs, so the target lands where the sender stands
        // at that moment.
        target.teleport(self.getLocation());
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Teleported " + target.getName() + " to you.</green>"));
        target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>You have been teleported to " + self.getName() + ".</aqua>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            // Suggestions include the sender's own name, which execute would reject.
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
