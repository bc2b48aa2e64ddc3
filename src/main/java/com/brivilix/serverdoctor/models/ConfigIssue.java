/*
 * Describes one problem found in a plugin's configuration file: which plugin and file, which line
 * and key, what kind of problem, how severe, and what to change. Every field is final and set only
 * by the constructor, so an issue cannot change once built.
 */
package com.brivilix.serverdoctor.models;

/**
 * Represents a single YAML/configuration syntax or structure issue.
 */
public class ConfigIssue {

    /**
     * Kinds of configuration problem; how serious a given issue is lives separately in severity.
     */
    public enum Type {
        INVALID_YAML,
        DUPLICATE_KEY,
        MISSING_VALUE,
        WRONG_TYPE,
        INVALID_MATERIAL,
        INVALID_PARTICLE,
        INVALID_SOUND,
        INVALID_ENCHANTMENT,
        INVALID_PERMISSION,
        EMPTY_SECTION,
        DEPRECATED_OPTION,
        BROKEN_FORMATTING
    }

    private final String pluginName;
    private final String filePath;
    /**
     * The line in the file where the issue sits; any int is accepted, because no range is checked
     * here.
     */
    private final int lineNumber;
    private final Type type;
    private final Severity severity;
    private final String key;
    private final String description;
    private final String suggestion;

    /**
     * No argument is checked, so null strings, a null type or a null severity are stored as given
     * and returned unchanged by the getters.
     */
    public ConfigIssue(String pluginName, String filePath, int lineNumber,
                       Type type, Severity severity, String key,
                       String description, String suggestion) {
        this.pluginName = pluginName;
        this.filePath = filePath;
        this.lineNumber = lineNumber;
        this.type = type;
        this.severity = severity;
        this.key = key;
        this.description = description;
        this.suggestion = suggestion;
    }

    public String getPluginName() { return pluginName; }
    public String getFilePath() { return filePath; }
    public int getLineNumber() { return lineNumber; }
    public Type getType() { return type; }
    public Severity getSeverity() { return severity; }
    public String getKey() { return key; }
    public String getDescription() { return description; }
    public String getSuggestion() { return suggestion; }
}
