/*
 * Drives the server whitelist through one command with subcommands: switching it on or off,
 * reporting status and count, adding or removing a name, and listing entries. execute lowercases
 * the first argument and dispatches through a switch, each branch sending its own rendered reply
 * and every path returning true; tab suggests subcommand words first, then, after add or remove,
 * online names plus named whitelisted players.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** WhitelistCommand — quick whitelist manager with shorthand. */
public class WhitelistCommand extends AbstractCommand {

    public WhitelistCommand(ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command,
                               @NotNull String label, @NotNull String[] args) {
        // With no arguments only the usage line is shown and nothing changes.
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager()
                .renderRaw("<gray>Usage: /wl <on|off|add|remove|list|status> [player]</gray>"));
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so ON and On both reach the on branch.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "on" -> {
                Bukkit.setWhitelist(true);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>Whitelist enabled.</green>"));
            }
            case "off" -> {
                Bukkit.setWhitelist(false);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>Whitelist disabled.</green>"));
            }
            case "status" -> {
                // hasWhitelist is checked once for the opening colour tag and again for the
                // closing tag so the pair matches, e.g. green with green when the whitelist is
                // enabled.
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>Whitelist is " + (Bukkit.hasWhitelist() ? "<green>enabled" : "<red>disabled")
                    + "</" + (Bukkit.hasWhitelist() ? "green" : "red") + ">"));
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>Whitelisted players: <white>" + Bukkit.getWhitelistedPlayers().size() + "</white></gray>"));
            }
            case "add" -> {
                // The player name is the second argument; without it the usage line is sent and
                // the whitelist is left unchanged.
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /wl add <player></red>"));
                    return true;
                }
                // The name is resolved to an OfflinePlayer whether or not that player is online,
                // and the reply echoes the typed name rather than the resolved one.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                target.setWhitelisted(true);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>Added " + args[1] + " to whitelist.</green>"));
            }
            // del and delete are accepted as aliases of remove, though tab completion only offers
            // remove.
            case "remove", "del", "delete" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /wl remove <player></red>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                target.setWhitelisted(false);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>Removed " + args[1] + " from whitelist.</green>"));
            }
            case "list" -> {
                Set<OfflinePlayer> players = Bukkit.getWhitelistedPlayers();
                // An empty whitelist gets a single line and no header.
                if (players.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Whitelist is empty.</gray>"));
                    return true;
                }
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gradient:#7b2ff7:#f107a3><bold>Whitelisted Players (" + players.size() + ")</bold></gradient>"));
                List<String> names = new ArrayList<>();
                for (OfflinePlayer p : players) {
                    // Entries with no known name are shown by UUID instead, so each entry yields a
                    // line.
                    names.add(p.getName() != null ? p.getName() : p.getUniqueId().toString());
                }
                // i counts from 1, so the first entry prints as 1.
                int i = 0;
                for (String name : names) {
                    i++;
                    sender.sendMessage(plugin.getMessageManager().renderRaw(
                        "<gray>" + i + ".</gray> <white>" + name + "</white>"));
                }
            }
            default -> sender.sendMessage(plugin.getMessageManager()
                .renderRaw("<red>Unknown subcommand. Use: on, off, add, remove, list, status</red>"));
        }
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return filter(args[0], "on", "off", "add", "remove", "list", "status");
        }
        // Player suggestions come only after add or remove; any other second argument gets none.
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            List<String> options = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            for (OfflinePlayer p : Bukkit.getWhitelistedPlayers()) {
                if (p.getName() != null) options.add(p.getName());
            }
            return filter(args[1], options);
        }
        return List.of();
    }
}
