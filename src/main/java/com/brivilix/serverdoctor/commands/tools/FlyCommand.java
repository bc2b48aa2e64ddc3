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

/** FlyCommand — toggles whether a player may fly. */
public class FlyCommand extends AbstractCommand {
    public FlyCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, String[] args) {
        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found.</red>"));
                return true;
            }
        } else {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Console must specify a player.</red>"));
                return true;
            }
            target = self;
        }
        boolean newState = !target.getAllowFlight();
        target.setAllowFlight(newState);
        // Taking flight away also ends a flight in progress.
        if (!newState) target.setFlying(false);
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Flight " + (newState ? "enabled" : "disabled") + " for " + target.getName() + "</green>"));
        if (!target.equals(sender)) target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Flight " + (newState ? "enabled" : "disabled") + ".</aqua>"));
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
