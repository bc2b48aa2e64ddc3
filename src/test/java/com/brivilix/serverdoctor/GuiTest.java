/*
 * Drives the /tm gui dashboard as the joined operator Alice through console commands that open
 * inventories and click slots, and checks the logged inventory contents and messages. The
 * dashboard has 36 slots: 11 buttons and filler panes everywhere else. Clicking a button closes
 * the dashboard before running the command. The reload and upload buttons instead open a 27-slot
 * confirmation screen with Confirm in slot 11 and Cancel in slot 15. Some tests change config.yml
 * through TestServer.config replacement pairs, or on disk during the test, and one uses a
 * WebStandIn web server to receive the upload.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

/** The /tm gui dashboard: its buttons, the confirmation screen, and that nothing can be taken out of it. */
class GuiTest {

    /**
     * The exact upload block of the default config.yml, used as the search text when the upload
     * test swaps in an enabled endpoint.
     */
    private static final String UPLOAD_OFF = "upload:\n  enabled: false\n  endpoint: https://api.reports-service.example/v1/reports\n  api-token: ''";

    /** Alice (an operator) is online in a world of 12 chunks, 2 zombies and 3 cows. */
    private static TestServer start(String... configReplacements) {
        // Alice is the only operator, and the world's 2 zombies and 3 cows give 5 entities before
        // anyone joins.
        TestServer s = TestServer.start("ops.txt", "Alice\n",
                "worlds.yml", "world: {seed: 7, chunks: 12, entities: {ZOMBIE: 2, COW: 3}}\n",
                "plugins/ServerDoctor/config.yml", TestServer.config(configReplacements));
        // Alice joins before the test runs, because every GUI command is run as her.
        s.run("join Alice");
        return s;
    }

    /** Alice opens the dashboard and clicks one of its slots. */
    private static void clickDashboard(TestServer s, int slot) {
        // The click is only sent after the open line appears, so it lands on the dashboard and not
        // on an inventory that is not open yet.
        s.run("as Alice tm gui");
        s.await("[Alice] opened \"Server Doctor\" (36 slots)");
        s.run("click Alice " + slot);
    }

    /** Waits until the main thread has finished what it was doing, so a task a click scheduled has run. */
    private static void settle(TestServer s) {
        // Assertions that expect nothing to happen call this first, so they cannot pass merely
        // because a scheduled task has not run yet.
        s.server.advanceTicks(1);
    }

    private static void has(TestServer s, String line) {
        // The message is built lazily, so s.text() is only read when the assertion fails.
        assertTrue(s.output().contains(line), () -> "No line \"" + line + "\" in:\n" + s.text());
    }

    @Test
    void dashboardShowsEveryButtonToPlayersOnly() {
        try (TestServer s = start()) {
            s.run("as Alice tm gui");
            has(s, "[Alice] opened \"Server Doctor\" (36 slots)");
            for (String item : new String[] {"10: GRASS_BLOCK \"Server Audit\"", "12: BOOK \"Plugin Doctor\"",
                    "14: PAPER \"Config Validator\"", "16: CLOCK \"Lag Analyzer\"", "19: TNT \"Crash Analyzer\"",
                    "21: SHIELD \"Security Scanner\"", "23: COMPARATOR \"Benchmark\"", "25: WRITTEN_BOOK \"HTML Report\"",
                    "30: CHEST \"Upload Report\"", "32: REPEATER \"Reload Settings\"", "35: BARRIER \"Close\""}) {
                // Each button line shows slot, material and title, followed by " | " and its lore.
                assertTrue(s.text().contains("[Alice]   slot " + item + " | "), item);
            }
            // Every other slot is a filler pane.
            assertEquals(36, s.output().stream().filter(l -> l.startsWith("[Alice]   slot ")).count());
            // 36 slots minus 11 buttons leaves 25 filler panes.
            assertEquals(25, s.output().stream().filter(l -> l.contains(": BLACK_STAINED_GLASS_PANE \" \"")).count());

            // Run at the console, the command is refused and no inventory opens.
            s.run("tm gui");
            has(s, "ServerDoctor » Only players can use this command.");
            assertFalse(s.text().contains("opened"));
        }
    }

    @Test
    void disabledGuiModuleOpensNothing() {
        // The replacement switches off only the gui entry under modules.
        try (TestServer s = start("  gui:\n    enabled: true", "  gui:\n    enabled: false")) {
            s.run("as Alice tm gui");
            has(s, "[Alice] ServerDoctor » This module is disabled in config.yml.");
            assertFalse(s.text().contains("opened"));
        }
    }

    @Test
    void auditAndReportButtonsRunTheirCommandForThePlayer() throws Exception {
        try (TestServer s = start()) {
            // Each pair holds a slot and the start of the line its command sends to Alice.
            // Entities: 6 is one more than the 5 mobs listed in worlds.yml while Alice is online.
            String[][] buttons = {
                    {"10", "[Alice] Plugins: 1/1 | Players: 1 | Chunks: 12 | Entities: 6"},
                    {"25", "[Alice] ServerDoctor » Report saved to " + TestServer.FOLDER.resolve("plugins/ServerDoctor/reports")}};
            for (String[] button : buttons) {
                clickDashboard(s, Integer.parseInt(button[0]));
                s.await("[Alice] closed \"Server Doctor\"");
                String line = s.await(button[1]);
                // The awaited line must start with the expected text; the audit line continues
                // with the uptime and the report line with the file name.
                assertTrue(line.startsWith(button[1]), line);
            }
            try (var reports = Files.list(TestServer.FOLDER.resolve("plugins/ServerDoctor/reports"))) {
                // The report button writes exactly one HTML file into the reports folder.
                assertEquals(1, reports.filter(p -> p.toString().endsWith(".html")).count());
            }
        }
    }

