/*
 * Checks the console output of each diagnostic command against worlds, properties files and config
 * overrides written before the server starts. Each test starts a TestServer with those files, runs
 * commands, and reads lines with output(), text() or await(), where await waits for a line
 * containing the given text and returns it. Several commands exist both as a /tm subcommand and as
 * a standalone command, and the tests compare the two, including their different wording. The
 * plugin-doctor test clears the server folder and adds a jar before restarting, so it does not
 * depend on files left by other tests.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Audit, plugin doctor, lag, security, full scan, profile, benchmark and the entity/chunk views. */
class DiagnosticsTest {

    /**
     * World data for two worlds: "world" has 10 chunks and 3+2+4+1+2 = 12 entities, "nether" has 2
     * chunks and 5 zombies, so the audit sees 12 chunks and 17 entities in all.
     */
    private static final String WORLDS = "world: {chunks: 10, entities: {ZOMBIE: 3, COW: 2, DROPPED_ITEM: 4, VILLAGER: 1,"
            + " EXPERIENCE_ORB: 2}, tile-entities: {HOPPER: 3}}\nnether: {chunks: 2, entities: {ZOMBIE: 5}}\n";

    @Test
    void auditThenShowAndRecommendations() {
        // Offline mode, RCON and a view distance of 12 are each meant to produce one audit
        // finding.
        try (TestServer s = TestServer.start("server.properties", "online-mode=false\nenable-rcon=true\nview-distance=12\n",
                "worlds.yml", WORLDS)) {
            // Before any audit the /tm form and the standalone /audit form report the missing data
            // in different words, and recommendations use a third message.
            assertEquals(List.of("No audit data yet. Run /tm audit first."), s.run("tm audit show").output());
            assertEquals(List.of("ServerDoctor » No audit data yet.", "Run /audit to perform a new audit."),
                    s.run("audit show").output());
            assertEquals(List.of("No audit data available. Run /audit first."), s.run("audit recommendations").output());

            // Output read after this await holds the whole audit report, starting with the
            // "Running server audit..." line.
            s.run("tm audit").await("Server audit complete");
            List<String> report = s.output();
            assertEquals("ServerDoctor » Running server audit...", report.get(0));
            // The security bar is 100 - 30 for offline mode - 15 for RCON = 55, drawn as six
            // filled and four empty squares.
            assertTrue(report.contains("Sec  ■■■■■■□□□□  55"), "offline mode -30, RCON -15:\n" + s.text());
            String facts = s.await("Plugins: ");
            // Chunks 12 = 10 + 2 and Entities 17 = 12 + 5, both summed from WORLDS; only the
            // uptime at the end varies between runs.
            assertTrue(facts.startsWith("Plugins: 1/1 | Players: 0 | Chunks: 12 | Entities: 17 | Uptime: "), facts);
            assertTrue(report.contains("✗ Offline mode enabled") && report.contains("⚠ RCON enabled")
                    && report.contains("⚠ High view distance"), s.text());
            String overall = s.await("Overall: ");

            // "audit show" must repeat lines of the stored last report, so the overall line and
            // the facts line are compared verbatim.
            List<String> shown = s.run("tm audit show").output();
            assertTrue(shown.contains(overall) && shown.contains(facts), s.text());
            List<String> recs = s.run("audit recommendations").output();
            assertEquals("Recommendations:", recs.get(0));
            // The critical offline-mode finding comes before the warnings, and each finding is
            // followed by an indented arrow line with its advice.
            assertEquals("[CRITICAL] Offline mode enabled", recs.get(1));
            assertTrue(recs.get(2).startsWith("  → Enable online-mode in server.properties"), recs.get(2));
            assertTrue(recs.contains("[WARN] High view distance"), s.text());
        }
    }

