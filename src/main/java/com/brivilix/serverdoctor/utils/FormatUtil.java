package com.brivilix.serverdoctor.utils;

import java.util.Locale;

/**
 * Text formatting shared by chat, Discord and HTML output.
 */
public final class FormatUtil {

    private FormatUtil() {}

    /** A null value becomes empty text. */
    public static String escapeHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** For example 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /** For example 90061000 ms gives "1d 1h 1m 1s". */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
        return sb.append(seconds % 60).append('s').toString();
    }

    /** The caller appends the unit. */
    public static String formatMspt(double mspt) {
        return String.format(Locale.ROOT, "%.2f", mspt);
    }

    public static String formatNumber(int n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** Takes a 0-100 value; the result includes the percent sign. */
    public static String formatPercent(double percent) {
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    public static String formatTps(double tps) {
        return String.format(Locale.ROOT, "%.2f", tps);
    }

    /** A 0-100 score as a bar of len cells, rounded to the nearest cell. */
    public static String progressBar(double score, int len) {
        int filled = (int) Math.round(Math.max(0, Math.min(100, score)) / 100.0 * len);
        return "█".repeat(filled) + "░".repeat(len - filled);
    }

    public static String scoreEmoji(double score) {
        if (score >= 80) return "🟢";
        if (score >= 60) return "🟡";
        if (score >= 40) return "🟠";
        return "🔴";
    }

    public static String scoreRating(double score) {
        if (score >= 80) return "Excellent";
        if (score >= 60) return "Fair";
        if (score >= 40) return "Poor";
        return "Critical";
    }

    /**
     * The MiniMessage tag that opens a 0-100 score's colour. The bands match the closing tags
     * written by ServerAuditModule.scoreClose.
     */
    public static String scoreColor(double score) {
        if (score >= 80) return "<green>";
        if (score >= 60) return "<yellow>";
        if (score >= 40) return "<gold>";
        return "<red>";
    }
}
