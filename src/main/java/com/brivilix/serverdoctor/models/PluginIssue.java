/*
 * Describes one problem tied to a plugin: the plugin, the kind of problem, severity, description,
 * suggested action and an optional second plugin. Every field is final and set only in the
 * constructor.
 */
package com.brivilix.serverdoctor.models;

/**
 * Represents a single plugin-related problem detected during analysis.
 */
public class PluginIssue {

    public enum Type {
        DUPLICATE,
        OUTDATED,
        MISSING_DEPENDENCY,
        MISSING_SOFT_DEPENDENCY,
        DISABLED,
        CONFLICT,
        DEPRECATED_API,
        INCOMPATIBLE_VERSION,
        STARTUP_ERROR,
        CONSOLE_WARNING,
        MEMORY_HEAVY,
        BAD_CONFIGURATION,
        UNKNOWN
    }

    private final String pluginName;
    private final Type type;
    private final Severity severity;
    private final String description;
    private final String suggestion;
    /**
     * The second plugin the issue involves, stored as passed, so it is null whenever the caller
     * names none.
     */
    private final String relatedPlugin;

    /**
     * Arguments are neither checked nor transformed; null values are stored and later returned
     * unchanged by the getters.
     */
    public PluginIssue(String pluginName, Type type, Severity severity,
                       String description, String suggestion, String relatedPlugin) {
        this.pluginName = pluginName;
        this.type = type;
        this.severity = severity;
        this.description = description;
        this.suggestion = suggestion;
        this.relatedPlugin = relatedPlugin;
    }

    public String getPluginName() { return pluginName; }
    public Type getType() { return type; }
    public Severity getSeverity() { return severity; }
    public String getDescription() { return description; }
    public String getSuggestion() { return suggestion; }
    public String getRelatedPlugin() { return relatedPlugin; }
}
