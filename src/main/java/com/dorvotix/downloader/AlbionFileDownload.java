/*
 * Downloads one remote file, or one byte range of it, to a local path as a single pooled task.
 * StartDownload cancels any earlier task, builds an AlbionHttpGetFileCallable that writes through
 * an AlbionFileReceiver, and submits it to the thread pool manager. The status getters then read
 * the Future and that callable. pFuture and pNewDownload are set together in StartDownload and
 * cleared together in Cancel, and before a start or after a cancel the getters return defaults:
 * not done, no progress, an empty message.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

public class AlbionFileDownload extends AlbionBaseDownload {

    protected int iPartIndex = 0;

    /**
     * The wall-clock time in ms of the last StartDownload.
     */
    long iLastStartDownloadTimestamp = 0;

    Future pFuture;  // for underlying future gotten when adding task to threadpool
    AlbionFileReceiver pFileReceiver;

    private final boolean bAllowAppend;
    protected final String sLocalFilePath;
    protected final long iSize;

    long iRetryDelayMS = 3000;    // 3 seconds retry period
    int iTimeout;

    public AlbionFileDownload(AlbionThreadPoolManager pThreadPoolManager,
                              String sRemoteFilePath,
                              String sLocalFilePath,
                              int iTimeout, // in ms
                              boolean bAllowAppend,
                              long iSize,
                              int iMaxRetries,
                              long iRangeStart,
                              long iRangeEnd,
                              OkHttpClient pHttpClient,
                              String sUserAgent

    ) {
        super(pThreadPoolManager, sRemoteFilePath, iTimeout, iMaxRetries, iRangeStart, iRangeEnd, pHttpClient, sUserAgent);
        this.iTimeout = iTimeout;
        this.sLocalFilePath = sLocalFilePath;
        this.bAllowAppend = bAllowAppend;
        this.iSize = iSize;
        // The receiver is created once here and reused by every restart of this download.
        pFileReceiver = new AlbionFileReceiver(sLocalFilePath, bAllowAppend, iSize);
    }

    @Override
    public int StartDownload(int iMaxCount) throws MalformedURLException {

        Cancel();

        pNewDownload = new AlbionHttpGetFileCallable(sRemoteFilePath,
                RangeStart,
                RangeEnd,
                pFileReceiver,
                iSize,
                iTimeout,
                pHttpClient,
                sUserAgent
        );

        pFuture = pThreadPoolManager.addCallable(pNewDownload);
        iLastStartDownloadTimestamp = System.currentTimeMillis();

        return 1;
    }


    @Override
    public boolean HasError() {
        // After the task ends, a missing file counts as an error. So does a known size that
        // doesn't match: with iSize 1,048,576 and a 1,048,000-byte file, the file is deleted and
        // true is returned, so this check has a side effect.
        if (IsDone()) {
            File pFile = new File(sLocalFilePath);
            if (pFile.exists() == false) {
                return true;
            }
            long iBytes = pFile.length();
            if (iSize > 0 && iBytes != iSize) {
                pFile.delete();
                return true;
            }
        }

        // When the file checks pass, or the task is still running, the callable's own error state
        // decides.
        if (pNewDownload != null) {
            return pNewDownload.HasError();
        }

        return false;
    }

    @Override
    public int GetErrorCode() {
        if (pNewDownload != null) {
            return pNewDownload.getErrorCode();
        }
        // With no task, this returns 200, the HTTP success status.
        return 200;
    }


    @Override
    public boolean IsDone() {
        // This is false before the first start and after Cancel, since pFuture is then null.
        if (pFuture != null) {
            return pFuture.isDone();
        }
        return false;
    }

    @Override
    public boolean IsCancelled() {
        if (pFuture != null) {
            return pFuture.isCancelled();
        }
        return false;
    }


    /**
     * The count comes from the receiver and not from the expected iSize.
     */
    public long GetActualBytesToDownload() throws Exception {
        if (pFileReceiver == null) {
            throw new Exception("Not started yet, don't know actual size to download");
        }
        return pFileReceiver.GetByteCount();
    }

    @Override
    public int GetProgress() {
        if (pNewDownload != null) {
            return pNewDownload.getProgress();
        }
        return 0;
    }

    @Override
    public int CheckDownloads(int iMaxCount) throws MalformedURLException, AlbionDownloadException {
        return 0;
    }

    public int GetCurrentDownloadCount() {
        return 1;
    }

    @Override
    public String GetErrorMessage() {
        if (pNewDownload != null) {
            return pNewDownload.getErrorMessage();
        }
        return "";
    }


    public String GetCDNNodeIds() {
        if (pNewDownload != null) {
            return pNewDownload.getCDNNodeId();
        }
        return null;
    }

    public long GetAvgDownloadSpeed() {
        if (pNewDownload != null) {
            return pNewDownload.GetAvgDownloadSpeed();
        }
        return 0;
    }


    /**
     * The task is cancelled with interrupt, then this spins for at most 3000 ms waiting for its
     * request to end, as the future reports cancelled at once.
     */
    public void Cancel() {
        if (pFuture != null) {
            pFuture.cancel(true);
            long iStartTime = System.currentTimeMillis();
            // pNewDownload is known to be non-null here because StartDownload sets it together
            // with pFuture.
            while (pNewDownload.IsRunning()) {
                long iNow = System.currentTimeMillis();
                if (iNow - iStartTime > 3000) // max 3 seconds
                {
                    Log.e("StartDownload", "Timeout on canceling old download task " + sRemoteFilePath);
                    break;
                }
                // busy wait
            }

            // Clearing both lets StartDownload begin fresh and makes the getters fall back to
            // their defaults.
            pFuture = null;
            pNewDownload = null;
        }
    }
}
