/*
 * Runs one content check against a local ContentServer, or one age-signals query, from a
 * Robolectric test method and prints what happens. The run method reads system properties and
 * builds a GameSide that launches the activity and binds the download service. It then starts the
 * check and waits on the game's log messages until the service reports either finished or an
 * error, and afterwards lists each file in the download folder with its size. With a scenario set,
 * it skips the server and only queries the bridge, pumping the main looper until a callback fires
 * or 30 seconds pass.
 */
package com.dorvotix.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivotia.agesignals.AgeSignalsBridge;
import com.dorvotix.AlbionActivity;
import com.google.android.play.agesignals.AgeSignalsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * The start: does the game's part once, as its Unity scripts would. The default "mvn test" does
 * not run it; README gives the commands. Inputs as -D properties: content (the folder to serve),
 * folder (the download folder), version, metered (true unless "false"); or scenario, which runs
 * the age-signals bridge with that test scenario instead.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderExample {

    @Test
    public void run() throws Exception {
        String sScenario = System.getProperty("scenario");
        if (sScenario != null) {
            // A scenario that is not a whole number makes parseInt throw, which fails the run.
            CheckAgeSignals(Integer.parseInt(sScenario));
            return;
        }
        File pFolder = new File(System.getProperty("folder", "target/example-download")).getAbsoluteFile();
        // The server stays open until Await returns; if Await times out it throws, the server
        // closes and the folder is not listed.
        try (ContentServer pServer = new ContentServer(new File(System.getProperty("content", "src/test/sample-content")))) {
            // Any value but exactly "false", including no property at all, gives a metered
            // network, so the service prompts and GameSide acknowledges.
            GameSide pGame = new GameSide(!"false".equals(System.getProperty("metered")));
            pGame.bPrint = true;
            pGame.pService.StartCheckForUpdate(pServer.sUrl, pFolder.getPath(), System.getProperty("version", "1.0.0.1"), "ContentDownloaderExample", 1);
            pGame.Await(GameSide.FINISHED, GameSide.ERROR);
        }
        System.out.println("Download folder " + pFolder + ":");
        // Files.walk throws NoSuchFileException if nothing created the download folder.
        try (Stream<Path> pFiles = Files.walk(pFolder.toPath())) {
            pFiles.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println("  " + pFolder.toPath().relativize(p) + " " + p.toFile().length()));
        }
    }

    private static void CheckAgeSignals(int iScenario) throws InterruptedException {
        // The activity is set up before the bridge is called, so one is running when the bridge
        // needs it.
        Robolectric.buildActivity(AlbionActivity.class).setup();
        // The callbacks set this flag and the loop below reads it, so an AtomicBoolean is used to
        // share it between them.
        AtomicBoolean pAnswered = new AtomicBoolean();
        new AgeSignalsBridge().checkAgeSignals(pResult -> {
            System.out.println("success: userStatus=" + pResult.userStatus() + " ageLower=" + pResult.ageLower() + " ageUpper=" + pResult.ageUpper()
                    + " installId=" + pResult.installId() + " mostRecentApprovalDate=" + pResult.mostRecentApprovalDate());
            pAnswered.set(true);
        }, pException -> {
            System.out.println("failure: " + (pException instanceof AgeSignalsException ? "error code " + ((AgeSignalsException) pException).getErrorCode() : pException));
            pAnswered.set(true);
        }, iScenario);
        long iEnd = System.currentTimeMillis() + 30000;
        // Idling the main looper runs callbacks posted to the main thread, and the short sleep
        // leaves time for other work. When nothing answers, the run prints a note rather than
        // failing.
        while (!pAnswered.get() && System.currentTimeMillis() < iEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!pAnswered.get()) {
            System.out.println("no answer within 30 s");
        }
    }
}
