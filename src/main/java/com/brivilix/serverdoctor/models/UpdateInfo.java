/*
 * Carries the installed and newest version of one component, together with an update category,
 * download link and release notes, all fixed by the constructor. isUpdateAvailable reports an
 * update whenever the two version strings differ, ignoring case.
 */
package com.brivilix.serverdoctor.models;

/**
 * Represents version info for a single plugin/server component.
 */
public class UpdateInfo {

    public enum Category {
        SECURITY,
        RECOMMENDED,
        FEATURE,
        OPTIONAL
    }

    private final String name;
    private final String currentVersion;
    private final String latestVersion;
    private final Category category;
    private final String downloadUrl;
    private final String releaseNotes;

    public UpdateInfo(String name, String currentVersion, String latestVersion,
                      Category category, String downloadUrl, String releaseNotes) {
        this.name = name;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.category = category;
        this.downloadUrl = downloadUrl;
        this.releaseNotes = releaseNotes;
    }

    public String getName() { return name; }
    public String getCurrentVersion() { return currentVersion; }
    public String getLatestVersion() { return latestVersion; }
    public Category getCategory() { return category; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getReleaseNotes() { return releaseNotes; }

    /**
     * Compares text only, not version order, so "1.10" against "1.9" returns true whichever is
     * newer, while a difference only in case, as in "1.0-SNAPSHOT" against "1.0-snapshot", returns
     * false. A null currentVersion throws NullPointerException, and a null latestVersion returns
     * true.
     */
    public boolean isUpdateAvailable() {
        return !currentVersion.equalsIgnoreCase(latestVersion);
    }
}
