package com.dorvotix.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    @Rule
    public TemporaryFolder pTemp = new TemporaryFolder();

    @Test
    public void aPartWhoseControlBytesDoNotMatchIsDownloadedAnew() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), DownloadJobsTest.VERSION);
        byte[] pData = DownloadJobsTest.Bytes(5000, 10);
        pContent.Add(DownloadJobsTest.VERSION, "file.bin", pData, false, null);
        pContent.Finish(DownloadJobsTest.VERSION);
        byte[] pWrongPart = Arrays.copyOf(pData, 3000);
        pWrongPart[2990]++;
        File pFolder = DownloadJobsTest.Installed(pTemp.newFolder("game"), DownloadJobsTest.VERSION, new String[]{"file.bin.part"}, new byte[][]{pWrongPart});

        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals(GameSide.FINISHED, new GameSide(false).Check(pServer.sUrl, pFolder.getPath(), DownloadJobsTest.VERSION));
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("file.bin") && s.endsWith("206 bytes=2936-4999")));
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("file.bin") && s.endsWith("200 -")));
        }
        assertArrayEquals(pData, DownloadJobsTest.Read(new File(pFolder, "file.bin")));
    }

    @Test
    public void aZipEntryOutsideItsFolderIsRefused() throws Exception {
        File pFolder = pTemp.newFolder("game");
        File pZip = new File(pFolder, "evil.zip");
        ContentFolder.Zip(pZip, "../evil.txt", new byte[]{1, 2, 3});

        assertThrows(SecurityException.class, () -> new AlbionExtractZip(pZip).call());
        assertFalse(new File(pTemp.getRoot(), "evil.txt").exists());
    }
}
