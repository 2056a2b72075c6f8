/*
 * End-to-end tests of whole update checks. Each test builds a content folder, serves it with
 * ContentServer, runs the check through GameSide, and then inspects the game folder's files and
 * the server's request log. Every log line ends in the status and the Range header, which is how
 * the tests tell whether a file was fetched whole, by range, or not at all.
 */
package com.dorvotix.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    static final String VERSION = "1.0.0.100";

    @Rule
    public TemporaryFolder pTemp = new TemporaryFolder();

    /**
     * Random is seeded, so each seed gives the same bytes on every run.
     */
    static byte[] Bytes(int iSize, long iSeed) {
        byte[] pData = new byte[iSize];
        new Random(iSeed).nextBytes(pData);
        return pData;
    }

    static byte[] Read(File pFile) throws Exception {
        return Files.readAllBytes(pFile.toPath());
    }

    @Test
    public void freshInstallDownloadsUnzipsJoinsAndVerifies() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), VERSION);
        // pBig is 10 MiB plus 1000 bytes, so one 10 MiB range cannot hold it. The first request is
        // for bytes 0 to 10485759, that is 10 × 1024 × 1024 − 1, and at least one more request is
        // needed for the last 1000 bytes.
        byte[] pPlain = Bytes(5000, 1), pZipped = Bytes(3000, 2), pBig = Bytes(10 * 1024 * 1024 + 1000, 3);
        pContent.Add(VERSION, "plain.txt", pPlain, false, null);
        pContent.Add(VERSION, "data/zipped.bin", pZipped, true, null);
        pContent.Add(VERSION, "data/big.bin", pBig, false, null);
        pContent.Finish(VERSION);
        File pFolder = pTemp.newFolder("game");
        // A file the manifest does not list; the check is expected to delete it.
        Files.write(new File(pFolder, "stale.txt").toPath(), new byte[]{1});

        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            GameSide pGame = new GameSide(false);
            assertEquals(GameSide.FINISHED, pGame.Check(pServer.sUrl, pFolder.getPath(), VERSION));
            assertTrue(pGame.pMessages.contains("InformOfNewVersion: " + VERSION));
            assertTrue(pGame.pMessages.stream().anyMatch(s -> s.startsWith("SetDownloadStats: ")));
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("big.bin") && s.endsWith("206 bytes=0-10485759")));
        }
        assertArrayEquals(pPlain, Read(new File(pFolder, "plain.txt")));
        assertArrayEquals(pZipped, Read(new File(pFolder, "data/zipped.bin")));
        assertArrayEquals(pBig, Read(new File(pFolder, "data/big.bin")));
        // The downloaded zip must be gone after extraction, leaving only the extracted file.
        assertFalse(new File(pFolder, "data/zipped.bin.zip").exists());
        assertFalse(new File(pFolder, "stale.txt").exists());
        // version.txt holds just the version string, with no newline.
        assertEquals(VERSION, new String(Read(new File(pFolder, "version.txt"))));
    }

    /**
     * An installed version: each file in place, as the check leaves it.
     */
    static File Installed(File pFolder, String sVersion, String[] pTargets, byte[][] pData) throws Exception {
        for (int i = 0; i < pTargets.length; i++) {
            Files.write(new File(pFolder, pTargets[i]).toPath(), pData[i]);
        }
        // Uses the platform charset; the versions used here are only digits and dots.
        Files.write(new File(pFolder, "version.txt").toPath(), sVersion.getBytes());
        return pFolder;
    }

    @Test
    public void recheckResumesAPartAndRefetchesAWrongSizeFile() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), VERSION);
        byte[] pPartly = Bytes(5000, 4), pWrongSize = Bytes(4000, 5), pKept = Bytes(3000, 6);
        pContent.Add(VERSION, "partly.bin", pPartly, false, null);
        pContent.Add(VERSION, "wrongsize.bin", pWrongSize, false, null);
        pContent.Add(VERSION, "kept.bin", pKept, false, null);
        pContent.Finish(VERSION);
        // partly.bin is present only as a 3000-byte .part, wrongsize.bin holds just its first 100
        // of 4000 bytes, and kept.bin is whole.
        File pFolder = Installed(pTemp.newFolder("game"), VERSION, new String[]{"partly.bin.part", "wrongsize.bin", "kept.bin"},
                new byte[][]{Arrays.copyOf(pPartly, 3000), Arrays.copyOf(pWrongSize, 100), pKept});

        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals(GameSide.FINISHED, new GameSide(false).Check(pServer.sUrl, pFolder.getPath(), VERSION));
            // The resume starts at 2936, which is 3000 − 64, so the last 64 held bytes are fetched
            // again. The range runs to 4999, the file's last byte.
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("partly.bin") && s.endsWith("206 bytes=2936-4999")));
            // A file of the wrong size is not resumed: its request has no Range header ("-") and
            // gets a full 200 answer.
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("wrongsize.bin") && s.endsWith("200 -")));
            // A file that is already intact causes no request at all.
            assertFalse(pServer.pRequests.stream().anyMatch(s -> s.contains("kept.bin")));
        }
        assertArrayEquals(pPartly, Read(new File(pFolder, "partly.bin")));
        assertArrayEquals(pWrongSize, Read(new File(pFolder, "wrongsize.bin")));
    }

    @Test
    public void meteredNetworkDownloadsNothingBeforeAcknowledge() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), VERSION);
        byte[] pData = Bytes(5000, 7);
        pContent.Add(VERSION, "file.bin", pData, false, null);
        pContent.Finish(VERSION);
        File pFolder = pTemp.newFolder("game");

        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            GameSide pGame = new GameSide(true);
            // With prompts left unanswered, the test sends the acknowledgement itself further
            // down.
            pGame.bAnswerPrompts = false;
            pGame.pService.StartCheckForUpdate(pServer.sUrl, pFolder.getPath(), VERSION, "ContentDownloaderTest", 1);
            assertEquals("InformOfByteSizeToDownload: 5000", pGame.Await("InformOfByteSizeToDownload"));
            // For half a second, no request for file.bin may appear.
            Thread.sleep(500);
            assertFalse(pServer.pRequests.stream().anyMatch(s -> s.contains("file.bin")));
            pGame.pService.AcknowledgeDownload();
            assertEquals(GameSide.FINISHED, pGame.Await(GameSide.FINISHED, GameSide.ERROR));
        }
        assertArrayEquals(pData, Read(new File(pFolder, "file.bin")));
    }

    @Test
    public void aMissingFileOrAWrongChecksumEndsInAnError() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), VERSION);
        pContent.Add(VERSION, "missing.bin", Bytes(2000, 8), false, null);
        pContent.Finish(VERSION);
        new File(pContent.pRoot, "autoupdate/content/" + VERSION + "/android/missing.bin").delete();
        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            // With the listed file deleted from the server, the check ends with the file's name
            // and the 404 status.
            assertEquals("SetErrorMessage: missing.bin 404", new GameSide(false).Check(pServer.sUrl, pTemp.newFolder("game").getPath(), VERSION));
        }

        pContent = new ContentFolder(pTemp.newFolder("server2"), VERSION);
        // A checksum is passed in place of the data's own MD5, and the check rejects the download
        // with the message asserted below.
        pContent.Add(VERSION, "bad.bin", Bytes(2000, 9), false, "00000000000000000000000000000000");
        pContent.Finish(VERSION);
        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals("SetErrorMessage:  File has wrong checksum bad.bin", new GameSide(false).Check(pServer.sUrl, pTemp.newFolder("game2").getPath(), VERSION));
        }
    }
}
