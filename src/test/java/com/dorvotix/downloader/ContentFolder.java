/*
 * Test fixture that builds a content server tree on disk. The constructor writes the top manifest,
 * each Add writes one file's content and queues its manifest entry, and Finish writes the
 * version's contentmanifest.xml from the queued entries. For each version, the Add calls must come
 * first, followed by one Finish.
 */
package com.dorvotix.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a content server folder for the tests: autoupdate/manifest.xml and, for each version, its
 * files and contentmanifest.xml under autoupdate/content/<version>/android.
 */
public class ContentFolder {
    public final File pRoot;
    private final StringBuilder pEntries = new StringBuilder();

    public ContentFolder(File pRoot, String sVersion) throws IOException {
        this.pRoot = pRoot;
        Write("autoupdate/manifest.xml", ("<manifest><android><fullinstall version=\"" + sVersion + "\"/></android></manifest>").getBytes(StandardCharsets.UTF_8));
    }

    public static String Md5(byte[] pData) throws Exception {
        // A BigInteger with sign 1 reads the digest as positive, and %032x pads with zeros, so a
        // digest that starts with zero bits still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pData)));
    }

    public File Write(String sPath, byte[] pData) throws IOException {
        File pFile = new File(pRoot, sPath);
        // Creates any missing folders so that nested paths can be written.
        pFile.getParentFile().mkdirs();
        Files.write(pFile.toPath(), pData);
        return pFile;
    }

    public static void Zip(File pFile, String sEntry, byte[] pData) throws IOException {
        pFile.getParentFile().mkdirs();
        try (ZipOutputStream pZip = new ZipOutputStream(new FileOutputStream(pFile))) {
            pZip.putNextEntry(new ZipEntry(sEntry));
            pZip.write(pData);
        }
    }

    /**
     * Adds a file to the version's content, zipped as "<target>.zip" when bZipped; sMd5 null means
     * the file's own MD5.
     */
    public void Add(String sVersion, String sTarget, byte[] pData, boolean bZipped, String sMd5) throws Exception {
        String sSource = bZipped ? sTarget + ".zip" : sTarget;
        File pFile = new File(pRoot, "autoupdate/content/" + sVersion + "/android/" + sSource);
        pFile.getParentFile().mkdirs();
        if (bZipped) {
            // The zip holds one entry, named by the last element of the target path:
            // "data/zipped.bin" gives the entry "zipped.bin".
            Zip(pFile, new File(sTarget).getName(), pData);
        } else {
            Files.write(pFile.toPath(), pData);
        }
        // size is the unzipped length; compressedsize is the length of the file as written, which
        // is the zip's length when zipped and equal to size otherwise.
        pEntries.append(String.format("<file target=\"%s\" source=\"%s\" md5=\"%s\" size=\"%d\" compressedsize=\"%d\"/>\n",
                sTarget, sSource, sMd5 == null ? Md5(pData) : sMd5, pData.length, pFile.length()));
    }

    /**
     * Writes the version's contentmanifest.xml with the files added since the last call.
     */
    public void Finish(String sVersion) throws IOException {
        Write("autoupdate/content/" + sVersion + "/android/contentmanifest.xml",
                ("<contentmanifest version=\"" + sVersion + "\">\n" + pEntries + "</contentmanifest>").getBytes(StandardCharsets.UTF_8));
        // Empties the queue so the next version's manifest lists only that version's files.
        pEntries.setLength(0);
    }
}
