/*
 * Runs configuration validation behind the toolmetry.config permission. It validates either one
 * named plugin or every plugin, always on the async executor under a per-sender task key. Tab
 * completion offers "all" plus the names of the loaded plugins.
 */
package com.brivilix.serverdoctor.commands;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.config.ConfigValidatorModule;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class ConfigValidateCommand extends AbstractCommand {

    public ConfigValidateCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.config");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        ConfigValidatorModule cv = (ConfigValidatorModule) plugin.getModuleManager().getModule("ConfigValidator");
        if (cv == null || !cv.isEnabled()) {
            plugin.getMessageManager().send(sender, "general.module-disabled");
            return true;
        }

        // Any first argument other than "all", in any case, is taken as a plugin name. No
        // argument, or "all", falls through to validating everything.
        if (args.length > 0 && !args[0].equalsIgnoreCase("all")) {
            String pluginName = args[0];
            // Both branches use the same "config:" key, so a single-plugin run and a full run from
            // one sender exclude each other.
            String taskKey = "config:" + sender.getName();
            if (!plugin.getTaskManager().tryStart(taskKey)) {
                plugin.getMessageManager().send(sender, "general.already-running");
                return true;
            }
            plugin.getAsyncExecutor().execute(() -> {
                // The plugin name is passed exactly as typed, with no check against the loaded
                // plugins here.
                try { cv.validatePlugin(sender, pluginName); }
                finally { plugin.getTaskManager().complete(taskKey); }
            });
            return true;
        }

        String taskKey = "config:" + sender.getName();
        if (!plugin.getTaskManager().tryStart(taskKey)) {
            plugin.getMessageManager().send(sender, "general.already-running");
            return true;
        }
        plugin.getAsyncExecutor().execute(() -> {
            try { cv.validateAll(sender); }
            finally { plugin.getTaskManager().complete(taskKey); }
        });
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // The list is rebuilt on every tab press, so it reflects the plugins loaded at that
            // moment.
            List<String> options = new ArrayList<>();
            options.add("all");
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                options.add(p.getName());
            }
            // Uses the list overload of filter rather than the varargs form the other commands
            // use.
            return filter(args[0], options);
        }
        return List.of();
    }
}
