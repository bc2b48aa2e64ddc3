/*
 * Saves player data and every loaded world on a scheduled task, then tells the sender how long it
 * took or why it failed.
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

public class SaveAllCommand extends AbstractCommand {
    public SaveAllCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        sender.sendMessage(plugin.getMessageManager().renderRaw("<aqua>Saving all worlds and players...</aqua>"));
        // The start time is taken before scheduling, so the reported duration includes the wait
        // until the task runs, not just the saves.
        long start = System.currentTimeMillis();
        // execute returns at once, and the success or failure message reaches the sender only
        // later, from inside this task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Bukkit.savePlayers();
                for (World world : Bukkit.getWorlds()) {
                    world.save();
                }
                long duration = System.currentTimeMillis() - start;
                sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Saved all in " + duration + "ms</green>"));
            } catch (Throwable t) {
                sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Save failed: " + t.getMessage() + "</red>"));
                plugin.getFileLogger().severe("Save-all failed: " + t.getMessage(), t);
            }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
