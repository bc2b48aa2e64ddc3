/*
 * Lists, grants and revokes server operator status through one command with subcommands. execute
 * lower-cases the first argument and dispatches on it. list walks Bukkit's operator set. add and
 * remove (also reachable as del or deop) resolve the name with getOfflinePlayer, so players who
 * are offline can be changed too, and then notify the target if it is online. tab suggests the
 * three main subcommands and, for add or remove, player names.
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

public class OpManagerCommand extends AbstractCommand {

    public OpManagerCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, final String[] args) {
        // With no arguments, only the usage line is sent.
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Usage: /opmgr <list|add|remove> [player]</gray>"));
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "LIST" selects the list branch.
        final String sub = args[0].toLowerCase();
        switch (sub) {
            case "list" -> {
                final Set<OfflinePlayer> ops = Bukkit.getOperators();
                if (ops.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>No OP players.</gray>"));
                    return true;
                }
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gradient:#7b2ff7:#f107a3><bold>OP Players (" + ops.size() + ")</bold></gradient>"));
                int i = 0;
                for (final OfflinePlayer op : ops) {
                    i++;
                    // An operator whose name the server does not know is shown by UUID so every
                    // entry still gets a label; numbering starts at 1.
                    final String name = op.getName() != null ? op.getName() : op.getUniqueId().toString();
                    final String status = op.isOnline() ? "<green>online</green>" : "<gray>offline</gray>";
                    sender.sendMessage(plugin.getMessageManager().renderRaw(
                        "<gray>" + i + ".</gray> <white>" + name + "</white> " + status));
                }
            }
            case "add" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /opmgr add <player></red>"));
                    return true;
                }
                // Lookup by name always returns an OfflinePlayer, so this branch goes straight to
                // setOp. The confirmation repeats the typed argument as given, not a resolved
                // name.
                final OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                target.setOp(true);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>OP'd " + args[1] + ".</green>"));
                // isOnline is checked first because getPlayer gives a usable player only for
                // someone online.
                if (target.isOnline()) {
                    target.getPlayer().sendMessage(plugin.getMessageManager().renderRaw(
                        "<aqua>You are now an operator.</aqua>"));
                }
            }
            // del and deop are aliases of remove; tab completion offers only remove.
            case "remove", "del", "deop" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /opmgr remove <player></red>"));
                    return true;
                }
                final OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                target.setOp(false);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>De-OP'd " + args[1] + ".</green>"));
                if (target.isOnline()) {
                    target.getPlayer().sendMessage(plugin.getMessageManager().renderRaw(
                        "<aqua>You are no longer an operator.</aqua>"));
                }
            }
            // Any other subcommand gets this hint, and execute still returns true below.
            default -> sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<red>Unknown. Use: list, add, remove</red>"));
        }
        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command,
                               final String label, final String[] args) {
        if (args.length == 1) return filter(args[0], "list", "add", "remove");
        // Player names are completed only after add or remove, matched case-insensitively; the del
        // and deop aliases get no suggestions.
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            final List<String> options = new ArrayList<>();
            for (final Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            // Removal also suggests operators who are offline and so absent from the online list;
            // operators with no known name are skipped.
            if (args[0].equalsIgnoreCase("remove")) {
                for (final OfflinePlayer op : Bukkit.getOperators()) {
                    if (op.getName() != null) options.add(op.getName());
                }
            }
            return filter(args[1], options);
        }
        return List.of();
    }
}
