/*
 * Extracts a zip file into the folder that contains it, as a Callable run on a worker pool and
 * polled from other threads. Each entry is checked to lie under the canonical folder before it is
 * written. Progress is the percentage of the current entry, and it is set to 100 only when every
 * entry is done, after which the zip is deleted. An IOException sets iError to -1 and sError to
 * its message, and the pRunningExtracts counter is raised on entry and lowered in finally on every
 * exit.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AlbionExtractZip implements Callable {

    File pFile;
    private final AtomicInteger iProgress;
    public AtomicInteger iError;
    public AtomicReference<String> sError;
    /**
     * An 8 KiB read buffer that this instance reuses for every entry.
     */
    byte[] buffer = new byte[8 * 1024];

    public AlbionExtractZip(File pFile) {

        this.pFile = pFile;
        iProgress = new AtomicInteger(0);
        iError = new AtomicInteger(0);
        sError = new AtomicReference<>();
    }

    @Override
    public Object call() throws Exception {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;

        try {
            AlbionDownloadServiceHandler.pRunningExtracts.incrementAndGet();
            Log.v("AlbionExtractZip", pFile.getName());
            inputStream = new FileInputStream(pFile);
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;

            String sFolderPath = AlbionDownloadService.GetFolderPath(pFile.getPath());
            // The trailing separator stops a sibling folder that shares the name prefix from
            // passing the startsWith check.
            String sCanonicalFolder = new File(sFolderPath).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                // getSize can be -1 when the size is unknown; then no progress updates happen
                // until the final 100.
                long iSize = ze.getSize();
                String sFileName = ze.getName();

                File pTarget = new File(sFolderPath, sFileName);
                String sTargetPath = pTarget.getCanonicalPath();
                // This rejects entries whose canonical path resolves outside the folder, such as
                // "../x" or "../<folder>2/x". SecurityException is not an IOException, so it
                // escapes call instead of setting iError.
                if (!sTargetPath.startsWith(sCanonicalFolder)) {
                    throw new SecurityException("Unzipped File not under correct Path, Zip Path Traversal Vulnerability?");
                }
                if (ze.isDirectory()) {
                    pTarget.mkdirs();
                    continue;
                }
                // Parent folders are created because entries can name nested paths without a
                // separate directory entry.
                pTarget.getParentFile().mkdirs();

                // This opens the same location as pTarget and truncates any existing file there.
                fos = new FileOutputStream(sFolderPath + "/" + sFileName);
                bos = new BufferedOutputStream(fos);

                int iLen;
                long iTotal = 0;
                long iInc = 0;
                while ((iLen = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, iLen);
                    iTotal += iLen;
                    iInc += iLen;

                    // Thread.interrupted clears the interrupt flag. The InterruptedException is
                    // not an IOException, so it leaves call without setting iError, though finally
                    // still closes the streams.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // An update happens after more than 5 buffers (40,960 bytes). For example,
                    // with iSize 1,000,000, six full reads make 49,152 bytes and set 4 percent.
                    if (iSize > 0 && iInc > buffer.length * 5) {
                        iProgress.set((int) ((double) iTotal * 100.0/iSize));
                        iInc = 0;
                    }
                }
                bos.flush();
                if (bos != null) {
                    bos.close();
                    bos = null;
                }
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            }
            zis.closeEntry();
            zis.close();
            zis = null;
            inputStream.close();
            inputStream = null;
            // Reached only when every entry was extracted, so the zip is deleted only after a full
            // extraction.
            iProgress.set(100);
            pFile.delete();
        } catch (IOException e) {
            iError.set(-1);
            sError.set(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) bos.close();
                if (fos != null) fos.close();
                if (zis != null) zis.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e2) {
                // close failures are ignored
            }
            AlbionDownloadServiceHandler.pRunningExtracts.decrementAndGet();
        }
        return null;
    }


    public int getProgress() {
        return iProgress.get();
    }

    public int getErrorCode() {
        return iError.get();
    }

    public boolean hasError() {
        return iError.get() != 0;
    }

    public String getErrorMessage() {
        return sError.get();
    }
}
