/*
 * Checks the work the plug-in starts by itself: timed audits and their low-score notices,
 * filtering of notices by severity and repetition, a scheduled task that replaces the audit,
 * repeated update checks against a local JSON feed, and jobs run at start-up. Time moves by
 * advancing the server's tick counter through advance(), which also moves the output mark so each
 * wait sees only lines printed afterwards. When a job must not happen, settle() sleeps before the
 * absence is asserted. Settings change mid-test by rewriting config.yml and issuing /tm reload.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.brivilix.serverdoctor.models.Severity;
import com.brivilix.serverdoctor.services.NotificationService;

import org.junit.jupiter.api.Test;

import standin.WebStandIn;

/** The jobs nobody types: periodic audit or scheduled task, notifications, update checks, start-up runs. */
class SchedulerTest {

    private static final String CONFIG = "plugins/ServerDoctor/config.yml";
    /**
     * With this setting the tests advance 1200 ticks, one minute at 20 ticks per second, and
     * expect an audit.
     */
    private static final String EVERY_MINUTE = "auto-scan-interval: 1";
    /**
     * Start of the console line of a finished audit; score() reads the number that follows it.
     */
    private static final String AUDITED = "Server audit complete. Overall score: ";

    /** Moves the clock, looking only at the lines printed from now on. */
    private static void advance(TestServer s, long ticks) {
        // The empty line runs only to move the output mark to the end.
        s.run("");
        s.server.advanceTicks(ticks);
    }

    /** Lets a job that should not run have time to show up. */
    private static void settle() throws InterruptedException {
        // One second is the margin given to a worker thread to print before an absence is
        // asserted.
        Thread.sleep(1000);
    }

    private static long score(String auditedLine) {
        // The score may print with decimals; rounding turns 57.6 into 58, the whole number the
        // notice shows.
        return Math.round(Double.parseDouble(auditedLine.substring(auditedLine.indexOf(AUDITED) + AUDITED.length()).strip()));
    }

    @Test
    void lowAuditScoreReachesOnlineAdminsAndConsole() {
        // Admin is an operator through ops.txt, and warn-threshold 101 sits above any score out of
        // 100, so every scheduled audit sends a notice.
        try (TestServer s = TestServer.start("ops.txt", "Admin\n", CONFIG,
                TestServer.config("auto-scan-interval: 60", EVERY_MINUTE, "warn-threshold: 60", "warn-threshold: 101"))) {
            s.run("join Admin");
            s.run("join Bob");
            advance(s, 1200);
            long score = score(s.await(AUDITED));
            // Severity follows the score: under 40 is CRITICAL, under 60 is ERROR, and anything
            // else is WARN, so a score of 45 gives ERROR.
            String severity = score < 40 ? "CRITICAL" : score < 60 ? "ERROR" : "WARN";
            String notice = "[" + severity + "] Scheduled audit scored " + score + "/100, under the warning threshold of 101.";
            s.await("[Admin] ServerDoctor » " + notice);
            // The console copy must match exactly and ends with a pointer to /tm audit show.
            s.await(l -> l.equals("ServerDoctor » " + notice + " Run /tm audit show for details."), "the console notice");
            // Bob is not an operator, so nothing is sent to him.
            assertFalse(s.text().contains("[Bob]"), s.text());
        }
    }

    @Test
    void noticesUnderMinSeverityOrRepeatedWithinTheCooldownAreHeldBack() {
        try (TestServer s = TestServer.start("ops.txt", "Admin\n", CONFIG, TestServer.config("min-severity: WARN", "min-severity: ERROR"))) {
            s.run("join Admin");
            NotificationService notices = ServerDoctorPlugin.getInstance().getNotificationService();
            // WARN is below ERROR and is dropped, and the second identical ERROR falls inside the
            // cooldown and is dropped too, which leaves two notices, each sent to Admin and then
            // to the console.
            notices.notify(Severity.WARN, "Disk 90% full");
            notices.notify(Severity.ERROR, "Disk 95% full");
            notices.notify(Severity.ERROR, "Disk 95% full");
            notices.notify(Severity.CRITICAL, "Disk 99% full");
            assertEquals(List.of("[Admin] ServerDoctor » [ERROR] Disk 95% full", "ServerDoctor » [ERROR] Disk 95% full",
                    "[Admin] ServerDoctor » [CRITICAL] Disk 99% full", "ServerDoctor » [CRITICAL] Disk 99% full"),
                    s.output().stream().filter(l -> l.contains("Disk")).toList());
        }
    }

    @Test
    void scheduledTaskRunsInsteadOfTheAudit() {
        // Enabling scheduled with task doctor turns the one-minute run into a Plugin Doctor scan
        // instead of an audit.
        try (TestServer s = TestServer.start(CONFIG, TestServer.config("auto-scan-interval: 60", EVERY_MINUTE,
                "scheduled:\n  enabled: false", "scheduled:\n  enabled: true", "task: audit", "task: doctor"))) {
            advance(s, 1200);
            s.await("Plugin Doctor scan complete. Found 0 issues.");
            assertFalse(s.text().contains(AUDITED), s.text());
        }
    }

