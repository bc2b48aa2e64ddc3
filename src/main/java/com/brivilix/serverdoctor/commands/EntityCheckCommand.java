/*
 * Prints a per-world summary from the lag analyzer module. Under the chunkscan or cscan label it
 * lists chunk, entity and tile entity counts; under any other label it lists each world's entity
 * total and its ten most common entity types. Both views take an optional world name, and the
 * default "all" covers every world in the returned maps. Tab completion offers "all" plus the
 * names of loaded worlds.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class EntityCheckCommand extends AbstractCommand {

    public EntityCheckCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.entitycheck");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        // The cast assumes the module registered as "LagAnalyzer" is a LagAnalyzerModule. A
        // missing or disabled module ends the command with the module-disabled message, before any
        // header is sent.
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        if (lag == null || !lag.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        // One class serves several labels, and only these two aliases pick the chunk view,
        // compared without regard to case.
        boolean isChunkScan = label.equalsIgnoreCase("chunkscan") || label.equalsIgnoreCase("cscan");
        String worldFilter = args.length > 0 ? args[0] : "all";

        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ " +
                (isChunkScan ? "Chunk Scan" : "Entity Check") +
                " ══════</bold></gradient>"));

        if (isChunkScan) {
            Map<String, int[]> stats = lag.getChunkStats();
            for (var e : stats.entrySet()) {
                String w = e.getKey();
                // The world filter is compared without regard to case, so a name that matches no
                // key prints only the header.
                if (!"all".equalsIgnoreCase(worldFilter) && !w.equalsIgnoreCase(worldFilter)) continue;
                int[] arr = e.getValue();
                // The array is read by position: index 0 is chunks, 1 is entities and 2 is tile
                // entities, so each value needs at least three slots.
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>•</gray> <white>" + w + "</white><gray>: " + arr[0] + " chunks, " + arr[1] + " entities, " + arr[2] + " tile entities</gray>"));
            }
        } else {
            Map<String, Map<String, Integer>> breakdown = lag.getEntityBreakdown();
            for (var e : breakdown.entrySet()) {
                String w = e.getKey();
                if (!"all".equalsIgnoreCase(worldFilter) && !w.equalsIgnoreCase(worldFilter)) continue;
                Map<String, Integer> types = e.getValue();
                // The total covers every type, not just the ten listed below. For example,
                // {ZOMBIE=5, COW=3} gives 8.
                int total = types.values().stream().mapToInt(Integer::intValue).sum();
                sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>•</gray> <white>" + w + "</white><gray> (" + total + " entities):</gray>"));
                // The comparator puts b before a, so counts come out highest first; the stream
                // sort is stable, so equal counts keep the map's iteration order.
                types.entrySet().stream()
                        .sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
                        .limit(10)
                        .forEach(t -> sender.sendMessage(plugin.getMessageManager().renderRaw("<dark_gray>  -</dark_gray> <yellow>" + t.getKey() + "</yellow><gray>: " + t.getValue() + "</gray>")));
            }
        }
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("all");
            for (World w : Bukkit.getWorlds()) options.add(w.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
