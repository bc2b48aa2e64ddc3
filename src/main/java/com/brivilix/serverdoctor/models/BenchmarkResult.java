/*
 * Collects the benchmark tests run in one pass and reduces them to a single overall score. Tests
 * are appended with addTest, and recomputeOverall then averages their scores. overallScore does
 * not follow addTest on its own, so it has to be recomputed or set after the last test is added.
 */
package com.brivilix.serverdoctor.models;

import java.util.ArrayList;
import java.util.List;

public class BenchmarkResult {

    /**
     * Fixed at construction in epoch milliseconds, with no setter, unlike durationMs, which is set
     * separately.
     */
    private final long timestamp;
    private final List<BenchmarkTest> tests = new ArrayList<>();
    private double overallScore;
    private long durationMs;

    public BenchmarkResult() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() { return timestamp; }
    public List<BenchmarkTest> getTests() { return tests; }
    public void addTest(BenchmarkTest t) { tests.add(t); }
    public double getOverallScore() { return overallScore; }
    public void setOverallScore(double s) { this.overallScore = s; }
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long ms) { this.durationMs = ms; }

    public void recomputeOverall() {
        // Without this guard an empty list would divide 0.0 by 0 and store NaN, so an empty result
        // yields 0 instead.
        if (tests.isEmpty()) {
            this.overallScore = 0;
            return;
        }
        double sum = 0;
        for (BenchmarkTest t : tests) {
            sum += t.getScore();
        }
        // A plain mean that gives each test equal weight: scores 90, 70 and 50 give 210 / 3 = 70.
        this.overallScore = sum / tests.size();
    }

    /**
     * Immutable record of one test, with every field final and set only by the constructor.
     */
    public static class BenchmarkTest {
        private final String name;
        private final String description;
        private final double score;
        private final String rating;
        private final String unit;
        private final double value;
        private final double recommendedValue;

        public BenchmarkTest(String name, String description, double score, String rating,
                             String unit, double value, double recommendedValue) {
            this.name = name;
            this.description = description;
            this.score = score;
            this.rating = rating;
            this.unit = unit;
            this.value = value;
            this.recommendedValue = recommendedValue;
        }

        public String getName() { return name; }
        public String getDescription() { return description; }
        public double getScore() { return score; }
        public String getRating() { return rating; }
        public String getUnit() { return unit; }
        public double getValue() { return value; }
        public double getRecommendedValue() { return recommendedValue; }
    }
}