    @Test
    void updateCheckRepeatsEveryCheckInterval() throws Exception {
        Path dir = TestServer.FOLDER.resolveSibling("web-schedule");
        Files.createDirectories(dir);
        // The feed lists ServerDoctor at 2.0.0, which the check counts as one available update.
        Files.writeString(dir.resolve("feed.json"), "{\"components\": [{\"name\": \"ServerDoctor\", \"version\": \"2.0.0\"}]}");
        WebStandIn web = WebStandIn.start(0, dir.toFile());
        // auto-scan-interval 0 keeps audits out of the output, check-interval goes from 6 to 2,
        // and the feed URL points at the local listener.
        try (TestServer s = TestServer.start(CONFIG, TestServer.config("auto-scan-interval: 60", "auto-scan-interval: 0",
                "check-interval: 6", "check-interval: 2", "    url: ''", "    url: 'http://127.0.0.1:" + web.port() + "/feed.json'"))) {
            // advance moves the mark once, and the second 72,000 ticks follow without moving it,
            // so the wait sees lines from both; 72,000 ticks is an hour at 20 ticks per second.
            advance(s, 72_000);
            s.server.advanceTicks(72_000);
            s.await("Update check complete. 1 update(s) available.");
            settle();
            // After settling, exactly one fetch has reached the feed.
            assertEquals(1, web.received().size(), web.received().toString());

            // A further 144,000 ticks must bring a second check and a second GET of the feed.
            advance(s, 2 * 72_000);
            s.await("Update check complete.");
            assertEquals(2, web.received().size(), web.received().toString());
            assertEquals("GET /feed.json", web.received().get(1).method() + " " + web.received().get(1).path());
        } finally {
            web.stop();
        }
    }

    @Test
    void startUpRunsBenchmarkConfigValidationAndCrashAnalysisWhenAsked() throws Exception {
        try (TestServer s = TestServer.start("crash-reports/crash-1.txt", "---- Minecraft Crash Report ----\n",
                "crash-reports/crash-2.txt", "---- Minecraft Crash Report ----\n", CONFIG,
                TestServer.config("run-on-start: false", "run-on-start: true", "validate-on-enable: false", "validate-on-enable: true"))) {
            // No run has moved the output mark yet, so these waits also see lines printed while
            // the server was starting.
            s.await("Benchmark complete. Score: ");
            s.await("Config validation complete. Found ");
            s.await("Crash analysis complete. Analyzed 2 reports.");
        }
        // Off: one worker thread, so the audit typed after start runs after anything queued at start.
        try (TestServer s = TestServer.start("crash-reports/crash-1.txt", "---- Minecraft Crash Report ----\n", CONFIG,
                TestServer.config("async-thread-pool-size: 2", "async-thread-pool-size: 1", "auto-analyze: true", "auto-analyze: false"))) {
            // Reading the log file after the audit line checks what was written to the log, not
            // only what was printed.
            s.run("tm audit").await(AUDITED);
            String log = Files.readString(TestServer.FOLDER.resolve("plugins/ServerDoctor/logs/server-doctor.log"));
            assertTrue(log.contains(AUDITED), log);
            assertFalse(log.contains("Benchmark complete") || log.contains("Config validation complete")
                    || log.contains("Crash analysis complete"), log);
        }
    }

    @Test
    void scheduleFollowsReloadsOutlastsAFailedOneAndEndsAtDisable() throws Exception {
        String config = TestServer.config("auto-scan-interval: 60", EVERY_MINUTE);
        try (TestServer s = TestServer.start(CONFIG, config)) {
            // Interval 0 switches the timed audit off once reloaded.
            TestServer.write(CONFIG, config.replace(EVERY_MINUTE, "auto-scan-interval: 0"));
            s.run("tm reload").await("Configuration reloaded.");
            advance(s, 1200);
            settle();
            assertFalse(s.text().contains(AUDITED), s.text());

            TestServer.write(CONFIG, config);
            s.run("tm reload").await("Configuration reloaded.");
            advance(s, 1200);
            // Restoring the one-minute interval and reloading brings audits back.
            s.await(AUDITED);

            // A reload that fails keeps the settings in force, and the schedule runs on with them.
            TestServer.write(CONFIG, "general: [broken\n");
            s.run("tm reload").await("Reload failed");
            advance(s, 1200);
            // The audit still arrives a minute later.
            s.await(AUDITED);

            // Called directly: the stand-in cancels a disabled plug-in's tasks itself when it shuts down.
            ((ServerDoctorPlugin) s.server.getPluginManager().getPlugin("ServerDoctor")).onDisable();
            // After onDisable, no further audit may appear.
            advance(s, 1200);
            settle();
            assertFalse(s.text().contains(AUDITED), s.text());
        }
    }
}
