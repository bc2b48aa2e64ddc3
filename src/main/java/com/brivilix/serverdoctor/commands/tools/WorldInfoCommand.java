/*
 * Prints a status report for one world: the named world, or the first loaded world when no name is
 * given. execute gathers counts and time before sending a header and one rendered line per field,
 * and tab suggests loaded world names for the first argument.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/** WorldInfoCommand — shows info about a world. */
public class WorldInfoCommand extends AbstractCommand {

    public WorldInfoCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        World target;
        if (args.length > 0) {
            // An unknown name stops with an error that repeats the name typed.
            target = Bukkit.getWorld(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager()
                    .renderRaw("<red>World not found: " + args[0] + "</red>"));
                return true;
            }
        } else {
            // Guarding the empty list keeps get(0) from throwing when no worlds are loaded.
            if (Bukkit.getWorlds().isEmpty()) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>No worlds loaded.</red>"));
                return true;
            }
            target = Bukkit.getWorlds().get(0);
        }

        Chunk[] chunks = target.getLoadedChunks();
        int entities = target.getEntities().size();
        int players = target.getPlayerCount();
        long time = target.getTime();
        // Time is reduced to one day of 24000 ticks and bucketed: time 30500 gives 30500 % 24000 =
        // 6500, which fails the tests below 1000 and 6000 and lands in Day; both below 1000 and
        // from 13000 up count as Night.
        long dayTime = time % 24000L;
        String timeStr;
        if (dayTime < 1000) timeStr = "Night";
        else if (dayTime < 6000) timeStr = "Morning";
        else if (dayTime < 12000) timeStr = "Day";
        else if (dayTime < 13000) timeStr = "Evening";
        else timeStr = "Night";

        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gradient:#7b2ff7:#f107a3><bold>══════ " + target.getName() + " ══════</bold></gradient>"));

        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Seed:</gray> <white>" + target.getSeed() + "</white>"));
        // The raw time is shown next to the label, not the reduced day time.
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Time:</gray> <white>" + time + " (" + timeStr + ")</white>"));
        // Rain is shown while a storm is active, with /Storm added only if it is also thundering;
        // otherwise the weather reads Clear.
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Weather:</gray> " + (target.hasStorm()
            ? "<aqua>Rain" + (target.isThundering() ? "/Storm" : "") + "</aqua>"
            : "<yellow>Clear</yellow>")));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Difficulty:</gray> <white>" + target.getDifficulty() + "</white>"));
        // This is the server's default game mode rather than a per-world value; any thrown failure
        // or null result leaves it as unknown.
        String gamemode = "unknown";
        try {
            GameMode mode = Bukkit.getDefaultGameMode();
            if (mode != null) gamemode = mode.name();
        } catch (Throwable ignored) {}
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Gamemode:</gray> <white>" + gamemode + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>PVP:</gray> " + (target.getPVP() ? "<red>Enabled</red>" : "<green>Disabled</green>")));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>View dist:</gray> <white>" + target.getViewDistance() + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Sim dist:</gray> <white>" + target.getSimulationDistance() + "</white>"));
        // The chunk count, like the entity and player counts, is read before any line is sent.
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Loaded chunks:</gray> <white>" + chunks.length + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Entities:</gray> <white>" + entities + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Players here:</gray> <white>" + players + "</white>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) options.add(w.getName());
            // Names of all loaded worlds are passed to filter together with the typed first
            // argument.
            return filter(args[0], options);
        }
        return List.of();
    }
}
