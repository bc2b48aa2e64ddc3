/*
 * Reports connection latency for one online player or for everyone online, colouring each value by
 * band. getPing reads the latency and falls back to -1. colorizePing and closeColor turn the same
 * number into the opening and closing colour tags around it, so the two must use identical
 * thresholds.
 */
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

public class PingCommand extends AbstractCommand {

    public PingCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, @NotNull final String[] args) {
        // A first argument other than "all" is an exact player name; no argument or "all" lists
        // every online player under a header showing their count.
        if (args.length > 0 && !args[0].equalsIgnoreCase("all")) {
            final Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) { sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found: " + args[0] + "</red>")); return true; }
            final int ping = getPing(target);
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<aqua>" + target.getName() + "</aqua> <gray>ping:</gray> " + colorizePing(ping) + ping + "ms</" + closeColor(ping) + ">"));
            return true;
        }

        final Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) { sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>No players online.</gray>")); return true; }
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>Player Ping (" + players.size() + ")</bold></gradient>"));
        for (final Player p : players) {
            final int ping = getPing(p);
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gray>•</gray> <white>" + p.getName() + "</white> <gray>-</gray> " + colorizePing(ping) + ping + "ms</" + closeColor(ping) + ">"));
        }
        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Suggests "all" plus online names for the first argument, narrowed by filter; later
        // arguments get no suggestions.
        if (args.length == 1) {
            final List<String> options = new ArrayList<>();
            options.add("all");
            for (final Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }

    /**
     * Any Throwable from the platform call maps to -1, which both colour methods treat as the grey
     * unknown band.
     */
    private int getPing(final Player player) {
        // Returns -1 when the ping cannot be read
        try {
            return player.getPing();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Bands are under 100 green, 100 to 199 yellow, 200 to 399 gold, and 400 or above red;
     * negative values are grey.
     */
    private String colorizePing(final int ping) {
        if (ping < 0) return "<gray>";
        if (ping < 100) return "<green>";
        if (ping < 200) return "<yellow>";
        if (ping < 400) return "<gold>";
        return "<red>";
    }

    /**
     * Returns the bare tag name for the closing tag. Its thresholds mirror colorizePing, and
     * changing one without the other would produce mismatched tags.
     */
    private String closeColor(final int ping) {
        if (ping < 0) return "gray";
        if (ping < 100) return "green";
        if (ping < 200) return "yellow";
        if (ping < 400) return "gold";
        return "red";
    }
}
