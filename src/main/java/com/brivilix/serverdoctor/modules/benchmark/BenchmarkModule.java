/*
 * Runs a series of timed and snapshot tests against the JVM and the Bukkit server, scores each
 * from 0 to 100 and collects them into a BenchmarkResult. run drives the whole flow. It times
 * allocation, a simple loop, entity and chunk enumeration and ItemStack creation, then records
 * heap use, TPS and tick time. It then recomputes the overall score, stores the result in
 * lastResult and reports it to the sender, the file log and a Discord webhook. The private score
 * methods map a per-operation cost onto a linear scale clamped to 0–100, and rating turns a score
 * into the label shown in chat and in Discord.
 */
package com.brivilix.serverdoctor.modules.benchmark;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.modules.AbstractModule;
import com.brivilix.serverdoctor.services.DiscordWebhookService;
import com.brivilix.serverdoctor.utils.FormatUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Benchmark module. Runs lightweight JVM/Bukkit micro-benchmarks
 * with at least 100 iterations per loop test.
 */
public class BenchmarkModule extends AbstractModule {

    /**
     * Holds the most recent finished result and is null until the first run completes; run sets it
     * only after the overall score and duration are filled in, and the atomic reference makes that
     * value visible to getLastResult on any thread.
     */
    private final AtomicReference<BenchmarkResult> lastResult = new AtomicReference<>();

    public BenchmarkModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override
    public String name() {
        return "Benchmark";
    }

    @Override
    public boolean isEnabled() {
        // Looks the flag up in the modules config on every call instead of caching it.
        return plugin.getConfigurationManager().getModulesConfig().benchmark.isEnabled();
    }

