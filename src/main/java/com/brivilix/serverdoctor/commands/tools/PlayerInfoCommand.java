/*
 * Shows a status report about one online player to whoever ran the command. execute takes the
 * target from the first argument or falls back to the sender. It then counts used inventory slots
 * and reads max health and ping, each with a fallback. Each field goes out as its own line,
 * rendered through the plugin's message manager. tab completes the first argument with online
 * player names, and nothing is kept between runs.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;

public class PlayerInfoCommand extends AbstractCommand {
    public PlayerInfoCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The name lookup is exact, so a partial or wrongly cased name gives null and the
        // not-found reply below. From the console with no argument there is no one to default to,
        // so usage is shown instead.
        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Usage: /pinfo <player></red>"));
            return true;
        }
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>Player not found.</red>"));
            return true;
        }
        Location loc = target.getLocation();
        PlayerInventory inv = target.getInventory();
        int usedSlots = 0;
        // Empty slots can come back as null or as air, and both count as free. Any non-air stack
        // counts as one slot whatever its amount. Only the 36 storage slots count; armour and
        // off-hand are left out.
        for (ItemStack item : inv.getStorageContents()) if (item != null && !item.getType().isAir()) usedSlots++;

        // The older max-health getter gives a starting value. If the attribute lookup returns an
        // instance, its value replaces it, and any error thrown by that lookup is swallowed so the
        // first value stands.
        double maxHealth = target.getMaxHealth();
        try {
            AttributeInstance attr = target.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (attr != null) maxHealth = attr.getValue();
        } catch (Throwable ignored) {}

        int ping;
        // A ping of -1 marks that the call failed, and the ping line then shows unknown instead of
        // a number.
        try { ping = target.getPing(); } catch (Throwable t) { ping = -1; }

        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ " + target.getName() + " ══════</bold></gradient>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>UUID:</gray> <white>" + target.getUniqueId() + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>OP:</gray> " + (target.isOp() ? "<red>yes</red>" : "<green>no</green>")));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Gamemode:</gray> <white>" + target.getGameMode() + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Health:</gray> <red>" + String.format("%.1f", target.getHealth()) + "</red><gray>/" + String.format("%.1f", maxHealth) + "</gray>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Food:</gray> <yellow>" + target.getFoodLevel() + "/20</yellow>"));
        // getExp is the progress to the next level as a fraction, and it is shown as the raw
        // product with no rounding, e.g. 0.25 becomes 25.0.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Level:</gray> <aqua>" + target.getLevel() + "</aqua> <gray>(" + (target.getExp() * 100) + "% to next)</gray>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Location:</gray> <white>" + loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + "</white>"));
        // The 36 matches the storage slots counted above, so a full main inventory reads 36/36.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Inventory:</gray> <white>" + usedSlots + "/36 slots used</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Flying:</gray> " + (target.isFlying() ? "<aqua>yes</aqua>" : "<gray>no</gray>")));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Ping:</gray> " + (ping >= 0 ? "<white>" + ping + "ms</white>" : "<gray>unknown</gray>")));
        // getAddress is checked for null first, and unknown is shown when no socket address is
        // available.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Address:</gray> <white>" + (target.getAddress() != null ? target.getAddress().getHostString() : "unknown") + "</white>"));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed; filter narrows the online names by what has been
        // typed so far.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            return filter(args[0], options);
        }
        return List.of();
    }
}