    @Test
    void doctorNamesAMissingHardDependency() {
        // The folder is cleared first and the jar written before restart, so the server starts
        // with exactly this plug-in plus ServerDoctor.
        TestServer.clean();
        // Dummy requires Vault and softly depends on PlaceholderAPI, neither of which is
        // installed, and declares the old API version 1.12.
        TestServer.pluginJar("Dummy", "name: Dummy\nversion: '0.1'\nmain: com.brivilix.serverdoctor.DummyPlugin\n"
                + "api-version: '1.12'\ndepend: [Vault]\nsoftdepend: [PlaceholderAPI]\n");
        try (TestServer s = TestServer.restart()) {
            s.run("tm doctor").await("Plugin Doctor scan complete");
            // The first eight lines are fixed: the scan line, the header, the count, then each
            // finding followed by its arrow line where it has advice.
            assertEquals(List.of("ServerDoctor » Scanning plugins...", "══════ Plugin Doctor ══════",
                    "Found 4 issue(s) in 1 plugin(s).",
                    "• Dummy [MISSING_DEPENDENCY] Missing required dependency: Vault",
                    "  → Install the Vault plugin or remove Dummy.",
                    "• Dummy [MISSING_SOFT_DEPENDENCY] Optional soft dependency is missing: PlaceholderAPI",
                    "  → Install PlaceholderAPI for additional Dummy features (optional).",
                    "• Dummy [DISABLED] Plugin is currently disabled."), s.output().subList(0, 8));
            // The fourth issue is checked only for presence, because its position after the first
            // eight lines is not asserted.
            assertTrue(s.output().contains("• Dummy [INCOMPATIBLE_VERSION] Plugin targets legacy API version 1.12."), s.text());
            assertTrue(s.run("doctor report").output().contains("Found 4 issue(s) in 1 plugin(s)."), s.text());
            // Dummy (1.12) is legacy and ServerDoctor (1.20) is not: one legacy plug-in costs the compatibility score 3 points.
            assertTrue(s.run("tm audit").await("Comp ").endsWith(" 97"), s.text());
        }
    }

    @Test
    void lagReportsWorldsOverTheConfiguredThresholds() {
        // "world" has 3 villagers and 7 dropped items; "calm" has exactly 2 and 3, the configured
        // limits.
        try (TestServer s = TestServer.start("worlds.yml",
                "world: {chunks: 10, entities: {VILLAGER: 3, DROPPED_ITEM: 7, ZOMBIE: 1}}\n"
                        + "calm: {chunks: 4, entities: {VILLAGER: 2, DROPPED_ITEM: 3}}\n",
                "plugins/ServerDoctor/config.yml", TestServer.config(
                        // TPS and MSPT checks off, so only the world counts decide
                        "tps-warning: 18.0", "tps-warning: 0.0", "tps-critical: 15.0", "tps-critical: 0.0",
                        "mspt-critical: 50.0", "mspt-critical: 100000.0",
                        "villagers-per-world-warning: 100", "villagers-per-world-warning: 2",
                        "dropped-items-warning: 200", "dropped-items-warning: 3"))) {
            s.run("tm lag").await("Lag analysis complete");
            String text = s.text();
            // 3 villagers exceed the limit of 2, which gives a WARN; the two findings listed here
            // are the only ones, since TPS and MSPT checks are effectively off.
            assertTrue(text.contains("Found 2 lag source(s).\n• [WARN] EXCESSIVE_VILLAGERS 3 villagers in world\n"), text);
            // 7 dropped items exceed 2 × 3 = 6, which raises the severity from WARN to ERROR.
            assertTrue(text.contains("• [ERROR] DROPPED_ITEMS 7 dropped items in world\n"), "more than twice the limit:\n" + text);
            // Counts equal to the limit are not reported, so the comparison is strictly
            // greater-than.
            assertFalse(text.contains(" in calm"), "counts equal to the limit are fine:\n" + text);
            assertTrue(s.run("lag report").output().contains("• [ERROR] DROPPED_ITEMS 7 dropped items in world"), s.text());
        }
    }

