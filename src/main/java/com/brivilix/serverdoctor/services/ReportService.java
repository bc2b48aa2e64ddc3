/*
 * Builds an HTML report from the modules' results, writes it under the plug-in's data folder,
 * deletes older reports beyond the history limit and can POST the new file to a configured
 * endpoint. The no-argument generateReport gathers each module's last results from the module
 * manager and passes them to the full overload, which writes, prunes and then uploads in that
 * order. Because of that order, the file is already on disk and the history already trimmed when
 * an upload fails. upload can also be called on its own, and it reads the endpoint, timeouts and
 * token again on each call.
 */
package com.brivilix.serverdoctor.services;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.models.ConfigIssue;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.models.LagIssue;
import com.brivilix.serverdoctor.models.PluginIssue;
import com.brivilix.serverdoctor.models.SecurityIssue;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.benchmark.BenchmarkModule;
import com.brivilix.serverdoctor.modules.config.ConfigValidatorModule;
import com.brivilix.serverdoctor.modules.crash.CrashAnalyzerModule;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;
import com.brivilix.serverdoctor.modules.plugin.PluginDoctorModule;
import com.brivilix.serverdoctor.modules.report.HtmlReportGenerator;
import com.brivilix.serverdoctor.modules.security.SecurityScannerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Writes HTML reports to the configured output directory, keeps their history within bounds and
 * uploads them to the report service.
 */
public class ReportService {

    /**
     * Captures the text of a "url" string field in the response body, so a body of {"url":"abc"}
     * gives abc.
     */
    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final ServerDoctorPlugin plugin;
    private final HtmlReportGenerator htmlGenerator;

    public ReportService(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
        this.htmlGenerator = new HtmlReportGenerator(plugin);
    }

    public HtmlReportGenerator getHtmlGenerator() {
        return htmlGenerator;
    }

    /**
     * Builds a report from each module's last results. Runs on a worker thread, because an audit
     * is run first when none has completed yet.
     */
    public File generateReport() throws IOException {
        // Each lookup casts by module name, so a module registered under one of these names with
        // another class would throw ClassCastException; a null module leaves its section null or
        // empty.
        ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
        AuditResult auditResult = audit != null ? audit.getLastResult() : null;
        // The audit runs here only when the module exists but has no completed result, and it runs
        // on the calling thread.
        if (auditResult == null && audit != null) auditResult = audit.runAudit(null);
        PluginDoctorModule doctor = (PluginDoctorModule) plugin.getModuleManager().getModule("PluginDoctor");
        // Missing modules give empty lists rather than null, so only the audit and benchmark
        // arguments can reach the generator as null.
        List<PluginIssue> pluginIssues =
                doctor != null ? doctor.getLastIssues() : List.of();
        ConfigValidatorModule cv = (ConfigValidatorModule) plugin.getModuleManager().getModule("ConfigValidator");
        List<ConfigIssue> configIssues =
                cv != null ? cv.getLastIssues() : List.of();
        LagAnalyzerModule lag = (LagAnalyzerModule) plugin.getModuleManager().getModule("LagAnalyzer");
        List<LagIssue> lagIssues =
                lag != null ? lag.getLastIssues() : List.of();
        SecurityScannerModule sec = (SecurityScannerModule) plugin.getModuleManager().getModule("SecurityScanner");
        List<SecurityIssue> secIssues =
                sec != null ? sec.getLastIssues() : List.of();
        CrashAnalyzerModule crash = (CrashAnalyzerModule) plugin.getModuleManager().getModule("CrashAnalyzer");
        List<CrashAnalysisResult> crashes =
                crash != null ? crash.getLastResults() : List.of();
        BenchmarkModule bench = (BenchmarkModule) plugin.getModuleManager().getModule("Benchmark");
        BenchmarkResult benchResult =
                bench != null ? bench.getLastResult() : null;

        return generateReport(auditResult, pluginIssues, configIssues, lagIssues, secIssues, crashes, benchResult);
    }

