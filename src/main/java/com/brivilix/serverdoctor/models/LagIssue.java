/*
 * Records one source of lag found in a world: its kind, severity, place, description, impact,
 * recommended action and a count. All fields are final and set only through the constructor, so an
 * instance never changes after creation.
 */
package com.brivilix.serverdoctor.models;

/**
 * Represents a single lag-inducing issue.
 */
public class LagIssue {

    /**
     * Kinds of lag source; how serious a given issue is lives separately in severity.
     */
    public enum Type {
        ENTITY_OVERLOAD,
        EXCESSIVE_VILLAGERS,
        HOPPER_SPAM,
        DROPPED_ITEMS,
        REDSTONE_CLOCK,
        CHUNK_BOTTLENECK,
        OVERLOADED_FARM,
        MOB_SPAWNING,
        SCHEDULER_OVERLOAD,
        CHUNK_GENERATION_SPIKE,
        TILE_ENTITY_OVERLOAD
    }

    private final Type type;
    private final Severity severity;
    private final String worldName;
    /**
     * A free-form string kept exactly as passed, separate from the world name.
     */
    private final String location;
    private final String description;
    private final String impact;
    private final String recommendation;
    /**
     * Stored as given; the constructor checks no range, so zero or negative values pass through.
     */
    private final int count;

    public LagIssue(Type type, Severity severity, String worldName, String location,
                    String description, String impact, String recommendation, int count) {
        this.type = type;
        this.severity = severity;
        this.worldName = worldName;
        this.location = location;
        this.description = description;
        this.impact = impact;
        this.recommendation = recommendation;
        this.count = count;
    }

    public Type getType() { return type; }
    public Severity getSeverity() { return severity; }
    public String getWorldName() { return worldName; }
    public String getLocation() { return location; }
    public String getDescription() { return description; }
    public String getImpact() { return impact; }
    public String getRecommendation() { return recommendation; }
    public int getCount() { return count; }
}
