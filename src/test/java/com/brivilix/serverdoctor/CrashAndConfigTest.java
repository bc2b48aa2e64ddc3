/*
 * Tests the crash analyzer and the config validator from files written before start. Each test
 * cleans the server folder, writes crash reports, plugin jars or YAML files, then calls restart so
 * the server reads them fresh. The test then issues commands and compares their output lines.
 * Crash report ages are set through modification times, and config issues are identified by the
 * full path of the offending file.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The crash analyzer (reports in crash-reports/, logs/latest.log) and the config validator. */
class CrashAndConfigTest {

    /**
     * Descriptor for a test plugin jar. The Bank jar reuses it with the name replaced.
     */
    private static final String SHOP = "name: Shop\nversion: '1.0'\nmain: com.brivilix.serverdoctor.DummyPlugin\napi-version: '1.20'\n";

    /** A plug-in file as the config validator names it: its path under the plug-ins' folder. */
    private static Path file(String path) {
        // The validator prints full paths, so expected issue lines are built from this resolved
        // path rather than a bare file name.
        return TestServer.FOLDER.resolve("plugins/" + path);
    }

    static void crashReport(String name, long ageSeconds, String content) {
        TestServer.write("crash-reports/" + name, content);
        // Backdates the file by ageSeconds. By name the order would be mid, new, old; the expected
        // list puts new before mid, so the order comes from these times: 100 s is newest and 300 s
        // is oldest.
        TestServer.FOLDER.resolve("crash-reports/" + name).toFile().setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
    }

    @Test
    void crashAnalysisListAndDetails() throws IOException {
        TestServer.clean();
        TestServer.write("plugins/ServerDoctor/config.yml", TestServer.config(
                "history-size: 10", "history-size: 2", "auto-analyze: true", "auto-analyze: false"));
        // The NullPointerException's top frame is in a com.brivilix.serverdoctor package, and the
        // expected list blames ServerDoctor at 80%.
        crashReport("crash-new.txt", 100, "---- Minecraft Crash Report ----\nDescription: Exception in server tick loop\n\n"
                + "java.lang.NullPointerException: Cannot invoke \"String.length()\"\n"
                + "\tat com.brivilix.serverdoctor.modules.Foo.tick(Foo.java:12)\n"
                + "\tat net.minecraft.server.MinecraftServer.tick(MinecraftServer.java:900)\n\n-- System Details --\n");
        // The outer exception is not the root cause. The "Caused by" OutOfMemoryError is, and the
        // plugins/Foo/ path in its frame is why Foo is blamed at 60%.
        crashReport("crash-mid.txt", 200, "Time: yesterday\njava.lang.IllegalStateException: outer\n"
                + "Caused by: java.lang.OutOfMemoryError: Java heap space\n\tat foo.Loader.load(plugins/Foo/cache.dat)\n");
        // The third-newest report is dropped by history-size 2 and never appears in the list.
        crashReport("crash-old.txt", 300, "Description: old\n\njava.lang.StackOverflowError\n");
        try (TestServer s = TestServer.restart()) {
            assertEquals(List.of("══════ Crash Analyzer ══════", "No crash reports found."), s.run("tm crash list").output(),
                    "nothing analyzed yet");
            s.run("tm crash all").await("Crash analysis complete");
            List<String> list = List.of("══════ Crash Analyzer ══════", "Available Crash Reports:",
                    "1. crash-new.txt (responsible: ServerDoctor, confidence: 80%)",
                    "2. crash-mid.txt (responsible: Foo, confidence: 60%)");
            // The listing follows a first line, which subList(1, 5) skips.
            assertEquals(list, s.output().subList(1, 5), "newest first, history-size 2:\n" + s.text());
            assertEquals(list, s.run("tm crash list").output());
            // The standalone crash command with no arguments lists the same reports.
            assertEquals(list, s.run("crash").output());

            assertEquals(List.of("══════ Crash Analyzer ══════", "File: crash-mid.txt",
                    "Root cause: Caused by: java.lang.OutOfMemoryError: Java heap space", "Responsible: Foo", "Confidence: 60%",
                    "Summary: The server ran out of memory. Increase -Xmx or reduce memory-heavy plugins.",
                    "  → Increase -Xmx in your startup flags (e.g., -Xmx4G or -Xmx8G).",
                    "  → Identify memory-heavy plugins with /doctor.",
                    "  → Consider using Aikar's flags for better GC performance: https://mcflags.emc.gs"),
                    s.run("tm crash analyze 2").output());
            // Index 2 is the root-cause line, after the header and the file name.
            assertEquals("Root cause: java.lang.NullPointerException: Cannot invoke \"String.length()\"",
                    s.run("crash analyze 1").output().get(2));
            // With two reports kept, 3 is out of range.
            assertEquals(List.of("Invalid ID. Use /tm crash list."), s.run("tm crash analyze 3").output());
            assertEquals(List.of("Invalid ID. Use a number."), s.run("tm crash analyze x").output());
            // The standalone command rejects 0 with its own wording, unlike the /tm form.
            assertEquals(List.of("Invalid crash ID. Use /crash list to see available reports."), s.run("crash analyze 0").output());
            assertEquals(List.of("Usage: /tm crash analyze <id|log>"), s.run("tm crash analyze").output());

            // The stand-in server creates logs/latest.log empty at start; its lines go to the test.
            Files.writeString(Path.of("logs/latest.log"), "[10:00:00 INFO]: Done\n[10:00:01 ERROR]: Could not pass event\n"
                    + "java.lang.IllegalStateException: boom\n[10:00:02 INFO]: fine\n", StandardOpenOption.APPEND);
            // Of the four appended lines, the two INFO lines are not counted. That leaves the
            // ERROR line and the exception line as the "2 error lines", and the first of them is
            // the root cause, at 50% with no plugin blamed.
            s.run("tm crash analyze log").await("Summary: ");
            assertEquals(List.of("══════ Crash Analyzer ══════", "File: latest.log", "Root cause: [10:00:01 ERROR]: Could not pass event",
                    "Responsible: Unknown", "Confidence: 50%", "Summary: 2 error lines detected in latest.log"), s.output());
        }
    }

