/*
 * Checks the messages an operator gets on joining after an audit or an update check, and that
 * non-operators and disabled settings get none. Audits run at the console and their score is read
 * from the output. Update checks read a JSON feed served by WebStandIn from a temporary folder,
 * and a later check rewrites that feed. Config overrides are search-and-replace pairs applied to
 * the default config.yml; the two notify-on-join search strings include the following text,
 * because the key occurs twice.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

/** What an admin is told on joining: a last audit under warn-threshold, and updates the last check found. */
class JoinNoticeTest {

    /**
     * "notify-on-join: true" appears in more than one section, so the following comment line picks
     * out the audit one.
     */
    private static final String AUDIT_ON_JOIN = "notify-on-join: true\n    # Scores under this";
    /**
     * Followed by "user-agent", the same key text picks out the update-check section.
     */
    private static final String UPDATES_ON_JOIN = "notify-on-join: true\n    user-agent";

    private static TestServer start(String... configReplacements) {
        return TestServer.start("ops.txt", "Alice\n", "worlds.yml", "world: {seed: 3, chunks: 5, entities: {COW: 2}}\n",
                "plugins/ServerDoctor/config.yml", TestServer.config(configReplacements));
    }

    /** Runs /tm audit at the console and returns the overall score it printed. */
    private static String audit(TestServer s) {
        s.run("tm audit");
        // The first number after "Overall: " is captured; the method then waits for "Completed in"
        // so the audit has finished before anyone joins.
        Matcher m = Pattern.compile("Overall: (\\d+)/100").matcher(s.await("Overall: "));
        assertTrue(m.find());
        s.await("Completed in");
        return m.group(1);
    }

    /** A feed naming this plug-in at the given version. */
    private static void feed(Path folder, String version) throws Exception {
        // The feed lists ServerDoctor at the given version and Paper at 1.20.4; with 9.9.9 the
        // check expects "Updates (1)", and with 1.0.0 "Everything is up to date."
        Files.writeString(folder.resolve("feed.json"), "{\"components\":[{\"name\":\"ServerDoctor\",\"version\":\"" + version
                + "\",\"category\":\"RECOMMENDED\",\"download\":\"https://downloads.example/sd\",\"notes\":\"Fixes\"},"
                + "{\"name\":\"Paper\",\"version\":\"1.20.4\",\"category\":\"OPTIONAL\",\"download\":\"\",\"notes\":\"\"}]}");
    }

    @Test
    void adminJoiningAfterAnAuditUnderTheThresholdIsTold() {
        // A threshold of 101 puts every score from 0 to 100 under it, so any audit triggers the
        // notice.
        try (TestServer s = start("warn-threshold: 60", "warn-threshold: 101")) {
            s.run("join Alice");
            assertFalse(s.text().contains("last audit"), s.text()); // no audit yet
            String score = audit(s);
            // Alice leaves and joins again, because the notice is sent on joining and her first
            // join came before any audit.
            s.run("quit Alice");
            s.run("join Alice");
            assertTrue(s.output().contains("[Alice] ServerDoctor » The last audit scored " + score
                    + "/100. Run /tm audit show for details."), s.text());
            // Bob is not in ops.txt, so he gets no message at all.
            s.run("join Bob"); // not an operator: no toolmetry.admin
            assertFalse(s.text().contains("[Bob]"), s.text());
        }
    }

    @Test
    void auditAtOrAboveTheThresholdIsNotMentioned() {
        try (TestServer s = start()) {
            int score = Integer.parseInt(audit(s));
            // With the default threshold of 60, the notice is silent only if the audit reaches at
            // least 60.
            assertTrue(score >= 60, "this world should audit at 60 or more, got " + score);
            s.run("join Alice");
            assertFalse(s.text().contains("last audit"), s.text());
        }
    }

    @Test
    void adminJoiningAfterAnUpdateCheckFoundUpdatesIsTold(@TempDir Path web) throws Exception {
        feed(web, "9.9.9");
        WebStandIn feed = WebStandIn.start(0, web.toFile());
        // The empty feed URL in the default config is replaced with the local feed.
        try (TestServer s = start("    url: ''", "    url: 'http://127.0.0.1:" + feed.port() + "/feed.json'")) {
            s.run("tm update");
            s.await("Updates (1)");
            s.run("join Alice");
            assertTrue(s.output().contains("[Alice] ServerDoctor » 1 update(s) available. Run /tm update for details."), s.text());

            // A later check that finds everything up to date replaces the list the notice reads.
            feed(web, "1.0.0");
            s.run("tm update");
            s.await("Everything is up to date.");
            s.run("quit Alice");
            s.run("join Alice");
            assertFalse(s.text().contains("update(s) available"), s.text());
        } finally {
            feed.stop();
        }
    }

    @Test
    void notifyOnJoinOffTellsNothing(@TempDir Path web) throws Exception {
        feed(web, "9.9.9");
        WebStandIn feed = WebStandIn.start(0, web.toFile());
        // Both notices would fire here: threshold 101 and a feed with an update. Only the two
        // notify-on-join settings turned off keep Alice's join silent.
        try (TestServer s = start("warn-threshold: 60", "warn-threshold: 101", AUDIT_ON_JOIN, AUDIT_ON_JOIN.replace("true", "false"),
                UPDATES_ON_JOIN, UPDATES_ON_JOIN.replace("true", "false"),
                "    url: ''", "    url: 'http://127.0.0.1:" + feed.port() + "/feed.json'")) {
            audit(s);
            s.run("tm update");
            s.await("Updates (1)");
            s.run("join Alice");
            assertFalse(s.text().contains("[Alice]"), s.text());
        } finally {
            feed.stop();
        }
    }
}
