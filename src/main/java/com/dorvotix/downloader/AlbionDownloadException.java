package com.dorvotix.downloader;

/**
 * A failed download step: the file or step it concerns, and what went wrong.
 */
public class AlbionDownloadException extends Exception {

    public final String Filename;
    public final String ErrorMsg;

    public AlbionDownloadException(String sFilename, String sErrorMsg) {
        super(sFilename + ": " + sErrorMsg);
        this.Filename = sFilename;
        this.ErrorMsg = sErrorMsg;
    }
}