    @Test
    void securityReportsRconOfflineModeAndOpsWithScore() {
        // Offline mode, RCON with the password "admin" on port 25599, and four operators in
        // ops.txt.
        try (TestServer s = TestServer.start("server.properties",
                "online-mode=false\nenable-rcon=true\nrcon.password=admin\nrcon.port=25599\nserver-ip=127.0.0.1\nwhite-list=true\n",
                "ops.txt", "Ann\nBen\nCid\nDee\n")) {
            s.run("tm security").await("Security scan complete");
            List<String> out = s.output();
            // 100 - 25 offline - 10 short password - 25 common password - 5 RCON port - 5 ops - 1 toolmetry.admin
            assertEquals("Security Score: 29.0/100", out.get(2), s.text());
            // Six issues: five are matched below, and the sixth is the one the score comment above
            // attributes to toolmetry.admin.
            assertEquals("Found 6 issue(s).", out.get(3));
            assertTrue(out.contains("• [WARN] EXCESSIVE_OPS 4 OP players configured: Ann, Ben, Cid, Dee"), s.text());
            assertTrue(out.contains("• [CRITICAL] OFFLINE_MODE Server is in offline mode. Players can log in with any"
                    + " username, bypassing Mojang authentication."));
            assertTrue(out.contains("• [ERROR] RCON_WEAK_PASSWORD RCON is enabled with a weak password (less than 8 characters)."));
            // The same password gives two RCON_WEAK_PASSWORD findings, one for its length (ERROR)
            // and one for being a common password (CRITICAL).
            assertTrue(out.contains("• [CRITICAL] RCON_WEAK_PASSWORD RCON is enabled with a default/common password: admin"));
            assertTrue(out.contains("• [WARN] RCON_EXPOSED RCON is enabled. If the port is exposed externally, attackers"
                    + " can brute-force the password."));
            assertTrue(s.run("security report").output().contains("Security Score: 29.0/100"));
        }
    }

    @Test
    void scanRunsFourDiagnosticsAndProfileTwo() {
        // Only offline mode is set, so the security part of the scan has a known critical finding
        // to look for.
        try (TestServer s = TestServer.start("server.properties", "online-mode=false\n")) {
            s.run("tm scan");
            // The scan first answers at once and then prints its results as they arrive.
            assertEquals("ServerDoctor » Task started. Results will follow.", s.output().get(0));
            // Security is the last of the four parts, so awaiting its completion line means the
            // whole scan has finished.
            s.await("Security scan complete");
            List<String> headers = s.output().stream().filter(l -> l.startsWith("══════")).toList();
            // The section headers fix the order of the four parts: audit, plugin doctor, lag, then
            // security.
            assertEquals(List.of("══════ Server Audit ══════", "══════ Plugin Doctor ══════", "══════ Lag Analysis ══════",
                    "══════ Security Scan ══════"), headers);
            assertTrue(s.output().contains("• [CRITICAL] OFFLINE_MODE Server is in offline mode. Players can log in with"
                    + " any username, bypassing Mojang authentication."), s.text());

            // Profiling runs only the audit and the lag analysis, in that order.
            s.run("profile");
            assertEquals("ServerDoctor » Task started. Results will follow.", s.output().get(0));
            s.await("Lag analysis complete");
            assertEquals(List.of("══════ Server Audit ══════", "══════ Lag Analysis ══════"),
                    s.output().stream().filter(l -> l.startsWith("══════")).toList());
            // There is no profiling session to stop, because each profile run ends on its own when
            // its scans finish.
            assertEquals(List.of("Profiling stops automatically after each scan."), s.run("profile stop").output());
        }
    }

