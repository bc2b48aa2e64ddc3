/*
 * Checks the core /tm commands through a TestServer that each test opens and closes with
 * try-with-resources. run sends a command line and returns its reply, through output() as lines or
 * text() as one string. A plain line runs from the console. "join" adds a player, "as <name>" runs
 * as that player with replies prefixed "[name] ", and "tab" asks for completions. Operators are
 * set through ops.txt, and await blocks until a given line appears in the output.
 */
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

    /**
     * The full line a non-operator receives, with the plugin's "ServerDoctor » " prefix.
     */
    private static final String NO_PERMISSION = "ServerDoctor » You do not have permission to use this command.";
    /**
     * Reply of both the /tm form and the standalone command when their module is disabled.
     */
    private static final String DISABLED = "ServerDoctor » This module is disabled in config.yml.";

    @Test
    void helpAboutToolsAndUnknownSubcommand() {
        try (TestServer s = TestServer.start()) {
            // The version is read from the plugin description so the expected header follows
            // whatever version is built.
            String version = Bukkit.getPluginManager().getPlugin("ServerDoctor").getDescription().getVersion();
            String help = s.run("tm help").text();
            assertTrue(help.startsWith("══════ Toolmetry Server Doctor v" + version + " ══════\nDiagnostics:\n"
                    + "/tm audit - Run server audit (health score 0-100)\n"), help);
            assertTrue(help.endsWith("/tm reload - Reload config\n/tm about - About this plugin"), help);
            // A bare /tm must produce exactly the help text.
            assertEquals(help, s.run("tm").text(), "no argument shows the help");

            List<String> about = s.run("tm ABOUT").output();
            assertEquals("Version: " + version, about.get(1), "subcommands match ignoring case");
            assertEquals("Author: Example Studio", about.get(2));

            List<String> tools = s.run("tm tools").output();
            assertEquals("All tools run via /tm <command>:", tools.get(1));
            // Exactly 28 lines start with "/tm ", so adding or removing a listed tool changes this
            // count.
            assertEquals(28, tools.stream().filter(l -> l.startsWith("/tm ")).count(), String.join("\n", tools));
            assertTrue(tools.contains("/tm purge <mobs|items|animals|xps|all> - Purge entities from all worlds"));

            // An unknown subcommand gives this single line, without the prefix.
            assertEquals(List.of("Unknown subcommand: frobnicate. Type /tm for help."), s.run("tm frobnicate").output());
        }
    }

    @Test
    void modulesListsAllNineWithTheirState() {
        // config takes pairs of text, and the first of each pair in the default config is swapped
        // for the second. Here only Benchmark is switched off.
        try (TestServer s = TestServer.start("plugins/ServerDoctor/config.yml",
                TestServer.config("  benchmark:\n    enabled: true", "  benchmark:\n    enabled: false"))) {
            // All nine modules are listed in this fixed order, each with its enabled state.
            assertEquals(List.of("══════ Modules ══════", "• ServerAudit - enabled", "• PluginDoctor - enabled",
                    "• ConfigValidator - enabled", "• LagAnalyzer - enabled", "• CrashAnalyzer - enabled",
                    "• SecurityScanner - enabled", "• UpdateChecker - enabled", "• Benchmark - disabled",
                    "• ReportGenerator - enabled"), s.run("tm modules").output());
            assertEquals(List.of(DISABLED), s.run("tm benchmark").output());
            // The standalone command is refused as well as the /tm form, so the disabled check
            // covers both entry points.
            assertEquals(List.of(DISABLED), s.run("benchmark results").output());
        }
    }

    @Test
    void reloadAppliesAChangedConfig() {
        try (TestServer s = TestServer.start()) {
            assertTrue(s.run("tm modules").output().contains("• ServerAudit - enabled"));
            // The file is rewritten while the server runs; only tm reload makes the change take
            // effect.
            TestServer.write("plugins/ServerDoctor/config.yml",
                    TestServer.config("  server-audit:\n    enabled: true", "  server-audit:\n    enabled: false"));
            s.run("tm reload");
            // The first line comes back at once, while completion has to be awaited, so the reload
            // finishes later than the command returns.
            assertEquals("ServerDoctor » Reloading configuration...", s.output().get(0));
            s.await("ServerDoctor » Configuration reloaded.");
            assertTrue(s.run("tm modules").output().contains("• ServerAudit - disabled"), s.text());
            assertEquals(List.of(DISABLED), s.run("tm audit").output());
            assertEquals(List.of(DISABLED), s.run("audit").output());
        }
    }

    @Test
    void onlyOperatorsMayUseTheCommands() {
        // ops.txt names one operator; the other joined player is not an operator.
        try (TestServer s = TestServer.start("ops.txt", "Alice\n")) {
            s.run("join Bob");
            s.run("join Alice");
            // The non-operator gets nothing but the permission line, prefixed with the player's
            // name.
            assertEquals(List.of("[Bob] " + NO_PERMISSION), s.run("as Bob tm help").output());
            assertTrue(s.run("as Alice tm help").output().contains("[Alice] /tm scan - Run all diagnostics at once"), s.text());
            s.run("as Alice audit");
            // The standalone audit replies asynchronously, so the test waits for its Overall line
            // and checks it carries a "/100" score.
            assertTrue(s.await("[Alice] Overall: ").contains("/100"));
        }
    }

    @Test
    void tabCompletion() {
        // worlds.yml makes two worlds, and their names are the completions expected for world
        // arguments.
        try (TestServer s = TestServer.start("ops.txt", "Alice\n",
                "worlds.yml", "world: {chunks: 1}\nworld_nether: {chunks: 1}\n")) {
            s.run("join Alice");
            s.run("join Bob");
            // Completions come back as one line, "tab: " followed by the candidates joined by ",
            // ".
            assertEquals(List.of("tab: audit"), s.run("tab console tm au").output());
            assertEquals(List.of("tab: audit"), s.run("tab console tm AU").output(), "ignoring case");
            // A trailing space completes the next argument. Under /tm audit offers "show, recs",
            // while the standalone audit at 533 offers "show, recommendations".
            assertEquals(List.of("tab: show, recs"), s.run("tab console tm audit ").output());
            assertEquals(List.of("[Alice] tab: analyze"), s.run("tab Alice tm crash a").output());
            assertEquals(List.of("tab: log, 1, 2, 3, 4, 5"), s.run("tab console tm crash analyze ").output());
            assertEquals(List.of("tab: log, 1, 2, 3, 4, 5"), s.run("tab console crash analyze ").output());
            // "all" comes first, then the loaded plugins' names; only ServerDoctor is loaded here.
            assertEquals(List.of("tab: all, ServerDoctor"), s.run("tab console tm config ").output());
            assertEquals(List.of("[Alice] tab: all, world, world_nether"), s.run("tab Alice entitycheck ").output());
            // The typed prefix filters the world names, so only world_nether is left.
            assertEquals(List.of("[Alice] tab: world_nether"), s.run("tab Alice cscan world_").output());
            assertEquals(List.of("tab: show, recommendations"), s.run("tab console audit ").output());
            // A non-operator gets an empty list, both under /tm and from the standalone command.
            assertEquals(List.of("[Bob] tab: "), s.run("tab Bob tm au").output(), "nothing for Bob");
            assertEquals(List.of("[Bob] tab: "), s.run("tab Bob crash analyze ").output());
        }
    }

    @Test
    void sameWorkTwiceBySameSenderIsRefusedWhileRunning() throws Exception {
        try (TestServer s = TestServer.start("ops.txt", "Alice\n")) {
            s.run("join Alice");
            Plugin sd = Bukkit.getPluginManager().getPlugin("ServerDoctor");
            // All three lines run in one main-thread task; an audit cannot finish before the task
            // returns, because it collects its metrics on the main thread.
            List<String> replies = Bukkit.getScheduler().callSyncMethod(sd, () -> {
                List<String> out = new ArrayList<>();
                // The console asks twice and the operator once in between, so the lock is shown to
                // be per sender.
                for (String line : List.of("tm audit", "as Alice tm audit", "tm audit")) out.add(s.run(line).text());
                return out;
            }).get();
            String refused = "ServerDoctor » That task is already running. Please wait for it to finish.";
            assertFalse(replies.get(0).contains(refused), replies.get(0));
            assertFalse(replies.get(1).contains(refused), "another sender may run its own: " + replies.get(1));
            assertTrue(replies.get(2).contains(refused), replies.get(2));
            s.await("ServerDoctor » Completed in");
            s.await("[Alice] ServerDoctor » Completed in");
            // After both audits report completion, a new console audit must run and must not be
            // refused.
            s.run("tm audit").await("ServerDoctor » Completed in");
            assertFalse(s.text().contains(refused), "the lock is released when the audit ends");
        }
    }
}
