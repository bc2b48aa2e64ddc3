/*
 * Exercises /tm webhook and the posts the plugin sends to a webhook, with a WebStandIn on a free
 * port as the receiving end. Posts are checked by scanning what that server received, and
 * awaitPost polls because a post can arrive after the console line the test waits for. The tests
 * cover storing, masking, testing and clearing the URL, a refused connection, and report
 * forwarding with the start-up and shutdown alerts.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.WebStandIn;

/** /tm webhook, the reports forwarded to Discord and the start-up and shutdown alerts. */
class WebhookTest {

    private static final String CONFIG = "plugins/ServerDoctor/config.yml";
    private WebStandIn web;
    private String hook;

    @BeforeEach
    void startWeb() throws Exception {
        web = WebStandIn.start(0, TestServer.FOLDER.resolveSibling("web-hook").toFile());
        // 61 characters after the host, so the status masks it.
        hook = "http://127.0.0.1:" + web.port() + "/api/webhooks/123456789/SECRET-TOKEN-abcdefgh";
    }

    @AfterEach
    void stopWeb() {
        web.stop();
    }

    /** The first POST to the webhook whose body matches, waiting up to 30 s. */
    private String awaitPost(Predicate<String> body, String what) throws InterruptedException {
        // Polls every 20 ms for up to 30 s and rescans the whole received list each time, so posts
        // may arrive in any order and one post can satisfy several calls; only POSTs under
        // /api/webhooks/ count.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (WebStandIn.Request r : web.received())
                if (r.method().equals("POST") && r.path().startsWith("/api/webhooks/") && body.test(r.body())) return r.body();
            Thread.sleep(20);
        }
        // fail throws, so nothing is returned; its generic type only lets the call stand as the
        // return, and the message lists every request seen.
        return fail("No webhook post with " + what + " in " + web.received());
    }

    private static String configFile() throws Exception {
        return Files.readString(TestServer.FOLDER.resolve(CONFIG));
    }

    @Test
    void webhookIsShownStoredTestedAndTurnedOff() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("tm webhook").await("Discord webhook is not configured.");
            s.run("tm webhook test").await("No webhook URL configured");

            // A URL that isn't http or https is rejected and never reaches the config file.
            s.run("tm webhook ftp://x").await("Invalid URL. Must start with https:// or http://");
            s.run("tm webhook").await("not configured");
            assertFalse(configFile().contains("ftp://x"));

            s.run("tm webhook " + hook).await("Discord webhook URL set!");
            assertTrue(configFile().contains(hook), configFile());
            s.run("tm webhook").await("Status: enabled");
            String shown = s.await("URL: ");
            // With a five-digit port the first 40 characters end at "/api/webhooks/1234" and the
            // last 8 are "abcdefgh", so the token stays hidden; another port length shifts the cut
            // but not the check.
            assertEquals("URL: " + hook.substring(0, 40) + "..." + hook.substring(hook.length() - 8), shown);
            assertFalse(shown.contains("SECRET-TOKEN"), shown);

            s.run("tm webhook test").await("Test message sent!");
            String body = awaitPost(b -> b.contains("\"title\":\"Test message\""), "the test message");
            assertTrue(body.contains("\"username\":\"Server Doctor\""), body);

            s.run("tm webhook off").await("Discord webhook disabled.");
            assertFalse(configFile().contains(hook), configFile());
            s.run("tm webhook").await("Discord webhook is not configured.");
            s.run("tm webhook test").await("No webhook URL configured");
        }
    }

    @Test
    void testToAnUnreachableWebhookFails() throws Exception {
        WebStandIn closed = WebStandIn.start(0, TestServer.FOLDER.resolveSibling("web-closed").toFile());
        // Stopping at once leaves a port with nothing listening, so the test send meets
        // "Connection refused".
        closed.stop();
        try (TestServer s = TestServer.start()) {
            s.run("tm webhook http://127.0.0.1:" + closed.port() + "/api/webhooks/1/x").await("URL set");
            s.run("tm webhook test").await("Sending test message...");
            String failed = s.await("Test failed: ");
            assertTrue(failed.contains("Connection refused"), failed);
            assertFalse(s.text().contains("Test message sent!"), s.text());
        }
    }

    @Test
    void reportsAreForwardedAndStartAndStopAreAnnounced() throws Exception {
        // The webhook is in the config before start, so the start-up alert is posted while the
        // plugin enables.
        try (TestServer s = TestServer.start(CONFIG, TestServer.config("webhook-url: ''", "webhook-url: '" + hook + "'"))) {
            String started = awaitPost(b -> b.contains("\"title\":\"Plugin Enabled\""), "the start-up alert");
            assertTrue(started.contains("**Version:** 1.0.0") && started.contains("**Server:** Paper (1.20.4)"), started);

            s.run("tm audit");
            // The score is read from the console so the posted embed can be compared with it.
            Matcher score = Pattern.compile("Overall: (\\d+)/100").matcher(s.await("Overall: "));
            assertTrue(score.find());
            String audit = awaitPost(b -> b.contains("\"title\":\"/audit\"") && b.contains("Requested by CONSOLE"), "/audit");
            assertTrue(audit.contains("**Overall: " + score.group(1) + "/100**"), audit);

            // Each report is titled with its standalone command; /tm config's is configvalidate.
            List<String> commands = List.of("lag", "doctor", "security", "crash all", "config", "benchmark");
            // All commands run before any wait, which works because awaitPost scans every received
            // request; "crash all" keeps only its first word, giving "/crash".
            for (String command : commands) s.run("tm " + command);
            for (String command : commands) {
                String title = "/" + (command.equals("config") ? "configvalidate" : command.split(" ")[0]);
                awaitPost(b -> b.contains("\"title\":\"" + title + "\"") && b.contains("Requested by CONSOLE"), title);
            }
        }
        // Awaited after the try block: closing the server disables the plugin, which sends this
        // alert, and the web server runs until stopWeb.
        String stopped = awaitPost(b -> b.contains("\"title\":\"Plugin Disabled\""), "the shutdown alert");
        assertTrue(stopped.contains("Server Doctor shutting down"), stopped);
    }
}
