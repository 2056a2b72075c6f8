/*
 * Tests ways a running check is cut short: Discard and onTimeout while the check waits at the
 * download prompt, and the network turning metered midway, plus the recursive delete helper. Serve
 * publishes one 5000-byte file in DownloadJobsTest.VERSION. StartWaiting uses a metered network
 * and leaves prompts unanswered, so the check halts at InformOfByteSizeToDownload.
 * AssertNotFinishing requires the service to have stopped itself and, a second later, neither the
 * file nor version.txt to exist.
 */
package com.dorvotix.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest {
    @Rule
    public TemporaryFolder pTemp = new TemporaryFolder();

    ContentServer Serve() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), DownloadJobsTest.VERSION);
        pContent.Add(DownloadJobsTest.VERSION, "file.bin", DownloadJobsTest.Bytes(5000, 11), false, null);
        pContent.Finish(DownloadJobsTest.VERSION);
        return new ContentServer(pContent.pRoot);
    }

    /**
     * Starts a check on a metered network and leaves it waiting at the download prompt.
     */
    GameSide StartWaiting(ContentServer pServer, File pFolder) throws Exception {
        GameSide pGame = new GameSide(true);
        // The unanswered prompt keeps the check paused so the test can act on a check in progress.
        pGame.bAnswerPrompts = false;
        pGame.pService.StartCheckForUpdate(pServer.sUrl, pFolder.getPath(), DownloadJobsTest.VERSION, "ContentDownloaderTest", 1);
        pGame.Await("InformOfByteSizeToDownload");
        return pGame;
    }

    static void AssertNotFinishing(GameSide pGame, File pFolder) throws Exception {
        assertTrue(shadowOf(pGame.pService).isStoppedBySelf());
        // The pause and the idle give any queued work the chance to write files, which the asserts
        // below must not find.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(pFolder, "file.bin").exists());
        assertFalse(new File(pFolder, "version.txt").exists());
    }

    @Test
    public void discardStopsTheRunningCheckAndALaterCheckRuns() throws Exception {
        File pFolder = pTemp.newFolder("game");
        try (ContentServer pServer = Serve()) {
            GameSide pGame = StartWaiting(pServer, pFolder);
            pGame.pService.Discard();
            AssertNotFinishing(pGame, pFolder);

            // The same service instance accepts a new check after Discard; answering prompts this
            // time lets it complete.
            pGame.bAnswerPrompts = true;
            assertEquals(GameSide.FINISHED, pGame.Check(pServer.sUrl, pFolder.getPath(), DownloadJobsTest.VERSION));
        }
    }

    @Test
    public void onTimeoutQuitsTheWorkerAndStopsTheService() throws Exception {
        File pFolder = pTemp.newFolder("game");
        try (ContentServer pServer = Serve()) {
            GameSide pGame = StartWaiting(pServer, pFolder);
            // Calls the foreground-service timeout callback directly, as Android would for a
            // data-sync service.
            pGame.pService.onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            AssertNotFinishing(pGame, pFolder);
        }
    }

    @Test
    public void aNetworkTurningMeteredRestartsTheCheck() throws Exception {
        File pFolder = pTemp.newFolder("game");
        try (ContentServer pServer = Serve()) {
            GameSide pGame = new GameSide(false);
            pGame.pService.StartCheckForUpdate(pServer.sUrl, pFolder.getPath(), DownloadJobsTest.VERSION, "ContentDownloaderTest", 1);
            // Waiting for InformOfNewVersion places the switch to metered after the check has
            // found the update.
            pGame.Await("InformOfNewVersion");
            GameSide.SetNetwork(true);
            pGame.Await("InformOfByteSizeToDownload");
            assertEquals(GameSide.FINISHED, pGame.Await(GameSide.FINISHED, GameSide.ERROR));
            // Two CheckingForUpdates messages show that the check started over after the network
            // changed.
            assertEquals(2, pGame.pMessages.stream().filter(s -> s.equals("SetStatusMessage: CheckingForUpdates")).count());
        }
        assertTrue(new File(pFolder, "file.bin").exists());
    }

    @Test
    public void deleteFilesRecursivelyDeletesByEndingAndEmptyFolders() throws Exception {
        File pRoot = pTemp.newFolder("root");
        new File(pRoot, "sub/empty").mkdirs();
        for (String sPath : new String[]{"a.zip", "keep.txt", "sub/b.zip"}) {
            Files.write(new File(pRoot, sPath).toPath(), new byte[]{1});
        }

        // The third argument turns on removal of empty folders. The asserts expect sub/empty to go
        // while sub and the root remain.
        AlbionDownloadService.DeleteFilesRecursively(pRoot, new String[]{".zip"}, true);

        assertFalse(new File(pRoot, "a.zip").exists());
        assertFalse(new File(pRoot, "sub/b.zip").exists());
        assertFalse(new File(pRoot, "sub/empty").exists());
        assertTrue(new File(pRoot, "keep.txt").exists());
        assertTrue(new File(pRoot, "sub").exists());
    }
}
