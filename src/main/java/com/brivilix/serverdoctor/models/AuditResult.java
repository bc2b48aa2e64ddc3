/*
 * Holds the outcome of one audit run: five category scores, an overall score, the metrics snapshot
 * and a growing list of recommendations. Callers set the part scores and then call
 * recomputeOverall, because setting a part score does not change overallScore by itself.
 * setOverallScore replaces the overall value directly, and the next recomputeOverall overwrites it
 * again.
 */
package com.brivilix.serverdoctor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level audit result. Aggregates everything collected during one full audit run.
 */
public class AuditResult {

    /**
     * Part scores default to 0.0 until set, so a category that is never set pulls the weighted
     * overall down by its full weight.
     */
    private double performanceScore;
    private double securityScore;
    private double configurationScore;
    private double stabilityScore;
    private double compatibilityScore;
    private double overallScore;

    private ServerMetrics metrics;
    /**
     * Created once and never replaced, and getRecommendations returns this same list, so items
     * added through the getter appear here as well.
     */
    private final List<Recommendation> recommendations = new ArrayList<>();
    private long timestamp;

    /**
     * The timestamp is the construction time in epoch milliseconds unless setTimestamp replaces
     * it.
     */
    public AuditResult() {
        this.timestamp = System.currentTimeMillis();
    }

    public double getPerformanceScore() { return performanceScore; }
    public void setPerformanceScore(double v) { this.performanceScore = v; }

    public double getSecurityScore() { return securityScore; }
    public void setSecurityScore(double v) { this.securityScore = v; }

    public double getConfigurationScore() { return configurationScore; }
    public void setConfigurationScore(double v) { this.configurationScore = v; }

    public double getStabilityScore() { return stabilityScore; }
    public void setStabilityScore(double v) { this.stabilityScore = v; }

    public double getCompatibilityScore() { return compatibilityScore; }
    public void setCompatibilityScore(double v) { this.compatibilityScore = v; }

    public double getOverallScore() { return overallScore; }
    public void setOverallScore(double v) { this.overallScore = v; }

    public ServerMetrics getMetrics() { return metrics; }
    public void setMetrics(ServerMetrics m) { this.metrics = m; }

    public List<Recommendation> getRecommendations() { return recommendations; }
    public void addRecommendation(Recommendation r) { this.recommendations.add(r); }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long t) { this.timestamp = t; }

    /**
     * Recomputes the overall score from the part scores.
     * Weights: 30% performance, 20% security, 20% configuration, 20% stability, 10% compatibility.
     */
    public void recomputeOverall() {
        // The weights add up to 1.0, so the result stays on the same scale as the part scores. For
        // example, 80, 60, 70, 90 and 50 give 24 + 12 + 14 + 18 + 5 = 73.
        this.overallScore = performanceScore * 0.30
                + securityScore * 0.20
                + configurationScore * 0.20
                + stabilityScore * 0.20
                + compatibilityScore * 0.10;
    }
}
