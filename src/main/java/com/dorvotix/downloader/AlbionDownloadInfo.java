/*
 * Holds the six values one update check is started with. Every field is final and read through a
 * getter, so nothing here changes after construction.
 */
package com.dorvotix.downloader;

/**
 * The parameters of one update check, as the game passed them.
 */
public class AlbionDownloadInfo {

    /**
     * Base address of the content server, which getContentUrl builds on.
     */
    private final String sServerUrl;
    private final String sDownloadLocation;
    private final String sVersion;
    private final int iBuildNumber;
    private final String sUserAgent;
    private final int iRunCount;

    public AlbionDownloadInfo(String sServerUrl, String sDownloadLocation, String sVersion, int iBuildNumber, String sUserAgent, int iRunCount) {
        this.sServerUrl = sServerUrl;
        this.sDownloadLocation = sDownloadLocation;
        this.sVersion = sVersion;
        this.iBuildNumber = iBuildNumber;
        this.sUserAgent = sUserAgent;
        this.iRunCount = iRunCount;
    }

    public String getServerUrl() {
        return sServerUrl;
    }

    /**
     * The server url followed by the content root, e.g. "http://host/autoupdate/content".
     */
    public String getContentUrl() {
        // Plain concatenation with no separator added, so any slash between the two parts must
        // come from sServerUrl or sContentRootPath.
        return sServerUrl + AlbionDownloadService.sContentRootPath;
    }

    public String getDownloadLocation() {
        return sDownloadLocation;
    }

    public String getVersionString() {
        return sVersion;
    }

    public int getBuildNumber() {
        return iBuildNumber;
    }

    public String getUserAgent() {
        return sUserAgent;
    }

    public int getRunCount() {
        return iRunCount;
    }
}
