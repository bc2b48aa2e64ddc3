/*
 * Drives /tm report on a fresh server per test and checks what it leaves behind: the folder and
 * name of the report, its HTML and the score of the audit run before it, gzip output, how many
 * older reports survive under max-history and keep-history, and upload over HTTP. Each test builds
 * its config by text replacement on the bundled config.yml, starts TestServer with it, and reads
 * the saved path back from the console through report(). Settings change mid-test by rewriting
 * config.yml and running /tm reload.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import standin.WebStandIn;

/** /tm report: where the report goes, compression, history and upload. */
class ReportServiceTest {

    private static final String CONFIG = "plugins/ServerDoctor/config.yml";

    /** Runs /tm report and returns the file named in "Report saved to FILE". */
    private static File report(TestServer s) {
        // Waiting for the start notice first means the saved line found next belongs to this run,
        // and run() has already moved the output mark past older reports.
        s.run("tm report").await("Generating report...");
        String saved = s.await("Report saved to ");
        // 16 is the length of "Report saved to ", so the substring starts at the path, and strip
        // drops any trailing spaces.
        return new File(saved.substring(saved.indexOf("Report saved to ") + 16).strip());
    }

    private static List<String> reportsIn(String dir) {
        // list() gives null when the folder does not exist yet; that becomes an empty list rather
        // than an exception.
        String[] names = TestServer.FOLDER.resolve("plugins/ServerDoctor/" + dir).toFile().list();
        return names == null ? List.of() : List.of(names);
    }

    @Test
    void reportIsWrittenToTheOutputDirectoryWithTheLastAudit() throws Exception {
        try (TestServer s = TestServer.start(CONFIG, TestServer.config("output-directory: reports", "output-directory: out/html"))) {
            s.run("tm audit");
            // Captures the audit's overall score, say 87, so the report can later be searched for
            // ">87</div>" in its score block.
            Matcher m = Pattern.compile("Overall: (\\d+)/100").matcher(s.await("Overall: "));
            assertTrue(m.find());
            // Waiting for Completed makes sure the audit has finished before the report is
            // requested, so the report can carry its score.
            s.await("Completed");

            File file = report(s);
            assertEquals(TestServer.FOLDER.resolve("plugins/ServerDoctor/out/html"), file.toPath().getParent());
            // The name must be report-, then eight, six and three digits joined by hyphens, then
            // .html.
            assertTrue(file.getName().matches("report-\\d{8}-\\d{6}-\\d{3}\\.html"), file.getName());
            String html = Files.readString(file.toPath());
            assertTrue(html.startsWith("<!DOCTYPE html>"), html);
            assertTrue(html.contains("<span class=\"meta-value\">Paper</span>"), html);
            assertTrue(Pattern.compile(">" + m.group(1) + "</div>\\s*<div class=\"score-label\">Overall Health").matcher(html).find(), html);
        }
    }

    @Test
    void compressedReportIsGzippedHtml() throws Exception {
        try (TestServer s = TestServer.start(CONFIG, TestServer.config("compress: false", "compress: true"))) {
            File file = report(s);
            assertTrue(file.getName().endsWith(".html.gz"), file.getName());
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(html.startsWith("<!DOCTYPE html>") && html.strip().endsWith("</html>"), html);
            }
        }
    }

    @Test
    void historyKeepsMaxHistoryReportsOrOnlyTheNewest() {
        // max-history drops from 50 to 2, so the third report pushes out the first.
        String config = TestServer.config("max-history: 50", "max-history: 2");
        try (TestServer s = TestServer.start(CONFIG, config)) {
            File first = report(s);
            File second = report(s);
            File third = report(s);
            assertEquals(List.of(second.getName(), third.getName()), reportsIn("reports").stream().sorted().toList());
            assertTrue(!first.exists() && third.exists());

            // With keep-history off after the reload, the next report must leave only itself, even
            // though two older reports are on disk.
            TestServer.write(CONFIG, config.replace("keep-history: true", "keep-history: false"));
            s.run("tm reload").await("Configuration reloaded.");
            File newest = report(s);
            assertEquals(List.of(newest.getName()), reportsIn("reports"));
        }
    }

    @Test
    void reportIsUploadedWithTheApiTokenWhenAutoUploadIsOn() throws Exception {
        // The listener's folder sits beside the server folder, so TestServer.start, which empties
        // only the server folder, leaves it alone; the port in use is read back through port().
        WebStandIn web = WebStandIn.start(0, TestServer.FOLDER.resolveSibling("web-upload").toFile());
        // Turns the upload section on and points it at the local listener with the token tok-42;
        // auto-upload is switched on only later.
        String config = TestServer.config("enabled: false\n  endpoint: https://api.reports-service.example/v1/reports\n  api-token: ''",
                "enabled: true\n  endpoint: http://127.0.0.1:" + web.port() + "/reports\n  api-token: 'tok-42'");
        try (TestServer s = TestServer.start(CONFIG, config)) {
            report(s);
            // While auto-upload is still false, a report must send no request at all.
            assertEquals(List.of(), web.received(), "auto-upload is off");

            TestServer.write(CONFIG, config.replace("auto-upload: false", "auto-upload: true"));
            s.run("tm reload").await("Configuration reloaded.");
            File file = report(s);
            s.await("Report " + file.getName() + " uploaded: http://127.0.0.1:" + web.port() + "/reports/");
            assertEquals(1, web.received().size(), web.received().toString());
            WebStandIn.Request upload = web.received().get(0);
            assertEquals("POST /reports", upload.method() + " " + upload.path());
            assertEquals("Bearer tok-42", upload.headers().get("authorization"));
            // The request body must equal the saved file as read from disk.
            assertEquals(Files.readString(file.toPath()), upload.body());
        } finally {
            web.stop();
        }
    }

    @Test
    void failedUploadIsReportedAndTheReportKept() throws Exception {
        // Starting and then stopping the listener yields a known port with nothing behind it, so
        // the upload fails with Connection refused.
        WebStandIn closed = WebStandIn.start(0, TestServer.FOLDER.resolveSibling("web-closed").toFile());
        closed.stop();
        String config = TestServer.config("enabled: false\n  endpoint: https://api.reports-service.example/v1/reports",
                "enabled: true\n  endpoint: http://127.0.0.1:" + closed.port() + "/reports", "auto-upload: false", "auto-upload: true");
        try (TestServer s = TestServer.start(CONFIG, config)) {
            s.run("tm report").await("Generating report...");
            // A failed upload ends in a Task failed line rather than the usual saved line, so
            // report() cannot be used here.
            String failed = s.await("Task failed: ");
            Matcher m = Pattern.compile("Report saved to (\\S+) but the upload failed: Connection refused").matcher(failed);
            assertTrue(m.find(), failed);
            assertTrue(Path.of(m.group(1)).toFile().isFile(), m.group(1));
            // Despite the failed upload, the report stays on disk and is the only file in reports.
            assertEquals(List.of(Path.of(m.group(1)).getFileName().toString()), reportsIn("reports"));
        }
    }
}
