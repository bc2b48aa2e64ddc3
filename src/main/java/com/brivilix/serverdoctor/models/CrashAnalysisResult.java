/*
 * Accumulates the findings from analysing one crash log. The file name and timestamp are fixed by
 * the constructor. The analysis then fills in the root cause, responsible plugin, confidence,
 * summary and full trace through setters, and appends solutions and stack-trace lines one at a
 * time. String fields stay null until set.
 */
package com.brivilix.serverdoctor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of analyzing a crash log.
 */
public class CrashAnalysisResult {

    private final String crashFileName;
    private final long timestamp;
    private String rootCause;
    private String responsiblePlugin;
    /**
     * Starts at 0 until setConfidencePercent runs.
     */
    private int confidencePercent;
    private String summary;
    /**
     * Both lists are final and are returned directly by their getters, so callers see and can
     * change the same lists; each starts empty and keeps insertion order.
     */
    private final List<String> solutions = new ArrayList<>();
    private final List<String> stackTraceSummary = new ArrayList<>();
    private String fullStackTrace;

    public CrashAnalysisResult(String crashFileName, long timestamp) {
        this.crashFileName = crashFileName;
        this.timestamp = timestamp;
    }

    public String getCrashFileName() { return crashFileName; }
    public long getTimestamp() { return timestamp; }

    public String getRootCause() { return rootCause; }
    public void setRootCause(String s) { this.rootCause = s; }

    public String getResponsiblePlugin() { return responsiblePlugin; }
    public void setResponsiblePlugin(String p) { this.responsiblePlugin = p; }

    public int getConfidencePercent() { return confidencePercent; }
    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, and the stored confidence is always a
     * valid percentage.
     */
    public void setConfidencePercent(int p) { this.confidencePercent = Math.max(0, Math.min(100, p)); }

    public String getSummary() { return summary; }
    public void setSummary(String s) { this.summary = s; }

    public List<String> getSolutions() { return solutions; }
    public void addSolution(String s) { solutions.add(s); }

    public List<String> getStackTraceSummary() { return stackTraceSummary; }
    public void addStackTraceSummary(String line) { stackTraceSummary.add(line); }

    public String getFullStackTrace() { return fullStackTrace; }
    public void setFullStackTrace(String s) { this.fullStackTrace = s; }
}