    /**
     * A null sender means nothing is sent to chat and the Discord entry is attributed to
     * "scheduled-scan"; all tests run on the calling thread and the finished result is returned.
     */
    public BenchmarkResult run(@Nullable CommandSender sender) {
        if (sender != null) {
            plugin.getMessageManager().send(sender, "benchmark.start");
        }
        long start = System.currentTimeMillis();
        ConfigurationManager.BenchmarkModuleConfig cfg =
                plugin.getConfigurationManager().getModulesConfig().benchmark;
        // Enforces a floor of 100 iterations, so a configured 20 becomes 100 while 500 stays 500;
        // this also keeps every division by iterations below nonzero.
        int iterations = Math.max(100, cfg.getIterations());

        BenchmarkResult result = new BenchmarkResult();

        // 1. Memory allocation
        long memStart = System.nanoTime();
        long allocated = 0;
        for (int i = 0; i < iterations; i++) {
            byte[] buf = new byte[1024];
            buf[0] = (byte) i;
            allocated += buf.length;
        }
        long memDuration = System.nanoTime() - memStart;
        // Example: 100 buffers in 200,000 ns gives 2000 ns/op, so the score is 100 − (2000 −
        // 500)/100 = 85, rated "Good".
        double memScore = scoreMemoryAllocation(memDuration, iterations);
        result.addTest(new BenchmarkResult.BenchmarkTest(
                "Memory Allocation",
                "Allocates " + iterations + " x 1KB buffers",
                memScore,
                rating(memScore),
                "ns/op",
                (double) memDuration / iterations,
                1000.0
        ));

        // 2. Scheduler / CPU
        long schedStart = System.nanoTime();
        // With the 100-iteration floor this is at least 20 (100/5) and is capped at 200 from 1000
        // iterations upward, so scoreScheduler never divides by zero.
        int schedCount = Math.min(200, iterations / 5);
        for (int i = 0; i < schedCount; i++) {
            int x = i + 1;
            // x is always at least 1 here, so the log call never runs.
            if (x < 0) Bukkit.getLogger().info("noop");
        }
        long schedDuration = System.nanoTime() - schedStart;
        double schedScore = scoreScheduler(schedDuration, schedCount);
        result.addTest(new BenchmarkResult.BenchmarkTest(
                "CPU Throughput",
                schedCount + " simple operations",
                schedScore,
                rating(schedScore),
                "ns/op",
                (double) schedDuration / schedCount,
                50.0
        ));

        // 3. Entity processing
        try {
            // Any failure while reading worlds is caught below and logged at debug level; the test
            // is then simply absent from the result and the remaining tests still run.
            long entStart = System.nanoTime();
            int entityCount = 0;
            for (World w : Bukkit.getWorlds()) {
                entityCount += w.getEntities().size();
            }
            long entDuration = System.nanoTime() - entStart;
            // With no entities the count passed is 1, so the score is based on the raw elapsed
            // time.
            double entScore = scoreEntityProcessing(entDuration, Math.max(1, entityCount));
            result.addTest(new BenchmarkResult.BenchmarkTest(
                    "Entity Enumeration",
                    "Iterate all entities across worlds",
                    entScore,
                    rating(entScore),
                    "ms",
                    entDuration / 1_000_000.0,
                    50.0
            ));
        } catch (Throwable t) {
            plugin.getFileLogger().debug("Entity benchmark failed: " + t.getMessage());
        }

        // 4. Chunk access simulation
        try {
            long chunkStart = System.nanoTime();
            int chunkCount = 0;
            int chunkEntities = 0;
            for (World w : Bukkit.getWorlds()) {
                // Each chunk's entity array is also fetched, so the measured time covers both
                // chunk listing and entity lookup.
                Chunk[] chunks = w.getLoadedChunks();
                chunkCount += chunks.length;
                for (Chunk c : chunks) {
                    chunkEntities += c.getEntities().length;
                }
            }
            long chunkDuration = System.nanoTime() - chunkStart;
            double chunkScore = scoreChunkAccess(chunkDuration, Math.max(1, chunkCount));
            result.addTest(new BenchmarkResult.BenchmarkTest(
                    "Chunk Access",
                    "Iterate loaded chunks and entities",
                    chunkScore,
                    rating(chunkScore),
                    "ms",
                    chunkDuration / 1_000_000.0,
                    100.0
            ));
        } catch (Throwable t) {
            plugin.getFileLogger().debug("Chunk benchmark failed: " + t.getMessage());
        }

        // 5. Item object creation
        try {
            long itemStart = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                ItemStack stack = new ItemStack(Material.STONE, 1);
                if (stack.getAmount() < 0) Bukkit.getLogger().info("noop");
            }
            long itemDuration = System.nanoTime() - itemStart;
            double itemScore = scoreItemCreation(itemDuration, iterations);
            result.addTest(new BenchmarkResult.BenchmarkTest(
                    "ItemStack Creation",
                    "Create " + iterations + " ItemStacks",
                    itemScore,
                    rating(itemScore),
                    "ns/op",
                    (double) itemDuration / iterations,
                    500.0
            ));
        } catch (Throwable t) {
            plugin.getFileLogger().debug("ItemStack benchmark failed: " + t.getMessage());
        }

        // 6. Memory usage snapshot
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // Percentage of the maximum heap currently in use; the max(1, …) guards the division. The
        // score stays at 100 up to 50% and then drops 2 points per percent, so 75% gives 50 and
        // 100% gives 0.
        double memPressure = (used * 100.0) / Math.max(1, max);
        double pressureScore = 100.0 - (memPressure > 50 ? (memPressure - 50) * 2.0 : 0);
        result.addTest(new BenchmarkResult.BenchmarkTest(
                "Memory Headroom",
                "Free heap as percentage of max",
                pressureScore,
                rating(pressureScore),
                "%",
                memPressure,
                30.0
        ));