    /**
     * Writes the report (gzipped when reports.compress is set), trims the history and, with
     * upload.enabled and upload.auto-upload, uploads it. A failed upload is thrown after the file
     * has been written.
     */
    public File generateReport(AuditResult audit, List<PluginIssue> pluginIssues, List<ConfigIssue> configIssues,
                               List<LagIssue> lagIssues, List<SecurityIssue> securityIssues,
                               List<CrashAnalysisResult> crashes, BenchmarkResult benchmark) throws IOException {
        ConfigurationManager cm = plugin.getConfigurationManager();
        ConfigurationManager.ReportModuleConfig rc = cm.getModulesConfig().reportGenerator;
        boolean compress = cm.getReportsConfig().isCompress();
        String html = htmlGenerator.generate(audit, pluginIssues, configIssues, lagIssues, securityIssues, crashes, benchmark);

        File dir = new File(plugin.getDataFolder(), rc.getOutputDirectory());
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise throw.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        // The fields run from year down to millisecond at fixed width, so sorting names as text
        // sorts reports by time, which pruneHistory relies on.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        File report = new File(dir, "report-" + stamp + (compress ? ".html.gz" : ".html"));
        // Closing the stream through try-with-resources makes GZIPOutputStream write its trailer;
        // without the close the .gz file would be incomplete.
        try (OutputStream out = compress ? new GZIPOutputStream(new FileOutputStream(report)) : new FileOutputStream(report)) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        // With keep-history off only one report is kept: the one just written.
        pruneHistory(dir, rc.isKeepHistory() ? rc.getMaxHistory() : 1);

        ConfigurationManager.UploadConfig up = cm.getUploadConfig();
        if (up.isEnabled() && up.isAutoUpload()) {
            try {
                upload(report);
            } catch (IOException e) {
                // The wrapped message gives the caller the saved file's path, and the cause is
                // kept.
                throw new IOException("Report saved to " + report.getAbsolutePath() + " but the upload failed: " + e.getMessage(), e);
            }
        }
        return report;
    }

    /** Keeps the newest reports; the time stamp in the name orders them. */
    private void pruneHistory(File dir, int keep) {
        // The filter takes both .html and .html.gz reports, so switching compression still counts
        // older files of the other kind; listFiles gives null when the folder cannot be read.
        File[] reports = dir.listFiles((d, n) -> n.startsWith("report-") && (n.endsWith(".html") || n.endsWith(".html.gz")));
        if (reports == null) return;
        // Descending name order puts the newest first, so with keep 3 and five reports, indexes 3
        // and 4, the two oldest, are deleted.
        Arrays.sort(reports, Comparator.comparing(File::getName).reversed());
        // Math.max(1, keep) keeps the newest report even when max-history is 0 or negative.
        for (int i = Math.max(1, keep); i < reports.length; i++) {
            // A failed delete is only logged, so the report is still returned.
            if (!reports[i].delete()) plugin.getFileLogger().warn("Could not delete old report " + reports[i].getName());
        }
    }

    /** POSTs the report to upload.endpoint and returns the address the service gives for it. */
    public String upload(File report) throws IOException {
        ConfigurationManager.UploadConfig up = plugin.getConfigurationManager().getUploadConfig();
        // A malformed endpoint throws MalformedURLException, an IOException, so the caller's
        // upload-failed message covers it.
        HttpURLConnection con = (HttpURLConnection) new URL(up.getEndpoint()).openConnection();
        con.setRequestMethod("POST");
        // Config values are seconds; a value of 0 gives HttpURLConnection's unlimited wait.
        con.setConnectTimeout(up.getConnectTimeout() * 1000);
        con.setReadTimeout(up.getReadTimeout() * 1000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", report.getName().endsWith(".gz") ? "application/gzip" : "text/html; charset=utf-8");
        // The Bearer header is sent only when the token has some non-blank text.
        if (!up.getApiToken().isBlank()) con.setRequestProperty("Authorization", "Bearer " + up.getApiToken());
        try (OutputStream out = con.getOutputStream()) {
            // The file's bytes go out unchanged, so a gzipped report is sent compressed under the
            // gzip content type chosen above.
            Files.copy(report.toPath(), out);
        }
        int code = con.getResponseCode();
        String body;
        // Statuses of 400 and above carry their body on the error stream, which can be null, so a
        // missing body becomes empty text.
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // Any status outside 200-299 fails with the status and body, for example "HTTP 401:
        // denied".
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code + (body.isEmpty() ? "" : ": " + body));
        Matcher m = URL_FIELD.matcher(body);
        // A body without a url field is returned whole as the address, and an empty 2xx body gives
        // empty text.
        String url = m.find() ? m.group(1) : body;
        plugin.getFileLogger().info("Report " + report.getName() + " uploaded: " + url);
        return url;
    }
}
