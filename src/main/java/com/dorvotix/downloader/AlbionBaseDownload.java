package com.dorvotix.downloader;

import java.net.MalformedURLException;

import okhttp3.OkHttpClient;

/**
 * One download run as a task on the shared thread pool: what every download reports while the
 * handler polls it, and a retry that starts it again until iRetryCount is used up.
 */
public abstract class AlbionBaseDownload {

    protected final AlbionThreadPoolManager pThreadPoolManager;
    protected final String sRemoteFilePath;
    protected final long RangeStart;
    protected final long RangeEnd;
    protected final OkHttpClient pHttpClient;
    protected final String sUserAgent;
    protected final int iRetryCount;
    protected int iRetries = 0;
    protected AlbionHttpGetFileCallable pNewDownload;

    public AlbionBaseDownload(AlbionThreadPoolManager pThreadPoolManager,
                              String sRemoteFilePath,
                              int iTimeout, // in ms
                              int iMaxRetries,
                              long iRangeStart,
                              long iRangeEnd,
                              OkHttpClient pHttpClient,
                              String sUserAgent) {
        this.pThreadPoolManager = pThreadPoolManager;
        this.sRemoteFilePath = sRemoteFilePath;
        this.iRetryCount = iMaxRetries;
        this.RangeStart = iRangeStart;
        this.RangeEnd = iRangeEnd;
        this.pHttpClient = pHttpClient;
        this.sUserAgent = sUserAgent;
    }

    public abstract int StartDownload(int iMaxCount) throws MalformedURLException;

    public abstract boolean HasError();

    public abstract int GetErrorCode();

    public abstract boolean IsDone();

    public abstract boolean IsCancelled();

    public abstract int GetProgress();

    public abstract int CheckDownloads(int iMaxCount) throws MalformedURLException, AlbionDownloadException;

    public abstract String GetErrorMessage();

    /**
     * Starts the download again while retries are left; false once they are used up.
     */
    public boolean Retry() throws MalformedURLException {
        if (iRetries < iRetryCount) {
            iRetries++;
            StartDownload(-1);
            return true;
        }
        return false;
    }
}