        // 7. TPS snapshot
        try {
            double[] tps = Bukkit.getTPS();
            // An empty TPS array falls back to 20, which scores 100; 18 TPS gives 90, and values
            // above 20 are capped at 100.
            double tps1m = tps.length > 0 ? tps[0] : 20.0;
            double tpsScore = Math.min(100, (tps1m / 20.0) * 100);
            result.addTest(new BenchmarkResult.BenchmarkTest(
                    "Tick Rate", "Current TPS as score", tpsScore, rating(tpsScore), "TPS", tps1m, 20.0));
        } catch (Throwable ignored) { }

        // 8. MSPT
        try {
            double mspt = Bukkit.getAverageTickTime();
            // At or below 30 ms the raw value exceeds 100 and is clamped to 100; 40 ms gives 80,
            // exactly 50 ms gives 60, and anything above 50 ms drops straight to 0.
            double msptScore = Math.max(0, Math.min(100, 100 - (mspt > 50 ? 100 : (mspt - 30) * 2)));
            result.addTest(new BenchmarkResult.BenchmarkTest(
                    "Tick Latency", "Milliseconds per tick", msptScore, rating(msptScore), "ms", mspt, 30.0));
        } catch (Throwable ignored) { }

        // Must run before the result is stored or reported, because the overall score read by
        // lastResult, sendReport, the log and the severity choice comes from here.
        result.recomputeOverall();
        result.setDurationMs(System.currentTimeMillis() - start);
        lastResult.set(result);

        if (sender != null) {
            sendReport(sender, result);
            plugin.getMessageManager().send(sender, "general.task-completed", "time", result.getDurationMs());
        }

        plugin.getFileLogger().info("Benchmark complete. Score: " + result.getOverallScore());

        // Forward to Discord
        try {
            DiscordWebhookService webhook =
                    plugin.getDiscordWebhookService();
            if (webhook != null && webhook.isEnabled()) {
                String senderName = sender != null ? sender.getName() : "scheduled-scan";
                String plainReport = buildDiscordReport(result);
                // Overall below 40 is sent as ERROR, 40 up to below 60 as WARN, and 60 or more as
                // INFO.
                Severity severity =
                        result.getOverallScore() < 40 ? Severity.ERROR
                                : result.getOverallScore() < 60 ? Severity.WARN
                                : Severity.INFO;
                webhook.forwardCommandOutput("benchmark", senderName, plainReport, severity);
            }
        } catch (Throwable ignored) { }