    @Test
    void configForOnePluginReportsWrongTypeInvalidMaterialAndBrokenYaml() {
        TestServer.clean();
        // Jar, config and data files are written before restart so the validator finds the Shop
        // plugin and its folder.
        TestServer.pluginJar("Shop", SHOP);
        TestServer.write("plugins/Shop/config.yml", "enabled: \"yes\"\nicon-material: NOT_A_BLOCK\nreward-item: diamond\namount: 5\n");
        // Has only valid values, so it must never be named in the output.
        TestServer.write("plugins/Shop/good.yml", "enabled: true\nshop:\n  block: STONE\n  count: 3\n");
        TestServer.write("plugins/Shop/data/broken.yml", "items:\n  a: [1, 2\n  b: 2\n");
        try (TestServer s = TestServer.restart()) {
            s.run("tm config Shop").await("ServerDoctor » Completed in");
            List<String> out = s.output();
            // Three issues spread over config.yml and broken.yml make two files.
            assertEquals(List.of("ServerDoctor » Validating configuration files...", "══════ Config Validator ══════",
                    "Found 3 issue(s) in 2 file(s)."), out.subList(0, 3));
            assertTrue(out.contains("• " + file("Shop/config.yml") + ":1 [WRONG_TYPE] Incorrect type for enabled: expected boolean, got string"), s.text());
            assertTrue(out.contains("• " + file("Shop/config.yml") + ":2 [INVALID_MATERIAL] Invalid material: NOT_A_BLOCK"), s.text());
            assertTrue(out.contains("• " + file("Shop/data/broken.yml") + ":3 [INVALID_YAML] Invalid YAML: while parsing a flow sequence"), s.text());
            assertFalse(s.text().contains("good.yml"), s.text());

            s.run("tm config Nope").await("Task failed");
            // An unknown plugin name fails the task with this single prefixed line.
            assertEquals(List.of("ServerDoctor » Task failed: Plugin not found: Nope"), s.output());
        }
    }

    @Test
    void configForAllPluginsSkipsPatterns() {
        TestServer.clean();
        TestServer.pluginJar("Shop", SHOP);
        TestServer.pluginJar("Bank", SHOP.replace("Shop", "Bank"));
        TestServer.write("plugins/Shop/config.yml", "enabled: \"yes\"\n");
        // An integer where a boolean is expected is the second issue counted below.
        TestServer.write("plugins/Bank/config.yml", "use-vault: 1\n");
        TestServer.write("plugins/Bank/cache/broken.yml", "a: [1\n");
        // Paths containing /cache/ or /ServerDoctor/ are skipped. That removes Bank's broken.yml
        // and the validator's own config.yml from the run.
        TestServer.write("plugins/ServerDoctor/config.yml",
                TestServer.config("skip-patterns: ''", "skip-patterns: '/cache/, /ServerDoctor/'"));
        try (TestServer s = TestServer.restart()) {
            s.run("configvalidate").await("Config validation complete");
            List<String> out = s.output();
            // Two files of the same name are two files, each named by its path.
            assertTrue(out.contains("Found 2 issue(s) in 2 file(s)."), s.text());
            assertTrue(out.contains("• " + file("Bank/config.yml") + ":1 [WRONG_TYPE] Incorrect type for use-vault: expected boolean, got integer"), s.text());
            assertTrue(out.contains("• " + file("Shop/config.yml") + ":1 [WRONG_TYPE] Incorrect type for enabled: expected boolean, got string"), s.text());
            assertFalse(s.text().contains("broken.yml"), s.text());
        }
    }
}
