/*
 * Orders issue levels from INFO to CRITICAL. parse maps text to a level in any letter case,
 * falling back to WARN for null or unknown names, and atLeast compares levels by declaration
 * order.
 */
package com.brivilix.serverdoctor.models;

/**
 * Severity tiers used across all issue and recommendation models.
 */
public enum Severity {

    INFO,
    WARN,
    ERROR,
    CRITICAL;

    public static Severity parse(String name) {
        if (name == null) return WARN;
        try {
            return Severity.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return WARN;
        }
    }

    public boolean atLeast(Severity min) {
        return this.ordinal() >= min.ordinal();
    }
}
