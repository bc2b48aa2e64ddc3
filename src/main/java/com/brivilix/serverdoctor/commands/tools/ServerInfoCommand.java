/*
 * Sends the sender a snapshot of the server: JVM memory, tick rate, counts of players, plugins and
 * worlds, and platform details. All values are read once at the top. Some are formatted through
 * FormatUtil, and each is sent as its own rendered line. Nothing is stored between runs.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ServerInfoCommand extends AbstractCommand {
    public ServerInfoCommand(ServerDoctorPlugin plugin) { super(plugin, "toolmetry.tools"); }

    @Override
    protected boolean execute(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        Runtime rt = Runtime.getRuntime();
        // Dividing bytes by 1048576 gives whole mebibytes with the fraction dropped, e.g.
        // 1610612736 used bytes become 1536.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1048576;
        long max = rt.maxMemory() / 1048576;
        // The max > 0 guard avoids dividing by zero; otherwise, for example, 1536 of 4096 gives
        // 37.5.
        double memPct = max > 0 ? (used * 100.0 / max) : 0;
        double[] tps;
        double mspt;
        // If either tick call throws, both fall back together to 20 for all three averages and 0
        // for MSPT, so the report is still sent.
        try {
            tps = Bukkit.getTPS();
            mspt = Bukkit.getAverageTickTime();
        } catch (Throwable t) {
            tps = new double[]{20, 20, 20};
            mspt = 0;
        }
        int plugins = Bukkit.getPluginManager().getPlugins().length;
        int worlds = Bukkit.getWorlds().size();
        int players = Bukkit.getOnlinePlayers().size();

        sender.sendMessage(plugin.getMessageManager().renderRaw("<gradient:#7b2ff7:#f107a3><bold>══════ Server Info ══════</bold></gradient>"));
        // The (Paper) suffix is fixed text, not detected from the server.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Version:</gray> <white>" + Bukkit.getMinecraftVersion() + " (Paper)</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Java:</gray> <white>" + System.getProperty("java.version") + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>OS:</gray> <white>" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>CPU cores:</gray> <white>" + rt.availableProcessors() + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Memory:</gray> <white>" + used + "MB / " + max + "MB</white> <gray>(" + FormatUtil.formatPercent(memPct) + ")</gray>"));
        // tps must hold at least three entries, which the fallback array also provides.
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>TPS:</gray> <white>" + FormatUtil.formatTps(tps[0]) + " / " + FormatUtil.formatTps(tps[1]) + " / " + FormatUtil.formatTps(tps[2]) + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>MSPT:</gray> <white>" + FormatUtil.formatMspt(mspt) + "ms</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Players:</gray> <white>" + players + " online</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Plugins:</gray> <white>" + plugins + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Worlds:</gray> <white>" + worlds + "</white>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Online mode:</gray> " + (Bukkit.getOnlineMode() ? "<green>true</green>" : "<red>false</red>")));
        return true;
    }

    @Override
    protected List<String> tab(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