        return result;
    }

    private String buildDiscordReport(BenchmarkResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append(FormatUtil.scoreEmoji(result.getOverallScore()))
                .append(" **Overall Benchmark Score: ")
                .append(String.format("%.1f", result.getOverallScore())).append("/100**\n");
        sb.append("Duration: ").append(result.getDurationMs()).append("ms\n\n");
        sb.append("**Tests:**\n");
        // Each test becomes one line: a marker for its score band, then name, value with unit,
        // rating and score.
        for (BenchmarkResult.BenchmarkTest t : result.getTests()) {
            // Picks one of four markers with the same 80/60/40 score bands that sendReport uses
            // for its colour.
            String mark = t.getScore() >= 80 ? "\uD83D\uDFE2" : t.getScore() >= 60 ? "\uD83D\uDFE1"
                    : t.getScore() >= 40 ? "\uD83D\uDFE0" : "\uD83D\uDD34";
            sb.append(mark).append(" ").append(t.getName()).append(": ")
                    .append(String.format("%.2f %s", t.getValue(), t.getUnit()))
                    .append(" (").append(t.getRating()).append(", score ")
                    .append(String.format("%.1f", t.getScore())).append(")\n");
        }
        return sb.toString();
    }

    /**
     * Example: 3000 ns/op scores 100 − 2500/100 = 75.
     */
    private double scoreMemoryAllocation(long durationNs, int iterations) {
        double nsPerOp = (double) durationNs / iterations;
        // Lower is better. 100 at <= 500 ns/op, 0 at >= 10500 ns/op
        return Math.max(0, Math.min(100, 100 - ((nsPerOp - 500) / 100.0)));
    }

    private double scoreScheduler(long durationNs, int iterations) {
        double nsPerOp = (double) durationNs / iterations;
        // Scores 100 at or below 10 ns/op and loses one point per 5 ns, reaching 0 at 510 ns/op;
        // 60 ns/op gives 90.
        return Math.max(0, Math.min(100, 100 - ((nsPerOp - 10) / 5.0)));
    }

    private double scoreEntityProcessing(long durationNs, int entityCount) {
        // Elapsed milliseconds per thousand entities, with the divisor floored at 1, so below 1000
        // entities the raw milliseconds are used. For example, 3000 entities in 30 ms gives 10 ms
        // per 1k and a score of 90; the score is 100 at 5 ms or less and 0 at 55 ms or more.
        double msPer1k = (durationNs / 1_000_000.0) / Math.max(1, entityCount / 1000.0);
        return Math.max(0, Math.min(100, 100 - (msPer1k - 5) * 2));
    }

    private double scoreChunkAccess(long durationNs, int chunkCount) {
        // Uses the same formula as the entity score, applied per thousand loaded chunks; 2000
        // chunks in 20 ms gives 10 ms per 1k and a score of 90.
        double msPer1k = (durationNs / 1_000_000.0) / Math.max(1, chunkCount / 1000.0);
        return Math.max(0, Math.min(100, 100 - (msPer1k - 5) * 2));
    }

    private double scoreItemCreation(long durationNs, int iterations) {
        double nsPerOp = (double) durationNs / iterations;
        // Scores 100 at or below 200 ns/op and loses one point per 50 ns, reaching 0 at 5200
        // ns/op; 700 ns/op gives 90.
        return Math.max(0, Math.min(100, 100 - ((nsPerOp - 200) / 50.0)));
    }

    private String rating(double score) {
        // Bands are checked from the top down, so each score gets exactly one label; for example,
        // 74.9 falls through to "Fair".
        if (score >= 90) return "Excellent";
        if (score >= 75) return "Good";
        if (score >= 60) return "Fair";
        if (score >= 40) return "Poor";
        return "Critical";
    }

    public BenchmarkResult getLastResult() {
        return lastResult.get();
    }

    public void sendReport(CommandSender sender, BenchmarkResult result) {
        plugin.getMessageManager().send(sender, "benchmark.header");
        // The opening tag and the closing tag name are chosen by separate chains with identical
        // thresholds; they must be kept in step, or the colour tag will not close correctly.
        String color = result.getOverallScore() >= 80 ? "<green>"
                : result.getOverallScore() >= 60 ? "<yellow>"
                : result.getOverallScore() >= 40 ? "<gold>" : "<red>";
        String close = result.getOverallScore() >= 80 ? "green"
                : result.getOverallScore() >= 60 ? "yellow"
                : result.getOverallScore() >= 40 ? "gold" : "red";
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                color + "Overall Benchmark Score: </" + close + "><white>" +
                String.format("%.1f", result.getOverallScore()) + "</white><gray>/100 (" +
                rating(result.getOverallScore()) + ")</gray>"));
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gray>Duration:</gray> <white>" + result.getDurationMs() + "ms</white>"));

        // Prints one line per test in insertion order, so any test that failed and was skipped in
        // run does not appear.
        for (BenchmarkResult.BenchmarkTest t : result.getTests()) {
            String valueFormatted = String.format("%.2f %s", t.getValue(), t.getUnit());
            String scoreFormatted = String.format("%.1f", t.getScore());
            String line = "<gray>•</gray> <white>" + t.getName() + "</white><gray>:</gray> "
                    + "<aqua>" + valueFormatted + "</aqua> <gray>(" + t.getRating() + ", score " + scoreFormatted + ")</gray>";
            sender.sendMessage(plugin.getMessageManager().renderRaw(line));
        }
    }
}
