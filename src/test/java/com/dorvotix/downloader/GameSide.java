/*
 * Plays the game's part against AlbionDownloadService under Robolectric. The constructor launches
 * the activity, sets whether the network is metered, starts the service and keeps its bound
 * instance, whose methods callers invoke directly. The service's messages to the game arrive as
 * log lines under the tag "Unity". Await reads them in order from a cursor, keeps each one in
 * pMessages, answers the download and space prompts when bAnswerPrompts is set, and stops at a
 * wanted message. Check chains a start, a wait for the end message and a wait until the service
 * has stopped itself.
 */
package com.dorvotix.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dorvotix.AlbionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the game's part in the tests and the example: launches AlbionActivity, starts and binds
 * AlbionDownloadService as Android would, sets the device's network, reads what the service sends
 * to the game and answers its prompts.
 */
public class GameSide {
    /**
     * Await matches by contains after the "ContentDownloader." prefix is stripped, so ERROR
     * matches any error message whatever its text.
     */
    public static final String FINISHED = "SetStatusMessage: FinishedAndUpToDate";
    public static final String ERROR = "SetErrorMessage";

    public final AlbionDownloadService pService;
    public final List<String> pMessages = new ArrayList<>();
    public boolean bAnswerPrompts = true;
    public boolean bPrint = false;
    /**
     * The field initializer runs before the constructor body, so the cursor starts past every
     * Unity line logged before this instance, including those of earlier instances in the same
     * test.
     */
    private int iSeen = ShadowLog.getLogsForTag("Unity").size();

    public GameSide(boolean bMetered) {
        Robolectric.buildActivity(AlbionActivity.class).setup();
        SetNetwork(bMetered);
        Intent pIntent = new Intent(RuntimeEnvironment.getApplication(), AlbionDownloadService.class);
        // Calling create and then startCommand mirrors Android starting the service; binding that
        // same instance lets the test call its methods on the running service.
        AlbionDownloadService pStarted = Robolectric.buildService(AlbionDownloadService.class, pIntent).create().startCommand(0, 1).get();
        pService = ((AlbionDownloadService.LocalBinder) pStarted.onBind(pIntent)).getService();
    }

    public static void SetNetwork(boolean bMetered) {
        ConnectivityManager pManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities hold only INTERNET, plus NOT_METERED when unmetered; leaving out
        // NOT_METERED is what makes the network metered.
        NetworkCapabilities pCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(pCapabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!bMetered) {
            shadowOf(pCapabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        // The active network's capabilities are replaced, so calling this during a check changes
        // what the service sees the next time it queries the network.
        shadowOf(pManager).setNetworkCapabilities(pManager.getActiveNetwork(), pCapabilities);
    }

    /**
     * Idles the main looper and reads the game's messages until one contains any of sUntil, and
     * returns that message.
     */
    public String Await(String... sUntil) throws InterruptedException {
        // One overall deadline of 120 s covers the whole wait. Each pass idles the main looper so
        // that work posted to it runs before the log is read.
        long iEnd = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < iEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> pLogs = ShadowLog.getLogsForTag("Unity");
            while (iSeen < pLogs.size()) {
                // A line "ContentDownloader.SetStatusMessage: FinishedAndUpToDate" becomes exactly
                // FINISHED.
                String sMessage = pLogs.get(iSeen++).msg.replaceFirst("^ContentDownloader\\.", "");
                pMessages.add(sMessage);
                if (bPrint) {
                    System.out.println(sMessage);
                }
                // Prompts are answered before the wanted-message test. A caller awaiting
                // InformOfByteSizeToDownload therefore still gets the acknowledgement sent when
                // bAnswerPrompts is true.
                if (bAnswerPrompts && sMessage.startsWith("InformOfByteSizeToDownload")) {
                    pService.AcknowledgeDownload();
                }
                if (bAnswerPrompts && sMessage.startsWith("InformOfNeededBytes")) {
                    pService.AcknowledgeEnoughSpace(true);
                }
                for (String sWanted : sUntil) {
                    if (sMessage.contains(sWanted)) {
                        return sMessage;
                    }
                }
            }
            Thread.sleep(10);
        }
        // The failure names every message read so far, in order.
        throw new AssertionError("None of " + String.join(", ", sUntil) + " in " + pMessages);
    }

    /**
     * Runs one check and returns the message it ends with, once the service has stopped itself.
     */
    public String Check(String sServerUrl, String sFolder, String sVersion) throws InterruptedException {
        pService.StartCheckForUpdate(sServerUrl, sFolder, sVersion, "ContentDownloaderTest", 1);
        String sEnd = Await(FINISHED, ERROR);
        // The end message can be read before the service has stopped itself. Waiting here lets the
        // next step start only once that has happened.
        AwaitStopped();
        return sEnd;
    }

    public void AwaitStopped() throws InterruptedException {
        long iEnd = System.currentTimeMillis() + 30000;
        // isStoppedBySelf turns true only once the service has called stopSelf; the main looper is
        // idled so that call can run.
        while (!shadowOf(pService).isStoppedBySelf()) {
            if (System.currentTimeMillis() > iEnd) {
                throw new AssertionError("The service did not stop");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
