/*
 * Checks /tm update against a JSON feed that a WebStandIn serves from a web-update folder beside
 * the test server folder. The web server starts before each test on a free port, because the feed
 * URL written into the config is built from that port. The first test restarts the server with an
 * extra plugin jar and checks the listed updates and the request sent. The second keeps one server
 * running and edits the feed file, then the config, to reach each other answer.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.WebStandIn;

/** /tm update against a feed served by the web stand-in. */
class UpdateCheckerTest {

    private static final String CONFIG = "plugins/ServerDoctor/config.yml";
    private final Path webDir = TestServer.FOLDER.resolveSibling("web-update");
    private WebStandIn web;

    @BeforeEach
    void startWeb() throws Exception {
        Files.createDirectories(webDir);
        // Port 0 lets the system pick a free port, which web.port() reads back; a new instance per
        // test keeps received() to this test's requests only.
        web = WebStandIn.start(0, webDir.toFile());
    }

    @AfterEach
    void stopWeb() {
        web.stop();
    }

    private void feed(String components) throws Exception {
        // Wraps the entries in a components array, so feed("{...}") writes {"components":
        // [{...}]}.
        Files.writeString(webDir.resolve("feed.json"), "{\"components\": [" + components + "]}");
    }

    private String config(String url) {
        return TestServer.config("user-agent: Sample-Server-Doctor", "user-agent: Doctor-Test/2", "    url: ''", "    url: '" + url + "'");
    }

    @Test
    void updateListsInstalledComponentsWithANewerVersion() throws Exception {
        // Installed are ServerDoctor 1.0.0, Paper 1.20.4 and Dummy 0.1, so only the first two
        // entries are newer: Dummy's version matches and NotInstalled has no installed
        // counterpart, giving "Updates (2)".
        feed("""
                {"name": "ServerDoctor", "version": "1.1.0", "category": "security",
                 "download": "https://example.invalid/sd-1.1.0.jar", "notes": "Fixes the report upload"},
                {"name": "Paper", "version": "1.20.6", "category": "recommended"},
                {"name": "Dummy", "version": "0.1", "category": "feature"},
                {"name": "NotInstalled", "version": "9.9", "category": "optional"}""");
        TestServer.clean();
        TestServer.pluginJar("Dummy", "name: Dummy\nversion: '0.1'\nmain: com.brivilix.serverdoctor.DummyPlugin\napi-version: '1.20'\n");
        TestServer.write(CONFIG, config("http://127.0.0.1:" + web.port() + "/feed.json"));
        try (TestServer s = TestServer.restart()) {
            s.run("tm update").await("Updates (2)");
            s.await("• ServerDoctor 1.0.0 → 1.1.0 [SECURITY]");
            s.await("Fixes the report upload");
            s.await("→ https://example.invalid/sd-1.1.0.jar");
            s.await("• Paper 1.20.4 → 1.20.6 [RECOMMENDED]");
            assertFalse(s.text().contains("Dummy") || s.text().contains("NotInstalled"), s.text());

            WebStandIn.Request get = web.received().get(0);
            assertEquals("GET /feed.json", get.method() + " " + get.path());
            // The value comes from the swapped user-agent line, so this proves the configured
            // agent is sent rather than the default.
            assertEquals("Doctor-Test/2", get.headers().get("user-agent"));
        }
    }

    @Test
    void updateSaysUpToDateOrThatTheFeedCannotBeRead() throws Exception {
        feed("{\"name\": \"ServerDoctor\", \"version\": \"1.0.0\"}, {\"name\": \"Paper\", \"version\": \"1.20.4\"}");
        try (TestServer s = TestServer.start(CONFIG, config("http://127.0.0.1:" + web.port() + "/feed.json"))) {
            s.run("tm update").await("Everything is up to date.");
            assertFalse(s.text().contains("Updates ("), s.text());

            Files.writeString(webDir.resolve("feed.json"), "{\"plugins\": []}");
            s.run("tm update").await("Could not check for updates: the feed has no components list");

            Files.delete(webDir.resolve("feed.json"));
            s.run("tm update").await("Could not check for updates: the feed answered HTTP 404");

            TestServer.write(CONFIG, TestServer.config());
            s.run("tm reload").await("Configuration reloaded.");
            s.run("tm update").await("Could not check for updates: modules.update-checker.url is not set");
            // Three requests come from the three earlier runs; the run without a URL sends none.
            assertEquals(3, web.received().size(), "no request without a URL");
        }
    }
}
