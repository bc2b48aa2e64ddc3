/*
 * Restores players on the sender's request, in one of two modes fixed at construction. Heal mode
 * refills health, food and saturation, puts out fire and clears four harmful effects; feed mode
 * only refills food and saturation. execute picks the targets, either one named online player or
 * everyone online, passes each to apply, and reports back through the plugin's message manager.
 * tab offers "all" plus online player names for the first argument.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

public class HealFeedCommand extends AbstractCommand {
    /**
     * True selects heal mode and false selects feed mode; the flag also picks the past-tense word
     * used in every message.
     */
    private final boolean heal;

    public HealFeedCommand(final ServerDoctorPlugin plugin, final boolean heal) {
        super(plugin, "toolmetry.tools");
        this.heal = heal;
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, @NotNull final String[] args) {
        final String actionPast = heal ? "healed" : "fed";

        // Any first argument other than "all" (case-insensitive) is a player name that must match
        // exactly; no argument or "all" falls through to every online player.
        if (args.length > 0 && !args[0].equalsIgnoreCase("all")) {
            final Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) { sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found: " + args[0] + "</red>")); return true; }
            apply(target);
            // The first letter of the action word is upper-cased, so the sender sees for example
            // "Healed <name>" or "Fed <name>".
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>" + actionPast.substring(0, 1).toUpperCase() + actionPast.substring(1) + " " + target.getName() + "</green>"));
            target.sendMessage(plugin.getMessageManager().renderRaw("<aqua>You have been " + actionPast + ".</aqua>"));
            return true;
        }

        final Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) { sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>No players online.</gray>")); return true; }
        int count = 0;
        // Every online player is handled, so count ends equal to the online total; with three
        // online the sender reads "Fed 3 players".
        for (final Player p : players) { apply(p); p.sendMessage(plugin.getMessageManager().renderRaw("<aqua>You have been " + actionPast + ".</aqua>")); count++; }
        sender.sendMessage(plugin.getMessageManager().renderRaw("<green>" + actionPast.substring(0, 1).toUpperCase() + actionPast.substring(1) + " " + count + " players</green>"));
        return true;
    }

    private void apply(final Player p) {
        if (heal) {
            // Use max health attribute if available
            try {
                // When the attribute is present, its value replaces the older max-health getter as
                // the target. Failures in either lookup are swallowed, so the food, fire and
                // effect steps below still run.
                double maxHealth = p.getMaxHealth();
                try {
                    final AttributeInstance attr = p.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    if (attr != null) maxHealth = attr.getValue();
                } catch (Throwable ignored) {}
                // Health is only set when the target lies in (0, 2048]. A value of 40 sets health
                // to 40, while 0 or anything above 2048 leaves health unchanged.
                if (maxHealth > 0 && maxHealth <= 2048) p.setHealth(maxHealth);
            } catch (Throwable ignored) {}
            p.setFoodLevel(20);
            p.setSaturation(20f);
            p.setFireTicks(0);
            // Effect removal is wrapped on its own so a failure here cannot block the restores
            // above.
            try {
                p.removePotionEffect(PotionEffectType.POISON);
                p.removePotionEffect(PotionEffectType.WITHER);
                p.removePotionEffect(PotionEffectType.WEAKNESS);
                p.removePotionEffect(PotionEffectType.SLOW);
            } catch (Throwable ignored) {}
        } else {
            p.setFoodLevel(20);
            p.setSaturation(20f);
        }
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Suggests "all" plus every online name, narrowed by filter against what has been typed so
        // far.
        if (args.length == 1) {
            final List<String> options = new ArrayList<>();
            options.add("all");
            for (final Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
