/*
 * Builds server content where version TO is reached from the installed FROM through zstd patch
 * steps, runs a check through GameSide and ContentServer, and uses the server's request log to see
 * what was fetched as a patch and what whole. Update writes the game folder and the served tree.
 * In that tree, work files hold each file's latest bytes, each step gets a folder of zipped
 * patches with a manifest of sizes and MD5s, and contentpatchmanifest102.xml lists the steps.
 * AssertUpdated compares the installed files with the final work bytes and checks the version file
 * and that no patch files remain. The zstd command must be on the path.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PatchUpdateTest {
    /**
     * The patch folder names, the update elements and version.txt are all built from these
     * strings.
     */
    static final String FROM = "1.0.0.100", MID = "1.0.0.101", TO = "1.0.0.102";
    static final String[] NAMES = {"one.bin", "two.bin"};

    @Rule
    public TemporaryFolder pTemp = new TemporaryFolder();

    /**
     * Version TO of the files one.bin and two.bin, a patch step between each two versions of
     * pChain (FROM first, TO last), and the installed FROM. one.bin changes in every step, two.bin
     * in the first only; its patch is bytes that are no patch when bBadPatch.
     */
    File Update(ContentFolder pContent, boolean bBadPatch, String... pChain) throws Exception {
        File pFolder = pTemp.newFolder("game");
        for (String sName : NAMES) {
            // Each file starts as 64 KiB seeded by its name's hash, so the two files differ. The
            // .new work copy always holds the newest bytes of that file as the steps are built.
            byte[] pOld = DownloadJobsTest.Bytes(64 * 1024, sName.hashCode());
            Files.write(new File(pFolder, sName).toPath(), pOld);
            pContent.Write("work/" + sName + ".new", pOld);
        }
        StringBuilder pUpdates = new StringBuilder();
        for (int iStep = 1; iStep < pChain.length; ++iStep) {
            String sPatchRoot = "autoupdate/content/torrivex-android-patch-" + pChain[iStep - 1] + "-to-" + pChain[iStep];
            StringBuilder pPatches = new StringBuilder("<patchmanifest>\n");
            // Step 1 patches both files and later steps only one.bin, so FROM, MID, TO gives 2 + 1
            // = 3 patch zips.
            for (String sName : iStep == 1 ? NAMES : new String[]{"one.bin"}) {
                byte[] pOld = DownloadJobsTest.Read(new File(pContent.pRoot, "work/" + sName + ".new"));
                byte[] pNew = pOld.clone();
                // Overwrites 100 bytes at offset 1000 * iStep with bytes seeded by the step: bytes
                // 1000 to 1099 in step 1, 2000 to 2099 in step 2. Each step is thus a small,
                // distinct change in the 65536-byte file.
                System.arraycopy(DownloadJobsTest.Bytes(100, iStep), 0, pNew, 1000 * iStep, 100);
                File pOldFile = pContent.Write("work/" + sName, pOld);
                File pNewFile = pContent.Write("work/" + sName + ".new", pNew);
                File pPatch = new File(pContent.pRoot, "work/" + sName + ".patch");
                // zstd --patch-from writes a patch turning work/name into work/name.new, and -f
                // overwrites the previous step's patch. The test fails unless zstd exits with 0.
                assertEquals(0, new ProcessBuilder("zstd", "-q", "-q", "-f", "--patch-from=" + pOldFile, pNewFile.getPath(), "-o", pPatch.getPath()).start().waitFor());
                // With bBadPatch, two.bin's zip holds 100 seeded bytes instead of the patch, and
                // patchfilemd5 below is taken of those bytes.
                byte[] pPatchData = bBadPatch && sName.equals("two.bin") ? DownloadJobsTest.Bytes(100, 2) : Files.readAllBytes(pPatch.toPath());
                File pZip = new File(pContent.pRoot, sPatchRoot + "/" + sName + ".patch.zip");
                ContentFolder.Zip(pZip, sName + ".patch", pPatchData);
                // Each entry records the unzipped patch size, the zip size and MD5s of the zipped
                // data, the old file and the new file.
                pPatches.append(String.format("<patchfile file=\"%s\" patchfile=\"%s.patch\" patchfilesize=\"%d\" patchfilecompressedsize=\"%d\" patchfilemd5=\"%s\" md5=\"%s\" newmd5=\"%s\"/>\n",
                        sName, sName, pPatch.length(), pZip.length(), ContentFolder.Md5(pPatchData), ContentFolder.Md5(pOld), ContentFolder.Md5(pNew)));
            }
            pContent.Write(sPatchRoot + "/manifest.xml", (pPatches + "</patchmanifest>").getBytes(StandardCharsets.UTF_8));
            pUpdates.append("<update fromversion=\"" + pChain[iStep - 1] + "\" toversion=\"" + pChain[iStep] + "\"/>");
        }
        for (String sName : NAMES) {
            // The final bytes of each file are also served whole under TO, which is what a
            // fallback downloads.
            pContent.Add(TO, sName, DownloadJobsTest.Read(new File(pContent.pRoot, "work/" + sName + ".new")), false, null);
        }
        pContent.Finish(TO);
        pContent.Write("autoupdate/content/contentpatchmanifest102.xml",
                ("<contentpatchmanifest><android>" + pUpdates + "</android></contentpatchmanifest>").getBytes(StandardCharsets.UTF_8));
        // Marking FROM as installed makes the chain of steps start from the game folder's current
        // bytes.
        Files.write(new File(pFolder, "version.txt").toPath(), FROM.getBytes());
        return pFolder;
    }

    static void AssertUpdated(File pFolder, ContentFolder pContent) throws Exception {
        for (String sName : NAMES) {
            assertArrayEquals(DownloadJobsTest.Read(new File(pContent.pRoot, "work/" + sName + ".new")), DownloadJobsTest.Read(new File(pFolder, sName)));
        }
        assertEquals(TO, new String(DownloadJobsTest.Read(new File(pFolder, "version.txt"))));
        try (Stream<java.nio.file.Path> pLeft = Files.walk(pFolder.toPath())) {
            // Any path containing ".patch" left in the game folder, a patch or its zip, fails the
            // check.
            assertFalse(pLeft.anyMatch(p -> p.toString().contains(".patch")));
        }
    }

    /**
     * Updates FROM to TO through pChain by patches alone: iPatches patch zips fetched, no file of
     * TO downloaded whole.
     */
    void UpdateByPatchesAlone(int iPatches, String... pChain) throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), TO);
        File pFolder = Update(pContent, false, pChain);
        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals(GameSide.FINISHED, new GameSide(false).Check(pServer.sUrl, pFolder.getPath(), TO));
            // Counts request log lines for patch zips answered with status 200.
            assertEquals(iPatches, pServer.pRequests.stream().filter(s -> s.contains(".patch.zip") && s.contains(" 200 ")).count());
            // Neither whole file of TO may be requested when every patch applies.
            assertFalse(pServer.pRequests.stream().anyMatch(s -> s.contains(TO + "/android/one.bin") || s.contains(TO + "/android/two.bin")));
        }
        AssertUpdated(pFolder, pContent);
    }

    @Test
    public void onePatchStepUpdatesTwoFiles() throws Exception {
        UpdateByPatchesAlone(2, FROM, TO);
    }

    @Test
    public void twoPatchStepsUpdateThroughTheMiddleVersion() throws Exception {
        UpdateByPatchesAlone(3, FROM, MID, TO);
    }

    @Test
    public void aPatchThatDoesNotApplyFallsBackToTheWholeFile() throws Exception {
        ContentFolder pContent = new ContentFolder(pTemp.newFolder("server"), TO);
        File pFolder = Update(pContent, true, FROM, TO);
        try (ContentServer pServer = new ContentServer(pContent.pRoot)) {
            assertEquals(GameSide.FINISHED, new GameSide(false).Check(pServer.sUrl, pFolder.getPath(), TO));
            // The trailing space ends the path in the log line, so this matches the whole-file
            // request for two.bin and not its patch zip.
            assertTrue(pServer.pRequests.stream().anyMatch(s -> s.contains(TO + "/android/two.bin ")));
            assertFalse(pServer.pRequests.stream().anyMatch(s -> s.contains(TO + "/android/one.bin ")));
        }
        AssertUpdated(pFolder, pContent);
        // Once the bad patch has fallen back, no patch may still be counted as running.
        assertEquals(0, AlbionDownloadServiceHandler.pRunningPatches.get());
    }
}
