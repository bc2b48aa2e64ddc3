package com.brivilix.serverdoctor.models;

/**
 * One audit finding: what is wrong, in which category, and what to do about it.
 */
public class Recommendation {

    private final Severity severity;
    private final String category;
    private final String title;
    private final String description;
    private final String action;

    public Recommendation(Severity severity, String category, String title, String description, String action) {
        this.severity = severity;
        this.category = category;
        this.title = title;
        this.description = description;
        this.action = action;
    }

    public Severity getSeverity() { return severity; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getAction() { return action; }
}
