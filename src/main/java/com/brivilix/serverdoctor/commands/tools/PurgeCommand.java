/*
 * Removes entities of one chosen group from every loaded world and reports how many went and how
 * long it took. execute walks each world's entity list and asks shouldPurge whether each entity
 * matches the lowercased type, removing the matches. It then maps the type to a display name for
 * the reply and the file log. Players are never removed.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PurgeCommand extends AbstractCommand {
    public PurgeCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage: /purge <mobs|items|animals|all|xps></gray>"));
            return true;
        }
        // Lowercasing makes MOBS and mobs the same, and every switch case below expects lowercase.
        String type = args[0].toLowerCase();
        int total = 0;
        long start = System.currentTimeMillis();

        // The scan runs before the type is checked. An unknown type matches nothing in
        // shouldPurge, so nothing is removed and total stays 0 before the error reply.
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (shouldPurge(e, type)) {
                    e.remove();
                    total++;
                }
            }
        }
        // The duration covers only the scan and removal loop.
        long duration = System.currentTimeMillis() - start;
        String typeName = switch (type) {
            case "mobs" -> "hostile mobs";
            case "items" -> "dropped items";
            case "animals" -> "animals";
            // xp and experience are accepted as aliases of xps, though tab completion offers only
            // xps.
            case "xps", "xp", "experience" -> "XP orbs";
            case "all" -> "entities (mobs+items+animals+xp)";
            default -> null;
        };
        if (typeName == null) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Unknown type: " + type + ". Use: mobs, items, animals, all, xps</red>"));
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Purged " + total + " " + typeName + " in " + duration + "ms</green>"));
        plugin.getFileLogger().info(sender.getName() + " purged " + total + " " + typeName);
        return true;
    }

    private boolean shouldPurge(Entity e, String type) {
        // Players are excluded before any type case is tried, so no choice of type can remove one.
        if (e instanceof Player) return false;
        return switch (type) {
            case "mobs" -> e instanceof Monster;
            case "items" -> e instanceof Item;
            case "animals" -> e instanceof Animals;
            case "xps", "xp", "experience" -> e instanceof ExperienceOrb;
            // "all" is the four groups above and no more, so villagers, armour stands and other
            // living entities stay.
            case "all" -> e instanceof Monster || e instanceof Item || e instanceof Animals
                || e instanceof ExperienceOrb;
            default -> false;
        };
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(args[0], "mobs", "items", "animals", "xps", "all");
        return List.of();
    }
}
