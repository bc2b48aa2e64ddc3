/*
 * Runs an on-demand lag scan and reports what it finds. scan hands the per-world work (villagers,
 * dropped items, hostile mobs, tile entities by material, loaded chunks and entity density) to the
 * main server thread and blocks until it finishes. It then adds TPS, MSPT and async-worker checks
 * on the calling thread. Both threads fill one shared issue list, which is stored in lastIssues,
 * shown to a sender by sendReport and summarised as text for a Discord webhook. getEntityBreakdown
 * and getChunkStats read the worlds directly on the calling thread, with no dispatch.
 */
package com.brivilix.serverdoctor.modules.lag;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.LagIssue;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.Nullable;

/**
 * Analyzes server performance: TPS, MSPT, entity overload, hoppers, tile entities, etc.
 * Does NOT modify anything without explicit admin instruction.
 */
public class LagAnalyzerModule extends AbstractModule {

    /**
     * Holds the list from the most recent scan and starts as an empty immutable list. The
     * AtomicReference lets getLastIssues read it from any thread without locking. The ArrayList
     * built by scan is stored and handed out as-is.
     */
    private final AtomicReference<List<LagIssue>> lastIssues = new AtomicReference<>(List.of());

    public LagAnalyzerModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override public String name()       { return "LagAnalyzer"; }
    /**
     * Reads the flag from the modules config on every call instead of caching it.
     */
    @Override public boolean isEnabled() {
        return plugin.getConfigurationManager().getModulesConfig().lagAnalyzer.isEnabled();
    }

