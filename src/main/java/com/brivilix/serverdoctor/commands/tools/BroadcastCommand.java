/*
 * Joins all arguments into one message, renders it after a gradient "[Broadcast]" prefix, and
 * sends the same component to the console and to each online player.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BroadcastCommand extends AbstractCommand {
    public BroadcastCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage: /broadcast <message></gray>"));
            return true;
        }
        // The arguments are joined with single spaces, so ["server", "restart"] becomes "server
        // restart".
        String msg = String.join(" ", args);
        Component prefix = plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>[Broadcast]</bold></gradient> ");
        Component body = plugin.getMessageManager().renderRaw("<white>" + msg + "</white>");
        // The prefix and body are rendered separately and then appended, so the body's white
        // styling is kept apart from the prefix's gradient and bold.
        Component full = prefix.append(body);

        // Send to console and all players
        Bukkit.getConsoleSender().sendMessage(full);
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(full);
        }
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // Returns no suggestions, because the argument is free text.
        return List.of();
    }
}
