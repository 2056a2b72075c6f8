/*
 * Runs update checks as an Android foreground service that Unity code drives through the bound
 * LocalBinder. Each check is a START_UPDATE message posted to an AlbionDownloadServiceHandler that
 * runs on a background HandlerThread. That handler reports back through progressHandler, which can
 * ask for a restart or signal that it has finished. The service keeps three flags that decide when
 * to start or stop: bUpdateRunning, inForeground and stopRequested. A running or discarded check
 * is replaced by tearing down its thread and looper and building new ones, and the stop path
 * guards itself so it acts only once per foreground start.
 */
package com.dorvotix.downloader;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbionDownloadService extends Service implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        // REQUEST_RESTART restarts a check using the parameters stored by the last
        // StartLookingForUpdate call.
        if (msg.what == AlbionDownloadServiceHandler.REQUEST_RESTART) {
            StartCheckForUpdate(
                    sServerUrl,
                    sDownloadLocation,
                    sVersion,
                    sUserAgent,
                    iRunCount);
            return true;
        }
        return false;
    }

    /**
     * Bound clients use this to get the running service instance and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public AlbionDownloadService getService() {
            return AlbionDownloadService.this;
        }
    }

    public static final int iFileDownloadTimeoutMS = 50000;
    final public int iManifestDownloadTimeoutMS = 50000;
    final public int iContentManifestDownloadTimeoutMS = 50000;
    final public int iFileRetryCount = 40;

    public static final String sAutoUpdatePath = "/autoupdate";
    public static final String sContentRootPath = sAutoUpdatePath + "/content";
    public static final String sManifestPath = sAutoUpdatePath + "/manifest.xml";

    /**
     * These five fields store the last StartLookingForUpdate arguments so that REQUEST_RESTART can
     * repeat the same check.
     */
    private String sServerUrl;
    private String sDownloadLocation;
    private String sVersion;
    private int iRunCount;
    private String sUserAgent;

    private AlbionDownloadServiceHandler downloadServiceHandler;

    /**
     * This is twice the core count, but never below 10: 4 cores give 10 and 8 cores give 16.
     */
    public final static int maxParallelDownloads = Math.max(AlbionThreadPoolManager.NUMBER_OF_CORES * 2, 10);
    /**
     * This is two fewer than the download limit, but at least 1: a limit of 10 gives 8 and a limit
     * of 16 gives 14.
     */
    public final int maxParallelExtractions = Math.max(1, maxParallelDownloads - 2);
    final public int maxParallelJobs = 10;

    /**
     * A shared counter for all instances that starts at maxParallelDownloads.
     */
    public static AtomicInteger pMaxParallelDownloads = new AtomicInteger(maxParallelDownloads);

    /**
     * The msg.what that StartLookingForUpdate sends to the handler to begin a check.
     */
    public final int START_UPDATE = 0;

    int iBuildVersion = 0;
    private boolean bUpdateRunning = false;

    private volatile boolean inForeground;
    private volatile int lastStartId = -1;
    private volatile boolean stopRequested = false;

    private final IBinder binder = new LocalBinder();

    /**
     * Handler that receives messages from the thread
     */
    Handler progressHandler;

    AlbionUpdateNotification pNotification;

    private Looper serviceLooper;

    public AlbionDownloadService() {
    }

    /**
     * Deletes every entry whose path ends with one of sEndings, and recurses into each directory.
     * For example, with {".tmp"} and a root holding a.tmp and sub/b.tmp, both files go, but sub
     * stays because its listing had one entry. The root itself is removed only when bKeepRoot is
     * false and its listing was empty.
     */
    static public void DeleteFilesRecursively(File pRoot, String[] sEndings, boolean bKeepRoot) {
        final File[] pFiles = pRoot.listFiles();
        for (File pFile : pFiles) {
            for (int iE = 0; iE < sEndings.length; iE++) {
                if (pFile.getPath().endsWith(sEndings[iE])) {
                    pFile.delete();
                    break;
                }
            }
            if (pFile.isDirectory()) {
                DeleteFilesRecursively(pFile, sEndings, false);
            }
        }
        if (pRoot.isDirectory()) {
            if (!bKeepRoot) // only delete a directory that was empty when it was listed
            {
                if (pFiles.length == 0) {
                    pRoot.delete();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // The handler thread and notification are built before super.onCreate, so
        // StartToForeground already has pNotification when onStartCommand runs.
        SetupThreadLooperAndHandler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Saved so that StopForegroundServiceNow can call stopSelf(startId), which stops the
        // service only if no later start has arrived.
        lastStartId = startId;
        StartToForeground();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void SetupThreadLooperAndHandler() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work doesn't disrupt our UI.
        HandlerThread thread = new HandlerThread("ADownloadServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // This has no explicit Looper, so it binds to the looper of the thread that runs this
        // method; handleMessage is its callback.
        progressHandler = new Handler(this);

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        downloadServiceHandler = new AlbionDownloadServiceHandler(this, serviceLooper, this, progressHandler);
        // The notification comes from the new handler, so each rebuild replaces pNotification.
        pNotification = downloadServiceHandler.SetupNotification();
    }

    public void StartCheckForUpdate(String sServerUrl, String sDownloadLocation, String sVersion, String sUserAgent, int iRunCount) {
        // A check that is already running is dropped by tearing down its thread and building a new
        // one, as is a thread that Discard or onTimeout tore down. The 500 ms sleep gives the old
        // thread time to wind down.
        if (bUpdateRunning || downloadServiceHandler == null) // we need to discard this run
        {
            DiscardThreadLooperAndHandler(false);
            SetupThreadLooperAndHandler();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bUpdateRunning = true;
        StartLookingForUpdate(sServerUrl, sDownloadLocation, sVersion, sUserAgent, iRunCount);
    }

    public void AcknowledgeDownload() {
        if (downloadServiceHandler != null) {
            downloadServiceHandler.AcknowledgeDownload();
        }
    }

    public void AcknowledgeEnoughSpace(boolean bHasEnoughSpace) {
        if (downloadServiceHandler != null) {
            downloadServiceHandler.AcknowledgeEnoughSpace(bHasEnoughSpace);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void Discard() {
        DiscardThreadLooperAndHandler(false);
        StopForegroundServiceNow("Discard");

    }

    private void DiscardThreadLooperAndHandler(boolean bImmediately) {
        // wake up waiting handler in case we have a discard
        AcknowledgeDownload();
        // Passing true releases a wait on the space check, so the worker can leave and notice the
        // looper quitting.
        AcknowledgeEnoughSpace(true);

        if (serviceLooper != null) {
            Thread serviceThread = serviceLooper.getThread();
            if (bImmediately) {
                // quit drops every pending message, while quitSafely still runs messages that are
                // already due before it stops.
                serviceLooper.quit();
            } else {
                serviceLooper.quitSafely();
            }

            // Give the worker a chance to stop, but don't block forever.
            serviceThread.interrupt();
            // The join is skipped on the service thread itself, because joining its own thread
            // would block until the timeout; it is also skipped for an immediate discard.
            if (!bImmediately && serviceThread != Thread.currentThread()) {
                try {
                    serviceThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            serviceLooper = null;
        }
        // With this null, AcknowledgeDownload and AcknowledgeEnoughSpace do nothing until
        // StartCheckForUpdate sets the handler up again.
        downloadServiceHandler = null;
        bUpdateRunning = false;
    }

    public void StartLookingForUpdate(String sServerUrl, String sDownloadLocation, String sVersion, String sUserAgent, int iRunCount) {
        this.sServerUrl = sServerUrl;
        this.sDownloadLocation = sDownloadLocation;
        this.sVersion = sVersion;
        this.iBuildVersion = GetBuildVersion(sVersion);
        this.sUserAgent = sUserAgent;
        this.iRunCount = iRunCount;

        // Moves into the foreground before work is queued; when already in the foreground it does
        // nothing.
        StartToForeground();

        // This needs a live handler, which is null after Discard until StartCheckForUpdate sets
        // it up again.
        Message msg = downloadServiceHandler.obtainMessage();
        msg.what = START_UPDATE;
        // The AlbionDownloadInfo carries the build number derived from the version string, plus
        // the other stored parameters.
        msg.obj = new AlbionDownloadInfo(this.sServerUrl,
                this.sDownloadLocation,
                sVersion,
                iBuildVersion,
                sUserAgent,
                iRunCount);

        downloadServiceHandler.sendMessage(msg);
    }

    /**
     * Takes the number after the last dot: "1.2.345" gives 345, and "7" gives 7. A last part that
     * is not numeric throws NumberFormatException.
     */
    static public int GetBuildVersion(String sVersion) {
        String[] sSplit = sVersion.split("\\.");
        return Integer.parseInt(sSplit[sSplit.length - 1]);
    }

    /**
     * Cuts off the last "/" and everything after it, so "/a/b/c.zip" gives "/a/b"; a path without
     * "/" throws StringIndexOutOfBoundsException.
     */
    static public String GetFolderPath(String sPath) {
        return sPath.substring(0, sPath.lastIndexOf("/"));
    }

    private void StartToForeground() {
        // The inForeground flag keeps this from calling startForeground twice; after a failed
        // start it stays false, so a later call tries again.
        if (!inForeground) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q on, the foreground service type must be given, and here it is
                    // data sync.
                    startForeground(AlbionUpdateNotification.NOTIFICATION_ID, pNotification.getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(AlbionUpdateNotification.NOTIFICATION_ID, pNotification.getNotification());
                }
                inForeground = true;
                // Clearing this flag lets the next StopForegroundServiceNow act again.
                stopRequested = false;
            } catch (Exception ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Only this exception, on Android S or newer, is reported to Unity's
                    // ContentDownloader object; any other exception is dropped here.
                    if (ex instanceof ForegroundServiceStartNotAllowedException) {
                        String sMessage = "ForegroundServiceStartNotAllowedException";
                        UnityPlayer.UnitySendMessage("ContentDownloader", "OnJavaException", sMessage);
                    }
                }
            }
        }
    }

    /**
     * Posts the stop to progressHandler's thread, presumably because this is called from the
     * worker thread; with no handler it stops directly.
     */
    public void OnDownloadServiceHandlerFinished() {
        Handler pHandler = progressHandler;
        if (pHandler != null) {
            pHandler.post(new Runnable() {
                @Override
                public void run() {
                    StopForegroundServiceNow("download handler finished");
                }
            });
        } else {
            StopForegroundServiceNow("download handler finished");
        }
    }

    /**
     * Being synchronized together with the stopRequested guard means the stop runs at most once
     * per foreground start, whichever of finish, discard or timeout comes first.
     */
    private synchronized void StopForegroundServiceNow(String sReason) {
        if (stopRequested) {
            return;
        }

        stopRequested = true;
        Log.w("AlbionDownloadService", "Stopping foreground service: " + sReason);

        try {
            inForeground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ex) {
            Log.e("AlbionDownloadService", "stopForeground failed", ex);
        }

        // lastStartId starts at -1, so before any onStartCommand the service uses the plain
        // stopSelf.
        if (lastStartId > 0) {
            stopSelf(lastStartId);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.e("AlbionDownloadService", "Foreground service timeout. type=" + fgsType);
        lastStartId = startId;
        DiscardThreadLooperAndHandler(true);
        StopForegroundServiceNow("foreground service timeout");
    }

    @Override
    public void onTimeout(int startId) {
        Log.e("AlbionDownloadService", "Foreground service timeout.");
        lastStartId = startId;
        DiscardThreadLooperAndHandler(true);
        StopForegroundServiceNow("foreground service timeout");
    }

}
