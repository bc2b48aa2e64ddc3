/*
 * Each test checks one behaviour through the command that shows it: a memory line, tab completion,
 * start lines, job locks, the crash usage line, config validation of enchantments and duplicate
 * keys, report charts under a comma-decimal locale, inventory counts, the default game mode and
 * recovery from a broken config. Tests that need a second plug-in clear the server folder, write
 * the Dummy jar and its config files, then restart. Job locks are taken directly through the
 * plug-in's TaskManager with "job:CONSOLE" keys to simulate a running job.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** The slips that gave wrong results, each seen through the command that shows it. */
class MendsTest {

    private static final String DUMMY = "name: Dummy\nversion: '1.0'\nmain: com.brivilix.serverdoctor.DummyPlugin\n";

    @Test
    void memoryInfoClosesTheColourItOpens() {
        try (TestServer s = TestServer.start()) {
            s.run("tm meminfo").await("GC:");
            String usage = s.await("Usage:");
            // Usage must be a number with one decimal and a percent sign, and no closing colour
            // tag may leak into the output text.
            assertTrue(usage.matches("Usage: \\d+\\.\\d%"), usage);
            assertFalse(s.text().contains("</"), s.text());
        }
    }

    @Test
    void tabCompletionOffersPlayersWhereEachToolTakesThem() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice");
            // fly offers player names as its first argument but nothing after a name is given,
            // while gamemode offers them as its second argument.
            assertEquals("tab: Alice", s.run("tab console tm fly Ali").await("tab:"));
            assertEquals("tab: ", s.run("tab console tm fly Alice Ali").await("tab:"));
            assertEquals("tab: Alice", s.run("tab console tm gamemode 1 Ali").await("tab:"));
        }
    }

    @Test
    void eachDiagnosticPrintsItsStartLineOnce() {
        try (TestServer s = TestServer.start()) {
            for (String[] c : new String[][] {{"audit", "Running server audit"}, {"doctor", "Scanning plugins"},
                    {"lag", "Analyzing lag sources"}, {"security", "Running security scan"}, {"benchmark", "Running benchmark"}}) {
                s.run("tm " + c[0]).await("Completed in");
                // Each command is awaited to "Completed in" before counting, so exactly one start
                // line is expected per run.
                assertEquals(1, s.output().stream().filter(l -> l.contains(c[1])).count(), s.text());
            }
        }
    }

    @Test
    void tmAndTheStandaloneCommandsShareOneLockPerJob() {
        try (TestServer s = TestServer.start()) {
            for (String[] c : new String[][] {{"security", "security"}, {"bench", "benchmark"}, {"config", "configvalidate"}}) {
                // The lock is held under the key each command uses ("bench" for benchmark,
                // "config" for configvalidate), so both the standalone command and the /tm form
                // must refuse.
                ServerDoctorPlugin.getInstance().getTaskManager().tryStart(c[0] + ":CONSOLE");
                assertTrue(s.run(c[1]).text().contains("already running"), c[1]);
                String sub = c[1].equals("configvalidate") ? "config" : c[1];
                assertTrue(s.run("tm " + sub).text().contains("already running"), sub);
            }
        }
    }

    @Test
    void profileRefusedWhileRunningDoesNotSayStarted() {
        try (TestServer s = TestServer.start()) {
            ServerDoctorPlugin.getInstance().getTaskManager().tryStart("profile:CONSOLE");
            // With the profile lock already held, the refusal must not be followed by the usual
            // "Task started" line.
            String text = s.run("profile").text();
            assertTrue(text.contains("already running"), text);
            assertFalse(text.contains("Task started"), text);
        }
    }

    @Test
    void crashUsageNamesOnlyWhatIsHandled() {
        try (TestServer s = TestServer.start()) {
            assertTrue(s.run("crash analyze").await("Usage:").endsWith("/crash analyze <id|log>"));
        }
    }

    @Test
    void namespacedEnchantmentsAreValid() {
        TestServer.clean();
        TestServer.pluginJar("Dummy", DUMMY);
        // The namespaced id minecraft:sharpness is accepted; only the misspelled value gives the
        // single INVALID_ENCHANTMENT finding.
        TestServer.write("plugins/Dummy/config.yml", "enchant: minecraft:sharpness\nother-enchant: minecraft:sharpnes\n");
        try (TestServer s = TestServer.restart()) {
            s.run("tm config Dummy").await("Completed in");
            assertEquals(1, s.output().stream().filter(l -> l.contains("INVALID_ENCHANTMENT")).count(), s.text());
            assertTrue(s.text().contains("Invalid enchantment: minecraft:sharpnes"), s.text());
        }
    }

    @Test
    void keysOfSeparateListItemsAreNotDuplicates() {
        TestServer.clean();
        TestServer.pluginJar("Dummy", DUMMY);
        TestServer.write("plugins/Dummy/rewards.yml",
                "rewards:\n  - name: first\n    weight: 1\n  - name: second\n    weight: 2\nlimit: 1\nlimit: 2\n");
        try (TestServer s = TestServer.restart()) {
            s.run("tm config Dummy").await("Completed in");
            assertEquals(1, s.output().stream().filter(l -> l.contains("DUPLICATE_KEY")).count(), s.text());
            assertTrue(s.text().contains("Duplicate key: limit"), s.text());
        }
    }

    @Test
    void reportChartNumbersSurviveACommaDecimalLocale() throws Exception {
        Locale before = Locale.getDefault();
        // GERMANY writes decimals with a comma, so a number formatted this way would add extra
        // items to a chart's data list; the default locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try (TestServer s = TestServer.start()) {
            s.run("tm benchmark").await("Completed in");
            String file = s.run("tm report").await("Report saved to").replaceFirst(".*Report saved to ", "");
            String html = Files.readString(new File(file).toPath());
            // For each chart the labels list and the first dataset's data list are captured; they
            // must have the same number of comma-separated items, and the report must contain
            // three such charts.
            Matcher chart = Pattern.compile("labels: \\[([^\\]]*)\\],?\\s*datasets: \\[\\{ label: '\\w+', data: \\[([^\\]]*)\\]").matcher(html);
            int charts = 0;
            while (chart.find()) {
                charts++;
                assertEquals(chart.group(1).split(",").length, chart.group(2).split(",").length, chart.group());
            }
            assertEquals(3, charts);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void playerInfoCountsOnlyTheStorageSlots() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice");
            PlayerInventory inv = Bukkit.getPlayerExact("Alice").getInventory();
            inv.setItem(0, new ItemStack(Material.STONE));
            inv.setItem(20, new ItemStack(Material.BOOK));
            // In Bukkit's player inventory, slots 0–35 are storage, 36–39 are armour and 40 is the
            // off hand, so only slots 0 and 20 count here: 2/36.
            inv.setItem(39, new ItemStack(Material.STONE));
            inv.setItem(40, new ItemStack(Material.SHIELD));
            assertEquals("Inventory: 2/36 slots used", s.run("tm playerinfo Alice").await("Inventory:"));
        }
    }

    @Test
    void worldInfoShowsTheServersDefaultGameMode() {
        // The server's default game mode is set in server.properties, and worldinfo must show it.
        try (TestServer s = TestServer.start("server.properties", "gamemode=creative\n")) {
            assertEquals("Gamemode: CREATIVE", s.run("tm worldinfo").await("Gamemode:"));
        }
    }

    @Test
    void aBrokenConfigIsBackedUpAndReplacedByTheDefaults() throws Exception {
        try (TestServer s = TestServer.start("plugins/ServerDoctor/config.yml", "modules:\n  gui: [broken\n")) {
            // The unclosed list makes config.yml unreadable; startup must keep it as one backup
            // named config.yml.broken-… and write the defaults, which TestServer.config() with no
            // replacements returns.
            s.run("tm modules").await("ReportGenerator - enabled");
            File[] backups = TestServer.FOLDER.resolve("plugins/ServerDoctor").toFile().listFiles((d, n) -> n.startsWith("config.yml.broken-"));
            assertEquals(1, backups.length);
            assertEquals(TestServer.config(), Files.readString(TestServer.FOLDER.resolve("plugins/ServerDoctor/config.yml")));

            // Breaking the file again while the server runs makes /tm reload report failure
            // instead of going ahead.
            TestServer.write("plugins/ServerDoctor/config.yml", "general: [broken\n");
            s.run("tm reload").await("Reload failed");
        }
    }
}
