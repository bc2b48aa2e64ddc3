/*
 * Sets a player's fly or walk speed from a 1-10 style number. execute parses and clamps the
 * number, then resolves the target from the second argument or the sender. It picks the mode from
 * any fly or walk word, applies the speed and tells both sides. tab offers sample speeds, then
 * names or modes.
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

public class SpeedCommand extends AbstractCommand {
    public SpeedCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage: /speed <1-10> [player] [fly|walk]</gray>"));
            return true;
        }
        float speed;
        try {
            speed = Float.parseFloat(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Invalid speed. Use 1-10.</red>"));
            return true;
        }
        // The value is clamped to 0.1..10 and divided by 10, giving the 0.01..1.0 range passed to
        // the setter. For example, 15 becomes 10 and then 1.0, and 0 or a negative becomes 0.1 and
        // then 0.01.
        speed = Math.max(0.1f, Math.min(10.0f, speed));
        float bukkitSpeed = speed / 10.0f;

        Player target;
        // A second argument of fly or walk is a mode, not a player name, so the sender becomes the
        // target.
        if (args.length > 1 && !args[1].equalsIgnoreCase("fly") && !args[1].equalsIgnoreCase("walk")) {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found.</red>"));
                return true;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Console must specify a player.</red>"));
            return true;
        }

        String mode = "fly";
        // Fly is the default, and since every argument is scanned, the last fly or walk word wins,
        // e.g. /speed 3 walk fly sets fly speed.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("walk")) mode = "walk";
            else if (arg.equalsIgnoreCase("fly")) mode = "fly";
        }

        if (mode.equals("fly")) {
            target.setFlySpeed(bukkitSpeed);
        } else {
            target.setWalkSpeed(bukkitSpeed);
        }
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>" + mode + " speed for " + target.getName() + " set to " + speed + "</green>"));
        // A separate message goes to the target only when it is someone other than the sender, so
        // changing your own speed sends one message.
        if (!target.equals(sender)) {
            target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>" + mode + " speed set to " + speed + "</aqua>"));
        }
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "1", "2", "3", "5", "10");
        if (args.length == 2) {
            List<String> options = new ArrayList<>(List.of("fly", "walk"));
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[1], options);
        }
        if (args.length == 3) return filter(args[2], "fly", "walk");
        return List.of();
    }
}