    @Test
    void closeButtonClosesAndNoItemCanBeTaken() {
        try (TestServer s = start()) {
            // A filler click neither closes the dashboard nor lets the item be taken, so the
            // dashboard is still open for the next click.
            clickDashboard(s, 0); // a filler pane
            settle(s);
            assertFalse(s.text().contains("took"), s.text());
            assertFalse(s.text().contains("closed"), s.text());

            // The button is clicked directly, with no reopen, because the filler click left the
            // dashboard open.
            s.run("click Alice 10"); // a button: the audit runs, the button stays
            s.await("[Alice] closed \"Server Doctor\"");
            assertFalse(s.text().contains("took"), s.text());

            clickDashboard(s, 35);
            s.await("[Alice] closed \"Server Doctor\"");
            settle(s);
            assertFalse(s.text().contains("took"), s.text());
            // After Close there is no open inventory left to click into.
            s.run("click Alice 0");
            has(s, "[Alice] has no inventory open");
        }
    }

    @Test
    void settingsAsksFirstThenReloads() throws Exception {
        try (TestServer s = start()) {
            clickDashboard(s, 32);
            s.await("[Alice] opened \"Reload the configuration?\" (27 slots)");
            has(s, "[Alice]   slot 11: LIME_CONCRETE \"Confirm\" | Go ahead");
            has(s, "[Alice]   slot 15: RED_CONCRETE \"Cancel\" | Go back without doing anything");

            // Slot 13 is neither button, so the confirmation screen stays open.
            s.run("click Alice 13"); // neither confirm nor cancel
            settle(s);
            assertFalse(s.text().contains("closed") || s.text().contains("took"), s.text());

            s.run("click Alice 15");
            s.await("[Alice] closed \"Reload the configuration?\"");
            settle(s);
            // Cancel closes the screen without starting a reload.
            assertFalse(s.text().contains("Reloading") || s.text().contains("reloaded"), s.text());

            // Confirming reloads config.yml from disk, so the change below takes effect.
            Path config = TestServer.FOLDER.resolve("plugins/ServerDoctor/config.yml");
            // The gui module is disabled on disk while the plug-in still runs with the old
            // setting, so only a real reload from disk can make the final command refuse.
            Files.writeString(config, Files.readString(config).replace("  gui:\n    enabled: true", "  gui:\n    enabled: false"));
            clickDashboard(s, 32);
            s.await("[Alice] opened \"Reload the configuration?\"");
            s.run("click Alice 11");
            s.await("[Alice] ServerDoctor » Configuration reloaded.");
            has(s, "[Alice] closed \"Reload the configuration?\"");
            has(s, "[Alice] ServerDoctor » Reloading configuration...");
            s.run("as Alice tm gui");
            has(s, "[Alice] ServerDoctor » This module is disabled in config.yml.");
        }
    }

    @Test
    void uploadConfirmSaysUploadIsDisabled() {
        try (TestServer s = start()) {
            clickDashboard(s, 30);
            s.await("[Alice] opened \"Upload a new report?\" (27 slots)");
            s.run("click Alice 11");
            s.await("[Alice] Report upload is disabled. Set upload.enabled in config.yml.");
            has(s, "[Alice] closed \"Upload a new report?\"");
            assertFalse(s.text().contains("Generating"), s.text());
        }
    }

    @Test
    void uploadConfirmGeneratesAndUploadsAReport(@TempDir Path webFolder) throws Exception {
        WebStandIn web = WebStandIn.start(0, webFolder.toFile());
        // The upload block is replaced by one that points at the local server with the token
        // tok-42.
        try (TestServer s = start(UPLOAD_OFF, "upload:\n  enabled: true\n  endpoint: http://127.0.0.1:" + web.port()
                + "/reports\n  api-token: 'tok-42'")) {
            clickDashboard(s, 30);
            s.await("[Alice] opened \"Upload a new report?\"");
            s.run("click Alice 11");
            // The upload result line includes the local server's address followed by /reports/.
            s.await("[Alice] Report uploaded: http://127.0.0.1:" + web.port() + "/reports/");
            has(s, "[Alice] ServerDoctor » Generating report...");
            // The first POST the server received is the upload; it must carry the bearer token and
            // an HTML body.
            WebStandIn.Request post = web.received().stream().filter(r -> r.method().equals("POST")).findFirst().orElseThrow();
            assertEquals("/reports", post.path());
            assertEquals("Bearer tok-42", post.headers().get("authorization"));
            assertTrue(post.body().contains("<html"), post.body());
        } finally {
            // The web server is stopped in finally, so its port is released even when an assertion
            // fails.
            web.stop();
        }
    }
}
