/*
 * Downloads a file, or a byte range of it, into memory through the shared thread pool.
 * StartDownload submits an AlbionHttpGetFileCallable that feeds pMemoryReceiver, and keeps the
 * Future it gets back. The status methods read that callable and Future, and give neutral answers
 * before the first start. Each start replaces both, so a Retry from the base class drops the
 * earlier attempt.
 */
package com.dorvotix.downloader;

import java.net.MalformedURLException;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

/**
 * One HTTP download, or a byte range of it, into memory, run as a task on the shared thread pool.
 */
public class AlbionMemoryDownload extends AlbionBaseDownload {

    /**
     * One receiver serves every attempt, so all attempts write into the same place; its OnStart
     * resets the buffer and the published bytes.
     */
    final AlbionMemoryReceiver pMemoryReceiver = new AlbionMemoryReceiver();
    /**
     * Kept here because the base constructor takes the timeout but does not store it.
     */
    private final int iTimeout;
    private Future pFuture;

    public AlbionMemoryDownload(AlbionThreadPoolManager pThreadPoolManager,
                                String sRemoteFilePath,
                                int iTimeout, // in ms
                                int iMaxRetries,
                                long iRangeStart,
                                long iRangeEnd,
                                OkHttpClient pHttpClient,
                                String sUserAgent) {
        super(pThreadPoolManager, sRemoteFilePath, iTimeout, iMaxRetries, iRangeStart, iRangeEnd, pHttpClient, sUserAgent);
        this.iTimeout = iTimeout;
    }

    @Override
    public int StartDownload(int iMaxCount) throws MalformedURLException {
        if (pFuture != null) {
            // Interrupts the earlier attempt, which would otherwise keep writing into the same
            // receiver as the new one.
            pFuture.cancel(true);
        }
        pNewDownload = new AlbionHttpGetFileCallable(sRemoteFilePath, RangeStart, RangeEnd, pMemoryReceiver, -1, iTimeout, pHttpClient, sUserAgent);
        pFuture = pThreadPoolManager.addCallable(pNewDownload);
        // Always 1 whatever iMaxCount is, since this class starts exactly one request.
        return 1;
    }

    @Override
    public boolean HasError() {
        return pNewDownload != null && pNewDownload.HasError();
    }

    @Override
    public int GetErrorCode() {
        // Before the first start this reports 200, so a download that has not started does not
        // look failed.
        return pNewDownload != null ? pNewDownload.getErrorCode() : 200;
    }

    @Override
    public boolean IsDone() {
        return pFuture != null && pFuture.isDone();
    }

    @Override
    public boolean IsCancelled() {
        return pFuture != null && pFuture.isCancelled();
    }

    @Override
    public int GetProgress() {
        return pNewDownload != null ? pNewDownload.getProgress() : 0;
    }

    @Override
    public int CheckDownloads(int iMaxCount) {
        return 0;
    }

    @Override
    public String GetErrorMessage() {
        return pNewDownload != null ? pNewDownload.getErrorMessage() : "";
    }

    public String GetCDNNodeId() {
        return pNewDownload != null ? pNewDownload.getCDNNodeId() : null;
    }
}
