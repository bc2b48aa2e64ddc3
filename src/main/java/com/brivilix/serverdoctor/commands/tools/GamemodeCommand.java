package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Switches the game mode of the sender or of the player named second. The mode is a number 0-3,
 * its short letter or its name.
 */
public class GamemodeCommand extends AbstractCommand {
    public GamemodeCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage: /gamemode <0-3|s|c|a|sp> [player]</gray>"));
            return true;
        }
        GameMode mode = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
        if (mode == null) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Invalid gamemode. Use 0-3, s, c, a or sp.</red>"));
            return true;
        }

        Player target;
        if (args.length > 1) {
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

        target.setGameMode(mode);
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Gamemode set to " + mode + " for " + target.getName() + "</green>"));
        if (!target.equals(sender)) target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Your gamemode is now " + mode + ".</aqua>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "0", "1", "2", "3", "s", "c", "a", "sp");
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[1], options);
        }
        return List.of();
    }
}
