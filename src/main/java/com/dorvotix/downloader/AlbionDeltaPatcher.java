/*
 * Applies one binary delta patch through the native "deltapatch" library as a Callable, so it can
 * run on a worker pool while other threads poll it. call builds the paths of the unzipped patch
 * and of the original under the content root, has the native code write a ".patched" file, and
 * then swaps that file in place of the original. Progress, the last native output text and the
 * error state are held in atomics, so pollers on other threads read current values. A failure
 * never escapes call: it sets pError to -1 and sError to the exception message instead.
 */
package com.dorvotix.downloader;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class AlbionDeltaPatcher implements Callable
{
    /**
     * Holds the latest progress value set through onProgress and read by getProcessedBytes.
     */
    private final AtomicInteger pProcessedBytes;
    public final AtomicInteger pError;
    public final AtomicReference<String> sError;
    public final AtomicReference<String> sOutput;

    public void onProgress(int iProgress)
    {
       pProcessedBytes.set(iProgress);
    }

    public void onOutput(String sOutput)
    {
        this.sOutput.set(sOutput);
    }

    /**
     * A return of 0 means success, and any other value makes call fail with that code plus the
     * last output text; call passes a block size of 256 * 1024 * 1024 = 268,435,456 and flags 0.
     */
    public native int deltaPatch(String sPatch, String sOriginal, String sPatchedFileName, int iBlockSize, int iFlags);

    /**
     * call runs this right after deltaPatch on both outcomes, before the result code is checked.
     */
    public native void cleanup();

    public Future<AlbionDeltaPatcher> pPatchingProcessFuture;

    private final String sContentRoot;
    AlbionPatchInfo pFileToPatch;

    public AlbionDeltaPatcher(String sContentRoot, AlbionPatchInfo pFileToPatch)
    {
        this.pFileToPatch = pFileToPatch;
        pProcessedBytes = new AtomicInteger(0);
        pError = new AtomicInteger(0);
        sError = new AtomicReference<>();
        sOutput = new AtomicReference<>();
        this.sContentRoot = sContentRoot;
    }

    @Override
    public Object call() throws Exception
    {
        try
        {
            AlbionDownloadServiceHandler.pRunningPatches.incrementAndGet();
            // A ".patched" file left by an earlier run is deleted first, so the native patcher
            // starts with no output file present.
            String sTarget =  sContentRoot + "/" + pFileToPatch.sFileToPatch + ".patched";
            File pTarget = new File(sTarget);
            if(pTarget.exists())
            {
                pTarget.delete();
            }
            // The patch is the unzipped patch file in the patch folder, named like the patch zip with
            // ".zip" removed, e.g. "data.bin.zip" gives "data.bin".
            String sPatch = pFileToPatch.pRootFolder.getAbsolutePath() + "/" + pFileToPatch.getTargetFileName().replace(".zip", "");
            String sOriginal =  sContentRoot + "/" + pFileToPatch.sFileToPatch;
            int iError =  deltaPatch(sPatch, sOriginal, sTarget, 256 * 1024 * 1024, 0);
            cleanup();
            if(iError != 0)
            {
                throw new Exception(String.format("Patching failed %1$d, %2$s", iError, GetLastOutputMessage()));
            }
            // The patched file takes over the original's path: the original is deleted, then the
            // ".patched" file is renamed onto it.
            File pOldOriginal = new File(sOriginal);
            if(pOldOriginal.exists())
            {
                pOldOriginal.delete();
            }
            pTarget.renameTo(pOldOriginal);
        }
        catch (Exception e)
        {
            // From here hasError returns true; the stored message may be null when the exception
            // carries none.
            pError.set(-1);
            sError.set(e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // Paired with the increment, on success and on failure alike.
            AlbionDownloadServiceHandler.pRunningPatches.decrementAndGet();
        }

        // This is always null, so results are read through the getters.
        return null;
    }

    private String GetLastOutputMessage()
    {
        return sOutput.get();
    }

    public long getProcessedBytes()
    {
        return pProcessedBytes.get();
    }

    public int getErrorCode()
    {
        return pError.get();
    }

    public boolean hasError()
    {
        return pError.get() != 0;
    }

    public String getErrorMessage()
    {
        return sError.get();
    }

    /**
     * Loads the native library when the class is initialized, which is before any native method
     * can be called.
     */
    static
    {
        System.loadLibrary("deltapatch");
    }
}