    @Test
    void benchmarkRunAndResults() {
        try (TestServer s = TestServer.start()) {
            // Before any run, the /tm form and the standalone form word the missing result
            // differently, and "status" shares the standalone wording.
            assertEquals(List.of("No benchmark yet. Run /tm benchmark first."), s.run("tm benchmark results").output());
            assertEquals(List.of("No benchmark has been run yet."), s.run("benchmark results").output());
            assertEquals(List.of("No benchmark has been run yet."), s.run("benchmark status").output());

            s.run("tm benchmark").await("Benchmark complete");
            List<String> run = s.output();
            assertEquals("══════ Benchmark ══════", run.get(1));
            String overall = run.get(2);
            assertTrue(overall.startsWith("Overall Benchmark Score: "), overall);
            // Test names are the text between the leading "• " and the first colon of each bullet
            // line.
            List<String> tests = run.stream().filter(l -> l.startsWith("• ")).map(l -> l.substring(2, l.indexOf(':'))).toList();
            assertEquals(List.of("Memory Allocation", "CPU Throughput", "Entity Enumeration", "Chunk Access",
                    "ItemStack Creation", "Memory Headroom", "Tick Rate", "Tick Latency"), tests);

            // The stored result equals the live output without its first line and its last two
            // lines.
            assertEquals(run.subList(1, run.size() - 2), s.run("tm benchmark results").output(), "the stored result");
            // The score is cut out between the prefix and the "/"; for "Overall Benchmark Score:
            // 85/100" it gives "85".
            String score = overall.substring("Overall Benchmark Score: ".length(), overall.indexOf('/'));
            String duration = run.get(3).substring("Duration: ".length());
            assertEquals(List.of("Last benchmark score: " + score + " (" + duration + ")"), s.run("benchmark status").output());
        }
    }

    @Test
    void entityCheckAndChunkScan() {
        // "zoo" adds eleven types totalling 11 + 10 + … + 1 = 66, one more type than the per-world
        // limit of ten.
        try (TestServer s = TestServer.start("worlds.yml", WORLDS
                + "zoo: {chunks: 3, entities: {ZOMBIE: 11, SKELETON: 10, CREEPER: 9, SPIDER: 8, ENDERMAN: 7, WITCH: 6,"
                + " SLIME: 5, COW: 4, PIG: 3, SHEEP: 2, CHICKEN: 1}}\n")) {
            List<String> all = s.run("tm entitycheck").output();
            assertEquals("══════ Entity Check ══════", all.get(0));
            int world = all.indexOf("• world (12):");
            // Types are listed by count in descending order: DROPPED_ITEM 4 comes before ZOMBIE 3.
            assertEquals(List.of("  - DROPPED_ITEM: 4", "  - ZOMBIE: 3"), all.subList(world + 1, world + 3), s.text());
            assertTrue(all.contains("• nether (5):"), s.text());
            int zoo = all.indexOf("• zoo (66):");
            // The header line is followed by the ten largest types, so the tenth, SHEEP with 2,
            // sits at header + 10 and CHICKEN is dropped, while the header total still counts all
            // 66.
            assertEquals("  - SHEEP: 2", all.get(zoo + 10), "ten types at most, the total counts all:\n" + s.text());
            assertFalse(all.contains("  - CHICKEN: 1"));

            // With a world name the check matches "NETHER" to "nether" regardless of case and uses
            // a longer header format, "(5 entities)".
            assertEquals(List.of("══════ Entity Check ══════", "• nether (5 entities):", "  - ZOMBIE: 5"),
                    s.run("entitycheck NETHER").output());

            List<String> chunks = s.run("tm chunkscan").output();
            assertEquals("══════ Chunk Scan ══════", chunks.get(0));
            // The world line uses the totals from WORLDS: 10 chunks, 12 entities and 3 hoppers as
            // tile entities.
            assertTrue(chunks.contains("• world: 10 chunks, 12 entities, 3 tile entities"), s.text());
            assertEquals(chunks, s.run("chunkscan").output(), "the alias switches to chunk mode");
            // Naming a world limits the chunk scan to that world, and a world without tile
            // entities shows 0.
            assertEquals(List.of("══════ Chunk Scan ══════", "• nether: 2 chunks, 5 entities, 0 tile entities"),
                    s.run("cscan nether").output());
        }
    }
}
