/*
 * Downloads one URL with OkHttp and streams the body into an IAlbionDownloadReceiver, and can
 * resume a partial download by first fetching 64 overlap bytes that the receiver must accept
 * before appending. call() picks the Range header, runs the request, sorts the HTTP status, checks
 * the control bytes and then passes 4096-byte chunks to the receiver. Progress, error code, error
 * message and average speed live in atomic fields that other threads poll through the getters.
 * HasError also turns a stall longer than the timeout into a 408. The shared running-download
 * counter goes up on entry and down in the finally block, which also calls OnFinished.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

public class AlbionHttpGetFileCallable implements Callable {
    /**
     * Size of the overlap re-read from the server on resume; OnStart receives it too, and the
     * receiver compares these bytes against data it already holds.
     */
    public static final int iNumControlBytes = 64;

    IAlbionDownloadReceiver pReceiver;
    private final URL url;
    /**
     * -1 means no explicit range; a Range header from these fields is sent only when both are set.
     */
    private final long iStartByte;
    private final long iEndByte;
    /**
     * -1 means unknown, which asks for an uncompressed body; it is also the fallback size when the
     * response has no Content-Length.
     */
    private final long iExpectedLength;
    private final AtomicInteger iProgress;
    private final int iTimeout;
    /**
     * Starts at 200 so that HasError reads an unstarted download as healthy; later holds the HTTP
     * status, 404, 408 or -1.
     */
    private final AtomicInteger iError;
    private final AtomicReference<String> sErrorMessage;
    OkHttpClient pHttpClient;
    private String sUserAgent;
    /**
     * 0 before call() starts, then the millisecond time of the last network activity, then -1 once
     * the receiver has been told it is finished.
     */
    private final AtomicLong iLastChangeTime =  new AtomicLong(0);
    private final AtomicLong iAvgDownloadSpeed;
    String cdnId;

    /**
     * Throws MalformedURLException right away if the string is not a valid URL.
     */
    public AlbionHttpGetFileCallable(final String url, final long iStartByte, final long iEndByte, final IAlbionDownloadReceiver pReceiver, final long iExpectedLength, final int iTimeout, final OkHttpClient pHttpClient, final String sUserAgent) throws MalformedURLException {
        this.url = new URL(url);
        this.iStartByte = iStartByte;
        this.iEndByte = iEndByte;
        this.iExpectedLength = iExpectedLength;
        this.pReceiver = pReceiver;
        iProgress = new AtomicInteger(0);
        this.iTimeout = iTimeout;
        iError = new AtomicInteger(200);
        iAvgDownloadSpeed =  new AtomicLong(0);
        sErrorMessage = new AtomicReference<String>();
        this.pHttpClient = pHttpClient;
        this.sUserAgent = sUserAgent;
    }

    @Override
    public Object call() {
        boolean hasError = false;
        boolean bControlbytes = false;
        boolean bControlbytesWrong = false;
        Response pResponse = null;
        try {
            AlbionDownloadServiceHandler.pRunningDownloads.incrementAndGet();
            // Checked before the request so that a cancelled task sends nothing; the exception is
            // caught below and reported as 408.
            if (Thread.interrupted()) throw new InterruptedException();
            long iDownloadStartTime = System.currentTimeMillis();
            iLastChangeTime.set(iDownloadStartTime);

            Request.Builder pRequestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("Cache-Control", "no-cache, no-store");

            //Ohne erwartete Länge unkomprimiert anfordern
            if (iExpectedLength == -1) pRequestBuilder.addHeader("Accept-Encoding", "identity");
            // sUserAgent must not be null, or isEmpty throws and the generic handler reports error
            // -1.
            if (!sUserAgent.isEmpty()) pRequestBuilder.addHeader("User-Agent", sUserAgent);
            boolean bAppend = false;

            pReceiver.OnStart(iNumControlBytes);

            // When the receiver already holds data, the request starts 64 bytes before its start
            // byte so that those overlap bytes can be compared with what was already stored. If
            // the start byte is below 64, no Range header is added at all.
            if (pReceiver.GetStartByte() > 0 && iNumControlBytes < iExpectedLength) {
                // Example: receiver start byte 1000 gives 936, so the 64 bytes 936..999 are
                // fetched again for comparison.
                long iStartByteSection = pReceiver.GetStartByte() - iNumControlBytes;
                if (iStartByteSection >= 0) {
                    bControlbytes = true;
                    iStartByteSection += iStartByte == -1 ? 0 : iStartByte;

                    // Continuing the example with iStartByte 5000 and a byte count of 500: start
                    // 936 + 5000 = 5936, end 5936 + 500 + 64 - 1 = 6499.
                    final long iEndByteSection = iStartByteSection + pReceiver.GetByteCount() + iNumControlBytes - 1;
                    final String sRangeValue = iStartByteSection + "-" + iEndByteSection;

                    pRequestBuilder.addHeader("Range", "bytes=" + sRangeValue);
                    Log.v("AlbionHttpGetFile", url.getFile());
                    bAppend = true;
                }
            } else {
                if (iStartByte != -1 && iEndByte != -1) {
                    final String sRangeValue = iStartByte + "-" + iEndByte;
                    pRequestBuilder.addHeader("Range", "bytes=" + sRangeValue);
                }
            }

            Request pRequest = pRequestBuilder.build();

            pResponse = pHttpClient
                    .newCall(pRequest)
                    .execute();

            iLastChangeTime.set(System.currentTimeMillis());

            String sID = pResponse.headers().get("X-ID");

            if (sID != null && !sID.isEmpty())
                cdnId = sID;

            final int iHttpStatus = pResponse.code();

            // Thrown before iError is updated, so the catch below reports -1 rather than 416.
            if (iHttpStatus == 416) {
                throw new AlbionDownloadException(url.getFile(), "Range not satisfiable " + pResponse.header("Range"));
            }

            // Any status other than 206 means the server ignored the Range, so the receiver must
            // not append and the body has no leading control bytes. This also runs for error
            // statuses before the throw below.
            if (iHttpStatus != 206 && bAppend) {
                pReceiver.OnAppendNotAllowed();
                bControlbytes = false;
            }
            iError.set(iHttpStatus);

            if (iHttpStatus >= 400) {
                throw new AlbionDownloadException(url.getFile(), String.valueOf(iHttpStatus));
            }

            // A malformed Content-Length makes parseLong throw, which ends in the generic handler
            // with error -1.
            long iContentSize = pResponse.header("Content-Length") == null ? -1 : Long.parseLong(pResponse.header("Content-Length"));

            //Ohne Content-Length die erwartete Länge verwenden
            if (iContentSize < 0)
                iContentSize = iExpectedLength;

            //Controll Bytes zu kurz
            if (iContentSize < iNumControlBytes)
                bControlbytes = false;

            // try-with-resources closes the body source even when a check below throws.
            try (BufferedSource pBufferedSource = pResponse.body().source()) {
                if (bControlbytes) {
                    byte[] pBytes = new byte[iNumControlBytes];
                    byte[] pByteBuffer = new byte[iNumControlBytes];
                    int iReceivedSize = 0;
                    int iLastReceivedSize = 0;
                    // Reads until 64 bytes arrive or the stream ends; on a short body the rest of
                    // pBytes stays zero and is still handed to CheckControlBytes.
                    while (iReceivedSize < iNumControlBytes) {
                        iLastReceivedSize = pBufferedSource.read(pByteBuffer, 0, iNumControlBytes - iReceivedSize);
                        if (iLastReceivedSize <= 0)
                            break;

                        System.arraycopy(pByteBuffer, 0, pBytes, iReceivedSize, iLastReceivedSize);
                        iReceivedSize += iLastReceivedSize;
                    }

                    if (!pReceiver.CheckControlBytes(pBytes)) {
                        bControlbytesWrong = true;
                        Log.e("AlbionHttpGetFile", "ControlBytes wrong! " + url.toString());
                        throw new AlbionDownloadException(url.toString(), "ControlBytes wrong!");
                    }
                }

                // Counts only bytes passed on to the receiver, not the control bytes read above.
                int iReceivedSize = 0;
                int iLastReceivedSize;
                byte[] pBuffer = new byte[4096];

                while ((iLastReceivedSize = pBufferedSource.read(pBuffer)) > 0) {
                    if (Thread.interrupted()) throw new InterruptedException();

                    pReceiver.OnBytesReceived(pBuffer, iLastReceivedSize);

                    iReceivedSize += iLastReceivedSize;

                    iLastChangeTime.set(System.currentTimeMillis());
                    if (iContentSize > 0) {
                        // Example: 2048 of 8192 bytes gives 25; with no known size the progress
                        // stays 0.
                        iProgress.set((int) (iReceivedSize * 100.0 / iContentSize));
                    }
                }

                // Holds elapsed whole seconds at first; under one second the speed is not updated
                // and keeps its previous value.
                long iDownloadSpeed = (System.currentTimeMillis() - iDownloadStartTime) / 1000;

                if (iDownloadSpeed > 0) {
                    // Example: 3,000,000 bytes over 2,500 ms gives 2 seconds, so 1,500,000 bytes
                    // per second.
                    iDownloadSpeed = iReceivedSize / iDownloadSpeed;
                    iAvgDownloadSpeed.set(iDownloadSpeed);
                }


            }

        } catch (AlbionDownloadException pException) {
            Log.v("AlbionHttpGetFile", pException.Filename + ": " + pException.ErrorMsg);
            sErrorMessage.set(pException.ErrorMsg);
            // -1 marks failures found by this class: 416, wrong control bytes and HTTP statuses of
            // 400 or more.
            iError.set(-1);
            hasError = true;
        } catch (TimeoutException pException) {
            Log.v("AlbionHttpGetFile", pException.getMessage());
            sErrorMessage.set(pException.getMessage());
            // Timeouts, interruption and other I/O failures are all reported as 408.
            iError.set(408);
            hasError = true;
        } catch (SocketTimeoutException e) {
            Log.v("AlbionHttpGetFile", e.getMessage());
            sErrorMessage.set(e.getMessage());
            iError.set(408);
            hasError = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            sErrorMessage.set(e.getMessage());
            iError.set(408);
            hasError = true;
        } catch (FileNotFoundException e) {
            Log.e("AlbionHttpGetFile", e.getMessage());
            sErrorMessage.set(e.getMessage());
            // A missing file is reported as 404.
            iError.set(404);
            hasError = true;
        } catch (IOException pException) {
            sErrorMessage.set(pException.getMessage());
            Log.e("AlbionHttpGetFile", pException.getMessage(), pException);
            iError.set(408);
            hasError = true;
        } catch (Exception e) {
            sErrorMessage.set(e.getMessage());
            Log.e("AlbionHttpGetFile", e.getMessage(), e);
            iError.set(-1);
            hasError = true;
        }
        finally {
            // Pairs with the increment at the top of call(), so the shared count is restored on
            // every exit path.
            AlbionDownloadServiceHandler.pRunningDownloads.decrementAndGet();

            if (pResponse != null) {
                pResponse.close();
                pResponse = null;
            }

            try {
                // Lets the receiver tell a failed download from a control-byte mismatch when it
                // decides what to do with the partial data.
                pReceiver.OnFinished(hasError, bControlbytesWrong);
            } catch (IOException pException) {
                pException.printStackTrace();
            }
            // Setting this to -1 turns off the stall check in HasError, which only runs while
            // lastChange > 0, and tells IsRunning that the receiver is no longer written.
            iLastChangeTime.set(-1);
        }

        return null;
    }

    public int getProgress() {
        return iProgress.get();
    }

    public int getErrorCode() {
        return iError.get();
    }

    public String getErrorMessage() {
        return sErrorMessage.get();
    }

    public String getCDNNodeId() {
        return cdnId;
    }

    /**
     * True from the start of the request until the receiver has been told that it finished.
     */
    public boolean IsRunning() {
        // Also false before call() starts, because the field begins at 0.
        return iLastChangeTime.get() > 0;
    }

    public boolean HasError() {
        // Only 200, 201, 202 and 206 with no stored message count as healthy; any other code,
        // including 408 from an interruption without a message, returns true.
        if ((getErrorCode() == 200 || getErrorCode() == 202 || getErrorCode() == 206 || getErrorCode() == 201) && sErrorMessage.get() == null) {
            final long lastChange = iLastChangeTime.get();
            // iTimeout is compared in milliseconds: with a 5000 timeout and the last activity
            // 10,000 ms ago, the poller itself records a 408 "Timeout".
            if (lastChange > 0 && System.currentTimeMillis() - lastChange > iTimeout) {
                sErrorMessage.set("Timeout");
                iError.set(408);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Bytes per second from the last completed transfer, or 0 if none was measured.
     */
    public long GetAvgDownloadSpeed() {
        if (iAvgDownloadSpeed != null)
            return iAvgDownloadSpeed.get();
        else
            return 0;
    }
}
