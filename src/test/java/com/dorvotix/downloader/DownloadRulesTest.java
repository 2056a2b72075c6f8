/*
 * Tests single download rules below the level of a whole check: control bytes on resume, limits on
 * zip extraction, resuming through a server that ignores ranges, restarting a running download,
 * and the timeout when there is no length. Network builds an OkHttpClient whose interceptor can
 * slow and split reads, strip Range, or drop Content-Length. Start and Finished drive one
 * AlbionFileDownload the way the handler polls it.
 */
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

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
        // Changes the byte at 2990, which lies inside the last 64 held bytes (2936 to 2999), so
        // the fetched control bytes no longer match the part.
        pWrongPart[2990]++;
        File pFolder = DownloadJobsTest.Installed(pTemp.newFolder("game"), DownloadJobsTest.VERSION, new String[]{"file.bin.part"}, new byte[][]{pWrongPart});

        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals(GameSide.FINISHED, new GameSide(false).Check(pServer.sUrl, pFolder.getPath(), DownloadJobsTest.VERSION));
            // The log shows both tries: first the resume from 2936, then a full 200 download once
            // the control bytes failed to match.
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("file.bin") && s.endsWith("206 bytes=2936-4999")));
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains("file.bin") && s.endsWith("200 -")));
        }
        assertArrayEquals(pData, DownloadJobsTest.Read(new File(pFolder, "file.bin")));
    }

    @Test
    public void zipEntriesExtractIntoTheirFolderAndNoFurther() throws Exception {
        File pFolder = pTemp.newFolder("game");
        File pZip = new File(pFolder, "evil.zip");
        // An entry whose name steps up to the parent would land beside the game folder. Extraction
        // must throw SecurityException and write nothing there.
        ContentFolder.Zip(pZip, "../evil.txt", new byte[]{1, 2, 3});

        assertThrows(SecurityException.class, () -> new AlbionExtractZip(pZip).call());
        assertFalse(new File(pTemp.getRoot(), "evil.txt").exists());

        File pPack = new File(pFolder, "pack.zip");
        try (ZipOutputStream pOut = new ZipOutputStream(new FileOutputStream(pPack))) {
            // An entry ending in "/" is a folder, and it must come out as an empty directory.
            pOut.putNextEntry(new ZipEntry("empty/"));
            pOut.putNextEntry(new ZipEntry("sub/file.bin"));
            pOut.write(new byte[]{1, 2, 3});
        }
        AlbionExtractZip pExtract = new AlbionExtractZip(pPack);
        pExtract.call();
        assertFalse(pExtract.getErrorMessage(), pExtract.hasError());
        assertTrue(new File(pFolder, "empty").isDirectory());
        assertArrayEquals(new byte[]{1, 2, 3}, DownloadJobsTest.Read(new File(pFolder, "sub/file.bin")));
    }

    /**
     * The network between a download and the content server: each body comes in reads of at most
     * iChunk bytes, each after iDelayMs that an interrupt does not cut short, as on a socket.
     * bRangeIgnored drops the request's Range header, bLengthDropped the response's Content-Length.
     */
    static OkHttpClient Network(int iChunk, long iDelayMs, boolean bRangeIgnored, boolean bLengthDropped) {
        return new OkHttpClient.Builder().addInterceptor(pChain -> {
            Request pRequest = pChain.request();
            // With Range dropped, the server answers 200 with the whole file even when a resume
            // asked for only part of it.
            Response pResponse = pChain.proceed(bRangeIgnored ? pRequest.newBuilder().removeHeader("Range").build() : pRequest);
            ResponseBody pBody = pResponse.body();
            ForwardingSource pSlow = new ForwardingSource(pBody.source()) {
                @Override
                public long read(Buffer pSink, long iCount) throws IOException {
                    // Spins on the clock rather than sleeping, because a sleep would end at once,
                    // with an exception, on interrupt.
                    long iUntil = System.currentTimeMillis() + iDelayMs;
                    while (System.currentTimeMillis() < iUntil) {
                        Thread.onSpinWait();
                    }
                    // Caps each read at iChunk bytes, so with iChunk 30 the 64 control bytes
                    // arrive in three reads of 30, 30 and 4.
                    return super.read(pSink, Math.min(iCount, iChunk));
                }
            };
            // A length of -1 tells OkHttp the body length is unknown. The header is also removed
            // below, so nothing reports the size.
            ResponseBody pNewBody = ResponseBody.create(Okio.buffer(pSlow), pBody.contentType(), bLengthDropped ? -1 : pBody.contentLength());
            Response.Builder pBuilder = pResponse.newBuilder().body(pNewBody);
            return bLengthDropped ? pBuilder.removeHeader("Content-Length").build() : pBuilder.build();
        }).build();
    }

    /**
     * Starts one download of sUrl to pFile as the handler does, appending allowed.
     */
    static AlbionFileDownload Start(OkHttpClient pClient, String sUrl, File pFile, int iTimeout, long iSize, long iStart, long iEnd) throws Exception {
        AlbionFileDownload pDownload = new AlbionFileDownload(new AlbionThreadPoolManager(), sUrl, pFile.getPath(), iTimeout, true, iSize, 0, iStart, iEnd, pClient, "ContentDownloaderTest");
        pDownload.StartDownload(-1);
        return pDownload;
    }

    /**
     * Polls the download as the handler does until it is done; false at its first error.
     */
    static boolean Finished(AlbionFileDownload pDownload) throws Exception {
        while (!pDownload.IsDone()) {
            if (pDownload.HasError()) {
                return false;
            }
            // If an error appears first, this returns false at once without waiting for the
            // download to finish.
            Thread.sleep(20);
        }
        return !pDownload.HasError();
    }

    /**
     * Serves 5000 bytes as file.bin and gives them to pRun with its address.
     */
    interface Served {
        void Run(byte[] pData, String sUrl, File pFolder) throws Exception;
    }

    void Serve(Served pRun) throws Exception {
        byte[] pData = DownloadJobsTest.Bytes(5000, 12);
        File pServed = pTemp.newFolder("server");
        Files.write(new File(pServed, "file.bin").toPath(), pData);
        try (ContentServer pServer = new ContentServer(pServed)) {
            pRun.Run(pData, pServer.sUrl + "/file.bin", pTemp.newFolder("game"));
        }
    }

    @Test
    public void aResumedDownloadKeepsTheFileWhole() throws Exception {
        Serve((pData, sUrl, pFolder) -> {
            // A server that ignores the Range header, and control bytes that come in 30-byte reads.
            for (OkHttpClient pClient : new OkHttpClient[]{Network(8192, 0, true, false), Network(30, 0, false, false)}) {
                File pFile = new File(pFolder, "file.bin");
                pFile.delete();
                // The part holds the first 3000 of the 5000 bytes. When Range is ignored the
                // server sends the whole file, and the result must still be those 5000 bytes, not
                // the part followed by the whole file.
                Files.write(new File(pFolder, "file.bin.part").toPath(), Arrays.copyOf(pData, 3000));
                assertTrue(Finished(Start(pClient, sUrl, pFile, 50000, 5000, -1, -1)));
                assertArrayEquals(pData, DownloadJobsTest.Read(pFile));
            }
            // A range whose part holds fewer than, or just, the 64 control bytes.
            for (int iHeld : new int[]{30, 64}) {
                File pFile = new File(pFolder, "range" + iHeld);
                Files.write(new File(pFolder, "range" + iHeld + ".part").toPath(), Arrays.copyOfRange(pData, 1000, 1000 + iHeld));
                // The range 1000 to 2999 is 2000 bytes. A 30-byte part holds fewer than the 64
                // control bytes and a 64-byte part holds exactly that many; both must end as bytes
                // 1000 to 2999.
                assertTrue(Finished(Start(new OkHttpClient(), sUrl, pFile, 50000, 2000, 1000, 2999)));
                assertArrayEquals(Arrays.copyOfRange(pData, 1000, 3000), DownloadJobsTest.Read(pFile));
            }
        });
    }

    @Test
    public void aRestartedDownloadWaitsForTheEarlierRequestToEnd() throws Exception {
        Serve((pData, sUrl, pFolder) -> {
            File pFile = new File(pFolder, "file.bin");
            // Each 500-byte read comes after 100 ms, so the 5000 bytes take about a second, which
            // leaves time to restart mid-way.
            AlbionFileDownload pDownload = Start(Network(500, 100, false, false), sUrl, pFile, 50000, 5000, -1, -1);
            while (pDownload.GetProgress() == 0) {
                Thread.sleep(10);
            }
            // Restarts while the first request is still reading; the file must still come out
            // whole rather than mixed from the two requests.
            pDownload.StartDownload(-1); // as Retry does
            assertTrue(Finished(pDownload));
            assertArrayEquals(pData, DownloadJobsTest.Read(pFile));
        });
    }

    @Test
    public void aDownloadWithoutLengthThatKeepsReceivingIsNoTimeout() throws Exception {
        Serve((pData, sUrl, pFolder) -> {
            File pFile = new File(pFolder, "file.bin");
            // Size -1 and no Content-Length. Five reads of 1000 bytes, each after 250 ms, take
            // about 1250 ms, which is past the 1000 ms timeout, yet no single gap reaches it. The
            // download finishing shows that the timeout does not cap the whole transfer.
            assertTrue(Finished(Start(Network(1000, 250, false, true), sUrl, pFile, 1000, -1, -1, -1)));
            assertArrayEquals(pData, DownloadJobsTest.Read(pFile));
        });
    }
}