    /**
     * Scan for lag sources and return found issues.
     * Some operations must run on main thread; this method dispatches synchronously.
     */
    public List<LagIssue> scan(@Nullable CommandSender sender) {
        // A null sender is the scheduled case, named "scheduled-scan" in the webhook call. It
        // skips the start message, the chat report and the timing message, but still logs,
        // forwards and returns the issues.
        if (sender != null) plugin.getMessageManager().send(sender, "lag.start");
        long start = System.currentTimeMillis();

        List<LagIssue> issues = new ArrayList<>();
        ConfigurationManager.LagModuleConfig cfg =
                plugin.getConfigurationManager().getModulesConfig().lagAnalyzer;

        // Run main-thread-only analysis on the main thread
        try {
            // callSyncMethod queues the lambda on the main thread, and get() blocks until it has
            // run. Finishing through get() makes the issues added by scanWorlds visible to the
            // code that follows on this thread.
            Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                scanWorlds(cfg, issues);
                return null;
            }).get(); // block until done
        } catch (Throwable t) {
            // Any failure, including an interrupt or an exception inside scanWorlds, is only
            // logged. The scan goes on with whatever world issues were added before the failure,
            // plus the tick checks below.
            plugin.getFileLogger().severe("Lag analysis failed: " + t.getMessage(), t);
        }

        // TPS / MSPT — thread-safe reads, safe to do here
        double tps1m, mspt;
        try {
            double[] tps = Bukkit.getTPS();
            // An empty TPS array counts as a healthy 20.0. The catch below does the same: 20 TPS
            // and 0 MSPT, so no tick issue is raised when these calls fail.
            tps1m = tps.length > 0 ? tps[0] : 20.0;
            mspt  = Bukkit.getAverageTickTime();
        } catch (Throwable t) {
            tps1m = 20.0; mspt = 0.0;
        }

        // Critical is tested first, so at most one TPS issue is added. With thresholds of 15 and
        // 18, a TPS of 16.5 gives WARN, and 14 gives only CRITICAL.
        if (tps1m < cfg.getTpsCritical()) {
            issues.add(new LagIssue(LagIssue.Type.SCHEDULER_OVERLOAD, Severity.CRITICAL,
                    "global", "",
                    "Critical TPS drop: " + String.format("%.2f", tps1m),
                    "The server tick loop cannot keep up. Players will experience severe rubber-banding and delayed interactions.",
                    "Run /doctor and /lag to identify the cause. Reduce entity counts, disable heavy plugins, or restart.", 1));
        } else if (tps1m < cfg.getTpsWarning()) {
            issues.add(new LagIssue(LagIssue.Type.SCHEDULER_OVERLOAD, Severity.WARN,
                    "global", "",
                    "TPS below optimal: " + String.format("%.2f", tps1m),
                    "The server is running below 20 TPS, causing minor gameplay stutter.",
                    "Investigate heavy plugins with /doctor and entity density with /entitycheck.", 1));
        }

        // MSPT has a single critical level, tested with a strict greater-than, so a value equal to
        // the threshold raises nothing.
        if (mspt > cfg.getMsptCritical()) {
            issues.add(new LagIssue(LagIssue.Type.SCHEDULER_OVERLOAD, Severity.CRITICAL,
                    "global", "",
                    "Critical MSPT: " + String.format("%.2f", mspt) + "ms",
                    "Each tick is taking " + String.format("%.0f", mspt) + "ms out of the 50ms budget. The server is on the verge of TPS loss.",
                    "Identify expensive tick work: hopper chains, mob farms, redstone clocks. Use /lag to find hotspots.", 1));
        }

        // Active async workers
        int pendingTasks = Bukkit.getScheduler().getActiveWorkers().size();
        // Fixed limit of 50 active workers, with no config value. The worker count goes in as the
        // issue's final numeric argument, where the TPS and MSPT issues pass 1.
        if (pendingTasks > 50) {
            issues.add(new LagIssue(LagIssue.Type.SCHEDULER_OVERLOAD, Severity.WARN,
                    "global", "", pendingTasks + " active async workers",
                    "Many concurrent async tasks compete for CPU, slowing everything down.",
                    "Identify plugins running many repeating tasks. Reduce their frequency or disable them.", pendingTasks));
        }

        // Stored only after every check has run, so getLastIssues never returns a list that is
        // still being filled.
        lastIssues.set(issues);

        if (sender != null) {
            sendReport(sender, issues);
            // The elapsed time includes the wait for the main-thread part of the scan.
            plugin.getMessageManager().send(sender, "general.task-completed",
                    "time", System.currentTimeMillis() - start);
        }

        plugin.getFileLogger().info("Lag analysis complete. Found " + issues.size() + " issues.");
        
        // Forward to Discord
        try {
            DiscordWebhookService webhook = plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                String senderName = sender != null ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(issues);
                // Overall severity for the webhook: INFO when there are no issues, CRITICAL if any
                // issue is critical, otherwise WARN. This means a scan holding only ERROR issues,
                // such as 600 hoppers, is forwarded as WARN.
                Severity severity = issues.isEmpty() ? Severity.INFO :
                    issues.stream().anyMatch(i -> i.getSeverity() == Severity.CRITICAL) ?
                        Severity.CRITICAL : Severity.WARN;
                // Errors from forwarding are swallowed in the catch, so a webhook failure never
                // stops the issues from being returned.
                webhook.forwardCommandOutput("lag", senderName, plainReport, severity);
            }
        } catch (Throwable e) {
            // Suppress errors from Discord forwarding
        }
        
        return issues;
    }
    
    /**
     * Builds Markdown-style text for the webhook. Issues appear in list order: all world checks
     * first, then TPS, MSPT and workers.
     */
    private String buildDiscordReport(List<LagIssue> issues) {
        StringBuilder sb = new StringBuilder();
        
        if (issues.isEmpty()) {
            sb.append("✅ **No significant lag sources detected.** Server is running smooth!\n");
            return sb.toString();
        }
        
        // Each severity is counted in its own pass. INFO issues are included in the total but have
        // no count of their own in the header.
        long critical = issues.stream().filter(i -> i.getSeverity() == Severity.CRITICAL).count();
        long error = issues.stream().filter(i -> i.getSeverity() == Severity.ERROR).count();
        long warn = issues.stream().filter(i -> i.getSeverity() == Severity.WARN).count();
        
        sb.append("⚠️ **Found ").append(issues.size()).append(" lag source(s)** — ");
        sb.append("🚨 ").append(critical).append(" critical, ");
        sb.append("❌ ").append(error).append(" error, ");
        sb.append("⚠️ ").append(warn).append(" warn\n\n");
        
        // Show the first 10 issues
        for (int i = 0; i < Math.min(10, issues.size()); i++) {
            LagIssue issue = issues.get(i);
            // The switch expression has no default, so it must cover every Severity constant; a
            // new constant would stop this compiling until a case is added.
            String mark = switch (issue.getSeverity()) {
                case CRITICAL -> "🚨";
                case ERROR -> "❌";
                case WARN -> "⚠️";
                case INFO -> "ℹ️";
            };
            
            sb.append(mark).append(" [").append(issue.getSeverity()).append("] ");
            sb.append(issue.getType()).append(" (").append(issue.getWorldName()).append(")\n");
            sb.append("    ").append(issue.getDescription()).append("\n");
            sb.append("    → ").append(issue.getRecommendation()).append("\n\n");
        }
        
        // Only the first 10 issues are written out. With 13 issues, the last line reads "... and 3
        // more".
        if (issues.size() > 10) {
            sb.append("• ... and ").append(issues.size() - 10).append(" more\n");
        }
        
        return sb.toString();
    }

    /**
     * Runs on the main thread, called from scan, and appends to the caller's list world by world.
     * Most checks use the same scale: above the threshold is WARN, above twice the threshold is
     * ERROR. For example, with a villager warning of 50, a world with 50 villagers raises nothing,
     * 80 gives WARN and 120 gives ERROR.
     */
    private void scanWorlds(ConfigurationManager.LagModuleConfig cfg, List<LagIssue> issues) {
        for (World world : Bukkit.getWorlds()) {
            List<Entity> entities = world.getEntities();
            int entityCount = entities.size();

            // Villager count
            long villagers = entities.stream().filter(e -> e instanceof Villager).count();
            if (villagers > cfg.getVillagersPerWorldWarning()) {
                issues.add(new LagIssue(LagIssue.Type.EXCESSIVE_VILLAGERS,
                        villagers > cfg.getVillagersPerWorldWarning() * 2 ? Severity.ERROR : Severity.WARN,
                        world.getName(), "", villagers + " villagers in " + world.getName(),
                        "Villagers perform expensive AI calculations each tick. Excessive villagers cause significant CPU usage.",
                        "Move villagers to spawn chunks only when needed, use nametags to prevent breeding, or limit village sizes.",
                        (int) villagers));
            }

            // Dropped items
            long dropped = entities.stream().filter(e -> e instanceof Item).count();
            if (dropped > cfg.getDroppedItemsWarning()) {
                issues.add(new LagIssue(LagIssue.Type.DROPPED_ITEMS,
                        dropped > cfg.getDroppedItemsWarning() * 2 ? Severity.ERROR : Severity.WARN,
                        world.getName(), "", dropped + " dropped items in " + world.getName(),
                        "Each dropped item is a tracked entity with collision and physics. Clogging areas with items causes tick overhead.",
                        "Use clear-on-interval plugins, /kill @e[type=item], or limit item drops via plugin configuration.",
                        (int) dropped));
            }

            // Hopper analysis & Tile entity stats
            Map<String, Integer> tileByType = new HashMap<>();

            // Tallies tile entities in loaded chunks only, keyed by material name. The hopper and
            // furnace checks below look up these keys by exact name.
            for (Chunk c : world.getLoadedChunks()) {
                for (BlockState bs : c.getTileEntities()) {
                    String type = bs.getType().name();
                    tileByType.merge(type, 1, Integer::sum);
                }
            }

            // Hopper count
            int hopperCount = tileByType.getOrDefault("HOPPER", 0);
            if (hopperCount > 200) {
                issues.add(new LagIssue(LagIssue.Type.HOPPER_SPAM,
                        hopperCount > 500 ? Severity.ERROR : Severity.WARN,
                        world.getName(), "", hopperCount + " hoppers in " + world.getName(),
                        "Hoppers attempt to transfer items every 8 ticks. Large hopper chains are one of the biggest server lag sources.",
                        "Use water streams, ice tracks, or alternative item transport. Combine hoppers with composters/slabs to slow them down.",
                        hopperCount));
            }

            // Adds the three furnace-type materials together against a fixed limit of 100. This
            // issue is always WARN and never escalates.
            int furnaceCount = tileByType.getOrDefault("FURNACE", 0)
                    + tileByType.getOrDefault("BLAST_FURNACE", 0)
                    + tileByType.getOrDefault("SMOKER", 0);
            if (furnaceCount > 100) {
                issues.add(new LagIssue(LagIssue.Type.TILE_ENTITY_OVERLOAD, Severity.WARN,
                        world.getName(), "", furnaceCount + " furnaces in " + world.getName(),
                        "Furnaces tick every 20 ticks (or faster when smelting). High furnace counts in loaded chunks cause steady CPU load.",
                        "Distribute furnaces across unloaded chunks or use plugin-based bulk smelting.",
                        furnaceCount));
            }

            // Chunk count
            Chunk[] chunks = world.getLoadedChunks();
            // The loaded chunks are fetched again here rather than reusing the earlier loop. Fixed
            // limits apply: above 1000 is WARN, above 2000 is ERROR.
            if (chunks.length > 1000) {
                issues.add(new LagIssue(LagIssue.Type.CHUNK_BOTTLENECK,
                        chunks.length > 2000 ? Severity.ERROR : Severity.WARN,
                        world.getName(), "", chunks.length + " loaded chunks in " + world.getName(),
                        "Each loaded chunk ticks entities, tile entities, and block updates. High chunk counts multiply tick cost.",
                        "Reduce view distance, simulation distance, or use chunk pre-generation tools.",
                        chunks.length));
            }

            // Entity density per chunk
            if (chunks.length > 0) {
                // Density uses every entity in the world divided by its loaded chunks; the length
                // guard above keeps the divisor from being zero. For example, 3000 entities over
                // 600 chunks gives 5.0. The cast to int for the count truncates, so 5.9 is stored
                // as 5.
                double epc = (double) entityCount / chunks.length;
                if (epc > cfg.getEntitiesPerChunkCritical()) {
                    issues.add(new LagIssue(LagIssue.Type.ENTITY_OVERLOAD, Severity.CRITICAL,
                            world.getName(), "", String.format("%.1f", epc) + " entities/chunk in " + world.getName(),
                            "Very high entity density. Each entity checks collisions and AI every tick.",
                            "Identify and clear entity hotspots. Use /entitycheck to find specific problem chunks.",
                            (int) epc));
                } else if (epc > cfg.getEntitiesPerChunkWarning()) {
                    issues.add(new LagIssue(LagIssue.Type.ENTITY_OVERLOAD, Severity.WARN,
                            world.getName(), "", String.format("%.1f", epc) + " entities/chunk in " + world.getName(),
                            "Elevated entity density. May cause localized lag in busy chunks.",
                            "Reduce mob spawning rates or clear passive mobs in dense areas.",
                            (int) epc));
                }
            }

            // Mob density
            long monsters = entities.stream().filter(e -> e instanceof Monster).count();
            // Counts Monster instances against fixed limits: above 500 is WARN, above 1000 is
            // ERROR.
            if (monsters > 500) {
                issues.add(new LagIssue(LagIssue.Type.MOB_SPAWNING,
                        monsters > 1000 ? Severity.ERROR : Severity.WARN,
                        world.getName(), "", monsters + " hostile mobs in " + world.getName(),
                        "Each hostile mob performs pathfinding and AI calculations. High mob counts cause significant tick cost.",
                        "Reduce mob spawn rates in bukkit.yml / paper.yml. Use mob farms with kill chambers instead of natural spawning.",
                        (int) monsters));
            }
        }
    }

    /**
     * Returns the empty list until the first scan completes.
     */
    public List<LagIssue> getLastIssues() { return lastIssues.get(); }

    /**
     * Sends the header, then either a single green line or three lines per issue: title, impact
     * and recommendation.
     */
    public void sendReport(CommandSender sender, List<LagIssue> issues) {
        plugin.getMessageManager().send(sender, "lag.header");
        if (issues.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>No significant lag sources detected.</green>"));
            return;
        }
        plugin.getMessageManager().send(sender, "lag.issues-found", "count", issues.size());
        for (LagIssue issue : issues) {
            String color = switch (issue.getSeverity()) {
                case CRITICAL -> "<red>";
                case ERROR -> "<gold>";
                case WARN -> "<yellow>";
                case INFO -> "<aqua>";
            };
            // The closing tag comes from the opening one by stripping its angle brackets, so
            // "<red>" is closed by "</red>".
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    color + "• [" + issue.getSeverity() + "] " + issue.getType() + "</" + color.replace("<","").replace(">","") + "> <white>" + issue.getDescription() + "</white>"
            ));
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>  Impact: " + issue.getImpact() + "</gray>"));
            sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<dark_gray>  → Fix: " + issue.getRecommendation() + "</dark_gray>"));
        }
    }

    /** Breakdown of entity types in all worlds. */
    public Map<String, Map<String, Integer>> getEntityBreakdown() {
        // Builds a map from world name to entity type name to count. For example, a world holding
        // two zombies and one cow maps to ZOMBIE=2 and COW=1.
        Map<String, Map<String, Integer>> result = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            Map<String, Integer> types = new HashMap<>();
            for (Entity e : w.getEntities()) {
                String type = e.getType().name();
                types.merge(type, 1, Integer::sum);
            }
            result.put(w.getName(), types);
        }
        return result;
    }

    /** Chunk statistics per world. */
    public Map<String, int[]> getChunkStats() {
        // Each array holds three values in order: loaded chunk count, entities in those chunks,
        // and tile entities in those chunks. For example, 400 chunks with 1200 entities and 90
        // tile entities gives {400, 1200, 90}.
        Map<String, int[]> result = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            Chunk[] chunks = w.getLoadedChunks();
            int entityTotal = 0, tileTotal = 0;
            for (Chunk c : chunks) {
                entityTotal += c.getEntities().length;
                tileTotal += c.getTileEntities().length;
            }
            result.put(w.getName(), new int[]{chunks.length, entityTotal, tileTotal});
        }
        return result;
    }
}
