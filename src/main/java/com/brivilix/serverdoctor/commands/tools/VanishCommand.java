/*
 * Toggles a player's invisibility from a command and reports the change. execute picks the target
 * (a named online player, else the sending player), inverts its current invisible flag, confirms
 * to the sender, then either tells the target or, on a self-toggle, notifies other online holders
 * of toolmetry.admin; tab offers online player names for the first argument.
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

/** VanishCommand — toggles a player's invisibility. */
public class VanishCommand extends AbstractCommand {

    public VanishCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, String[] args) {
        Player target;
        // A given name wins even when a player sends the command, so players can toggle others.
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found.</red>"));
                return true;
            }
        } else {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(plugin.getMessageManager()
                    .renderRaw("<red>Console must specify a player.</red>"));
                return true;
            }
            target = self;
        }

        // Inverting the current state means running the command twice restores the original
        // visibility.
        boolean newState = !target.isInvisible();
        target.setInvisible(newState);

        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<green>Vanish " + (newState ? "enabled" : "disabled") + " for " + target.getName() + "</green>"));
        // Example: console toggling Steve makes the target differ from the sender, so Steve gets
        // the aqua line and admins hear nothing; only a self-toggle reaches the admin loop.
        if (!target.equals(sender)) {
            target.sendMessage(plugin.getMessageManager().renderRaw(
                "<aqua>Vanish " + (newState ? "enabled" : "disabled") + ".</aqua>"));
        } else {
            // Notify other online admins
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The target is skipped because it already got the sender confirmation above.
                if (p.hasPermission("toolmetry.admin") && !p.equals(target)) {
                    p.sendMessage(plugin.getMessageManager().renderRaw(
                        "<gray>" + target.getName() + " " + (newState ? "vanished." : "became visible.") + "</gray>"));
                }
            }
        }
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
