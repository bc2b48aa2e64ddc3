package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Clears the inventory of the sender, of a named player, or of every online player with "all".
 */
public class InvClearCommand extends AbstractCommand {

    public InvClearCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, @NotNull final String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("all")) {
            final Collection<? extends Player> players = Bukkit.getOnlinePlayers();
            if (players.isEmpty()) { sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>No players online.</gray>")); return true; }
            for (final Player p : players) { p.getInventory().clear(); p.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Your inventory has been cleared.</aqua>")); }
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Cleared the inventories of " + players.size() + " players</green>"));
            return true;
        }

        final Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) { sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found: " + args[0] + "</red>")); return true; }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Console must specify a player.</red>"));
            return true;
        }
        target.getInventory().clear();
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Cleared the inventory of " + target.getName() + "</green>"));
        if (!target.equals(sender)) target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Your inventory has been cleared.</aqua>"));
        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (args.length == 1) {
            final List<String> options = new ArrayList<>();
            options.add("all");
            for (final Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
