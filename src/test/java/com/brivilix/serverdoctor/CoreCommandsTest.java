package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** /tm help, about, tools, modules, reload, permissions, tab completion and the per-sender task lock. */
class CoreCommandsTest {

    private static final String NO_PERMISSION = "ServerDoctor » You do not have permission to use this command.";
    private static final String DISABLED = "ServerDoctor » This module is disabled in config.yml.";

    /** Starts, and waits for the crash analysis that runs at start-up so that its log line cannot land in later output. */
    static TestServer start(String... files) {
        TestServer s = TestServer.start(files);
        s.await("Crash analysis complete");
        return s;
    }

    /** A copy of the lines printed since the last run (the live view breaks when more lines arrive). */
    static List<String> lines(TestServer s) {
        return List.copyOf(s.output());
    }

    @Test
    void helpAboutToolsAndUnknownSubcommand() {
        try (TestServer s = start()) {
            String version = Bukkit.getPluginManager().getPlugin("ServerDoctor").getDescription().getVersion();
            String help = s.run("tm help").text();
            assertTrue(help.startsWith("══════ Toolmetry Server Doctor v" + version + " ══════\nDiagnostics:\n"
                    + "/tm audit - Run server audit (health score 0-100)\n"), help);
            assertTrue(help.endsWith("/tm reload - Reload config\n/tm about - About this plugin"), help);
            assertEquals(help, s.run("tm").text(), "no argument shows the help");

            List<String> about = lines(s.run("tm ABOUT"));
            assertEquals("Version: " + version, about.get(1), "subcommands match ignoring case");
            assertEquals("Author: Example Studio", about.get(2));

            List<String> tools = lines(s.run("tm tools"));
            assertEquals("All tools run via /tm <command>:", tools.get(1));
            assertEquals(28, tools.stream().filter(l -> l.startsWith("/tm ")).count(), String.join("\n", tools));
            assertTrue(tools.contains("/tm purge <mobs|items|animals|xps|all> - Purge entities from all worlds"));

            assertEquals(List.of("Unknown subcommand: frobnicate. Type /tm for help."), lines(s.run("tm frobnicate")));
        }
    }

    @Test
    void modulesListsAllNineWithTheirState() {
        try (TestServer s = start("plugins/ServerDoctor/config.yml",
                TestServer.config("  benchmark:\n    enabled: true", "  benchmark:\n    enabled: false"))) {
            assertEquals(List.of("══════ Modules ══════", "• ServerAudit - enabled", "• PluginDoctor - enabled",
                    "• ConfigValidator - enabled", "• LagAnalyzer - enabled", "• CrashAnalyzer - enabled",
                    "• SecurityScanner - enabled", "• UpdateChecker - enabled", "• Benchmark - disabled",
                    "• ReportGenerator - enabled"), lines(s.run("tm modules")));
            assertEquals(List.of(DISABLED), lines(s.run("tm benchmark")));
            assertEquals(List.of(DISABLED), lines(s.run("benchmark results")));
        }
    }

    @Test
    void reloadAppliesAChangedConfig() {
        try (TestServer s = start()) {
            assertTrue(lines(s.run("tm modules")).contains("• ServerAudit - enabled"));
            TestServer.write("plugins/ServerDoctor/config.yml",
                    TestServer.config("  server-audit:\n    enabled: true", "  server-audit:\n    enabled: false"));
            s.run("tm reload");
            assertEquals("ServerDoctor » Reloading configuration...", lines(s).get(0));
            s.await("ServerDoctor » Configuration reloaded.");
            assertTrue(lines(s.run("tm modules")).contains("• ServerAudit - disabled"), s.text());
            assertEquals(List.of(DISABLED), lines(s.run("tm audit")));
            assertEquals(List.of(DISABLED), lines(s.run("audit")));
        }
    }

    @Test
    void onlyOperatorsMayUseTheCommands() {
        try (TestServer s = start("ops.txt", "Alice\n")) {
            s.run("join Bob");
            s.run("join Alice");
            assertEquals(List.of("[Bob] " + NO_PERMISSION), lines(s.run("as Bob tm help")));
            assertEquals(List.of("[Bob] " + NO_PERMISSION), lines(s.run("as Bob audit")));
            assertEquals(List.of("[Bob] " + NO_PERMISSION), lines(s.run("as Bob entitycheck")));
            assertTrue(lines(s.run("as Alice tm help")).contains("[Alice] /tm scan - Run all diagnostics at once"), s.text());
            s.run("as Alice audit");
            assertTrue(s.await("[Alice] Overall: ").contains("/100"));
        }
    }

    @Test
    void tabCompletion() {
        try (TestServer s = start("ops.txt", "Alice\n",
                "worlds.yml", "world: {chunks: 1}\nworld_nether: {chunks: 1}\n")) {
            s.run("join Alice");
            s.run("join Bob");
            assertEquals(List.of("tab: audit"), lines(s.run("tab console tm au")));
            assertEquals(List.of("tab: audit"), lines(s.run("tab console tm AU")), "ignoring case");
            assertEquals(List.of("tab: show, recs"), lines(s.run("tab console tm audit ")));
            assertEquals(List.of("[Alice] tab: analyze"), lines(s.run("tab Alice tm crash a")));
            assertEquals(List.of("tab: log, 1, 2, 3, 4, 5"), lines(s.run("tab console tm crash analyze ")));
            assertEquals(List.of("tab: log, 1, 2, 3, 4, 5"), lines(s.run("tab console crash analyze ")));
            assertEquals(List.of("tab: all, ServerDoctor"), lines(s.run("tab console tm config ")));
            assertEquals(List.of("[Alice] tab: all, world, world_nether"), lines(s.run("tab Alice entitycheck ")));
            assertEquals(List.of("[Alice] tab: world_nether"), lines(s.run("tab Alice cscan world_")));
            assertEquals(List.of("tab: show, recommendations"), lines(s.run("tab console audit ")));
            assertEquals(List.of("[Bob] tab: "), lines(s.run("tab Bob tm au")), "nothing for Bob");
            assertEquals(List.of("[Bob] tab: "), lines(s.run("tab Bob crash analyze ")));
        }
    }

    @Test
    void sameWorkTwiceBySameSenderIsRefusedWhileRunning() throws Exception {
        try (TestServer s = start("ops.txt", "Alice\n")) {
            s.run("join Alice");
            Plugin sd = Bukkit.getPluginManager().getPlugin("ServerDoctor");
            // All three lines run in one main-thread task; an audit cannot finish before the task
            // returns, because it collects its metrics on the main thread.
            List<String> replies = Bukkit.getScheduler().callSyncMethod(sd, () -> {
                List<String> out = new ArrayList<>();
                for (String line : List.of("tm audit", "as Alice tm audit", "tm audit")) out.add(s.run(line).text());
                return out;
            }).get();
            String refused = "ServerDoctor » That task is already running. Please wait for it to finish.";
            assertFalse(replies.get(0).contains(refused), replies.get(0));
            assertFalse(replies.get(1).contains(refused), "another sender may run its own: " + replies.get(1));
            assertTrue(replies.get(2).contains(refused), replies.get(2));
            s.await("ServerDoctor » Completed in");
            s.await("[Alice] ServerDoctor » Completed in");
            s.run("tm audit").await("ServerDoctor » Completed in");
            assertFalse(s.text().contains(refused), "the lock is released when the audit ends");
        }
    }
}
