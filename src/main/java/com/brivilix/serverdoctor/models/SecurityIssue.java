/*
 * Holds one security finding: its kind, severity, the thing it applies to, a description and a
 * recommendation. All five fields are final and set only by the constructor, so a finding cannot
 * change after creation.
 */
package com.brivilix.serverdoctor.models;

/**
 * Represents a single security finding.
 */
public class SecurityIssue {

    /**
     * Kinds of security finding; severity is stored separately, so the same kind can be reported
     * at different levels.
     */
    public enum Type {
        EXCESSIVE_OPS,
        WILDCARD_PERMISSION,
        DANGEROUS_PERMISSION,
        PERMISSION_INHERITANCE,
        OFFLINE_MODE,
        RCON_EXPOSED,
        RCON_WEAK_PASSWORD,
        UNSSAFE_SERVER_PROPERTIES,
        INSECURE_PLUGIN_CONFIG,
        SUSPICIOUS_PERMISSION,
        WEAK_DIFFICULTY,
        WHITELIST_DISABLED,
        OP_PERMISSION_BYPASS
    }

    private final Type type;
    private final Severity severity;
    /**
     * What the finding applies to, kept as a plain string exactly as passed in.
     */
    private final String target;
    private final String description;
    private final String recommendation;

    public SecurityIssue(Type type, Severity severity, String target,
                         String description, String recommendation) {
        this.type = type;
        this.severity = severity;
        this.target = target;
        this.description = description;
        this.recommendation = recommendation;
    }

    public Type getType() { return type; }
    public Severity getSeverity() { return severity; }
    public String getTarget() { return target; }
    public String getDescription() { return description; }
    public String getRecommendation() { return recommendation; }
}
