/*
 * With no argument, reports the difficulty of the first world in Bukkit's world list. With an
 * argument, parses it as a Difficulty constant and applies it to every loaded world, then reports
 * how many worlds were changed.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class DifficultyCommand extends AbstractCommand {
    public DifficultyCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            // An empty world list yields "unknown" instead of indexing into it.
            World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            String current = w != null ? w.getDifficulty().name() : "unknown";
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Current difficulty: <white>" + current + "</white>. Usage: /difficulty <peaceful|easy|normal|hard></gray>"));
            return true;
        }
        Difficulty diff;
        try {
            // Upper-casing lets "Hard" or "hard" map to HARD. Any other text throws
            // IllegalArgumentException and gets the invalid message. Arguments after the first are
            // ignored.
            diff = Difficulty.valueOf(args[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Invalid difficulty. Use: peaceful, easy, normal, hard</red>"));
            return true;
        }
        // The count grows once per world in the loop, so it equals the number of loaded worlds;
        // with none it reports "0 world(s)".
        int affected = 0;
        for (World w : Bukkit.getWorlds()) {
            w.setDifficulty(diff);
            affected++;
        }
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Set difficulty to " + diff.name() + " in " + affected + " world(s)</green>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "peaceful", "easy", "normal", "hard");
        return List.of();
    }
}
