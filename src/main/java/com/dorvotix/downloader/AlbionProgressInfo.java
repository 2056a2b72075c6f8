package com.dorvotix.downloader;

/**
 * What the handler last reported: state, version, progress, texts and notification icon.
 */
public class AlbionProgressInfo {
    public AlbionDownloadServiceHandler.DownloadState eState;
    public String sVersion;
    public String sTitle;
    public String sSubText;
    public int iProgress;
    public int iIcon;
}
