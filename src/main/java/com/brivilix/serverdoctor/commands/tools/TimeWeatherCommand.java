/*
 * Changes time or weather in the loaded worlds. Each instance holds one Mode, so the same execute
 * serves the day, night, sun and rain commands.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class TimeWeatherCommand extends AbstractCommand {
    public enum Mode { DAY, NIGHT, SUN, RAIN }
    private final Mode mode;

    public TimeWeatherCommand(ServerDoctorPlugin plugin, Mode mode) {
        super(plugin, "toolmetry.tools");
        this.mode = mode;
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no argument or all, every world is changed. Any other first argument, including
        // storm, stops the loop after the first world in getWorlds, so /rain storm affects one
        // world.
        boolean allWorlds = args.length == 0 || args[0].equalsIgnoreCase("all");
        int affected = 0;

        for (World world : Bukkit.getWorlds()) {
            switch (mode) {
                // Day also clears rain and thunder, while night leaves the weather as it is.
                case DAY -> { world.setTime(1000); world.setStorm(false); world.setThundering(false); }
                case NIGHT -> world.setTime(13000);
                case SUN -> { world.setStorm(false); world.setThundering(false); }
                case RAIN -> {
                    boolean storm = args.length > 0 && args[0].equalsIgnoreCase("storm");
                    world.setStorm(true);
                    world.setThundering(storm);
                }
            }
            affected++;
            if (!allWorlds) break;
        }
        String action = switch (mode) {
            case DAY -> "set time to day";
            case NIGHT -> "set time to night";
            case SUN -> "cleared weather";
            case RAIN -> "set weather to rain";
        };
        // Only the first letter of the action is uppercased, giving e.g. Set time to day in 3
        // world(s).
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>" + action.substring(0, 1).toUpperCase() + action.substring(1) + " in " + affected + " world(s)</green>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return switch (mode) {
                // Only rain offers storm, which turns on thunder as well as rain.
                case RAIN -> filter(args[0], "storm", "all");
                default -> filter(args[0], "all");
            };
        }
        return List.of();
    }
}
