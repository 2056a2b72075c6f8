/*
 * Downloads one remote file as consecutive byte-range parts of iSplitSize bytes plus a shorter
 * last part. Each part is an AlbionFileDownload that writes its own ".split" file, and an
 * AlbionJoinFiles task on the thread pool then joins them into the target file. A part moves from
 * the waiting vector to the running vector when started. From there it goes into the finished
 * array at its index when done, or back to waiting when cancelled. CheckDownloads is the polling
 * step that moves finished parts, starts the join once nothing waits or runs, and starts further
 * parts; IsDone waits for the join.
 */
package com.dorvotix.downloader;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

public class AlbionMultiFileDownload extends AlbionFileDownload 
{
    /**
     * Static and shared with GetSizeOfPartlyDownloaded, which derives part names from it the same
     * way; 10 * 1024 * 1024 is 10485760 bytes.
     */
    public static   long                            iSplitSize = 10 * 1024 * 1024;        //Size of a part
    private         String                          sError;
    private final   AlbionFileDownload[]            pFinishedSplittedDownloads;
    private         Vector<AlbionFileDownload>      pSplittedDownloads;
    private         Vector<AlbionFileDownload>      pRunningSplittedDownloads;
    private         Future                          pRunningJoinFiles;
    private         AlbionJoinFiles                 pRunningJoinFilesTask;
    
    public AlbionMultiFileDownload(AlbionThreadPoolManager pThreadPool, String sRemoteFile, String sTargetFile, int iTimeout, boolean bAllowAppend, long iSize, int iMaxRetries, long iRangeStart, long iRangeEnd, OkHttpClient pHttpClient, String sUserAgent)
    {
        super(pThreadPool, sRemoteFile, sTargetFile, iTimeout, bAllowAppend, iSize, iMaxRetries, iRangeStart, iRangeEnd, pHttpClient, sUserAgent);
        
        if(this.iSize > 0)
        {
            // For a 25 MiB file this gives 2 whole parts with inclusive ranges 0 to 10485759 and
            // 10485760 to 20971519; the remaining 5 MiB becomes a third part starting at 20971520.
            int iPartCount = (int) (this.iSize / iSplitSize);
            pSplittedDownloads = new Vector<AlbionFileDownload>(iPartCount);
            pRunningSplittedDownloads = new Vector<AlbionFileDownload>(iPartCount);
            long iByteOffset = 0;
            
            for(int i = 0; i < iPartCount; i++)
            {
                String sTargetPart = sLocalFilePath + ".split" + i;
                // Whole parts take the caller's retry limit, while the shorter last part below is
                // built with 0.
                AlbionFileDownload pDownload = new AlbionFileDownload(pThreadPool, sRemoteFilePath, sTargetPart, iTimeout, bAllowAppend, iSplitSize, iMaxRetries, iByteOffset, iByteOffset + iSplitSize - 1, pHttpClient, sUserAgent);
                pDownload.iPartIndex = i;
                pSplittedDownloads.add(pDownload);
                
                iByteOffset += iSplitSize;
            }
            
            long iRestSize = this.iSize % iSplitSize;
            
            if(iRestSize > 0)
            {
                String sTargetPart = sLocalFilePath + ".split" + pSplittedDownloads.size();
                AlbionFileDownload pDownload = new AlbionFileDownload(pThreadPool, sRemoteFilePath, sTargetPart, iTimeout, bAllowAppend, iRestSize, 0, iByteOffset, iByteOffset + iRestSize - 1, pHttpClient, sUserAgent);
                // iPartIndex is the part's position, and CheckDownloads uses it as the slot in the
                // finished array that the join reads.
                pDownload.iPartIndex = pSplittedDownloads.size();
                pSplittedDownloads.add(pDownload);
            }
        }
        
        // Slot i stays null until part i is done, so the non-null slots count the finished parts.
        pFinishedSplittedDownloads = new AlbionFileDownload[pSplittedDownloads.size()];
        sError = null;
    }
    
    /**
     * Adds up the sizes already on disk for a download of iSize bytes. If iSize is below one split
     * size, only the single ".part" file is counted. Otherwise, for each part index, both its
     * ".part" file and its finished ".split" file are counted.
     */
    public static long GetSizeOfPartlyDownloaded(long iSize, String sLocalFile)
    {
        long iFileSize = 0;
        
        if(iSplitSize > iSize)
        {
            iFileSize = GetExistingSize(iFileSize, sLocalFile + ".part");
        }
        else
        {
            int iPartCount = (int) (iSize / iSplitSize);
            
            int i;
            for(i = 0; i < iPartCount; i++)
            {
                iFileSize = GetExistingSize(iFileSize, sLocalFile + ".split" + i + ".part");
                iFileSize = GetExistingSize(iFileSize, sLocalFile + ".split" + i);
            }
            
            long iRestSize = iSize % iSplitSize;
            
            if(iRestSize > 0)
            {
                // After the loop i equals iPartCount, so the last short part is looked up at the
                // next index, matching how the constructor numbers it.
                iFileSize = GetExistingSize(iFileSize, sLocalFile + ".split" + i + ".part");
                iFileSize = GetExistingSize(iFileSize, sLocalFile + ".split" + i);
            }
        }
        
        return iFileSize;
    }
    
    private static long GetExistingSize(long iOldSize, String sTargetFile)
    {
        long iFileSize = iOldSize;
        
        // sTargetFile must contain a "/". The text before the last one is the directory, which
        // mkdirs creates even though this method only measures.
        String sFilePath = sTargetFile.substring(0, sTargetFile.lastIndexOf("/"));
        String sFileName = sTargetFile.substring(sTargetFile.lastIndexOf("/") + 1);
        
        File pDir = new File(sFilePath);
        pDir.mkdirs();
        
        // Add the size of the local file, if it exists
        File pOldLocalFile = new File(pDir, sFileName);
        
        if (pOldLocalFile.exists())
        {
            long iSize = pOldLocalFile.length();
            
            //Files shorter than the 64 control bytes are not counted
            if(AlbionHttpGetFileCallable.iNumControlBytes <= iSize)
                iFileSize += iSize;
        }
        
        return iFileSize;
    }
    
    @Override
    public int StartDownload(int iMaxCount) throws MalformedURLException 
    {
        // Starts up to iMaxCount further parts from the head of the waiting vector, so parts begin
        // in index order, and returns how many were started in this call. For example, with 2
        // running, 4 waiting and iMaxCount 3, it starts 3 and returns 3; iMaxCount 0 starts none.
        int iOldCount = pRunningSplittedDownloads.size();
        iLastStartDownloadTimestamp = System.currentTimeMillis();
        
        while(pRunningSplittedDownloads.size() < iOldCount + iMaxCount && pSplittedDownloads.size() > 0)
        {
            AlbionFileDownload pDownload = pSplittedDownloads.firstElement();
            
            pDownload.StartDownload(-1);
            
            pRunningSplittedDownloads.add(pDownload);
            pSplittedDownloads.remove(pDownload);
        }
        
        return pRunningSplittedDownloads.size() - iOldCount;
    }
    
    @Override
    public boolean Retry() throws MalformedURLException 
    {
        // Every running part with a future is cancelled and requeued first, even when no retry
        // remains. Within the limit, one part is restarted only once iRetryDelayMS has passed
        // since the last start. The method returns true while it is still waiting, and false once
        // iRetries reaches iRetryCount.
        CancelAllRunningDownloads();
        
        if(iRetries < iRetryCount)
        {
            if(System.currentTimeMillis() > iLastStartDownloadTimestamp + (iRetryDelayMS))
            {
                iRetries++;
                StartDownload(1);
            }
            
            return true;
        }
        
        return false;
    }
    
    private void CancelAllRunningDownloads()
    {
        // Walks backwards so remove(i) does not shift entries not yet visited. Cancelled parts go
        // to the end of the waiting vector, so they restart after parts never started.
        for(int i = pRunningSplittedDownloads.size() - 1; i >= 0; i--)
        {
            AlbionFileDownload pDownload = pRunningSplittedDownloads.get(i);
            
            if(pDownload.pFuture != null)
            {
                pRunningSplittedDownloads.get(i).Cancel();
                pSplittedDownloads.add(pDownload);
                pRunningSplittedDownloads.remove(i);
            }
        }
    }
    
    @Override
    public int CheckDownloads(int iMaxCount) throws MalformedURLException, AlbionDownloadException 
    {
        // Also walks backwards so removals skip no entry. A running part with an error ends the
        // check at once with 0 and starts nothing, leaving recovery to HasError and Retry.
        for(int i = pRunningSplittedDownloads.size() - 1; i >= 0; i--)
        {
            AlbionFileDownload pDownload = pRunningSplittedDownloads.get(i);
            
            if(pDownload.HasError())
                return 0;
            
            if(pDownload.IsDone())
            {
                if(pDownload.iPartIndex >= 0 && pDownload.iPartIndex < pFinishedSplittedDownloads.length)
                {
                    pFinishedSplittedDownloads[pDownload.iPartIndex] = pDownload;
                    pRunningSplittedDownloads.remove(pDownload);
                }
                else
                {
                    sError = "Wrong index in target array!";
                    return 0;
                }
            }
        }
        
        // Parts leave the running vector only into the finished array or back to waiting, so with
        // both empty every slot is filled. The null check keeps the join from being submitted
        // twice.
        if(pRunningJoinFiles == null && pRunningSplittedDownloads.size() == 0 && pSplittedDownloads.size() == 0)
        {
            pRunningJoinFilesTask = new AlbionJoinFiles(sLocalFilePath, pFinishedSplittedDownloads, iSize);
            pRunningJoinFiles = pThreadPoolManager.addCallable(pRunningJoinFilesTask);
        }
        
        // Once the join has started no part is waiting, so this returns 0.
        return StartDownload(iMaxCount);
        
    }
    
    @Override
    public long GetActualBytesToDownload() throws Exception
    {
        long iBytesToDownload = 0;
        
        for(AlbionFileDownload pDownload : pSplittedDownloads)
        {
            iBytesToDownload += pDownload.GetActualBytesToDownload();
        }
        
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            iBytesToDownload += pDownload.GetActualBytesToDownload();
        }
        
        for(AlbionFileDownload pDownload : pFinishedSplittedDownloads)
        {
            if(pDownload != null)
                iBytesToDownload += pDownload.GetActualBytesToDownload();
        }
        
        return iBytesToDownload;
    }
    
    @Override
    public int GetProgress() 
    {
        if(pRunningSplittedDownloads.size() == 0 && pSplittedDownloads.size() == 0)
            return 100;
        
        int iFinishedCount = 0;
        int iProgressSum = 0;
        
        for(AlbionFileDownload pDownload : pSplittedDownloads)
        {
            iProgressSum += pDownload.GetProgress();
        }
        
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            iProgressSum += pDownload.GetProgress();
        }
        
        for(AlbionFileDownload pDownload : pFinishedSplittedDownloads)
        {
            if(pDownload != null)
            {
                iProgressSum += pDownload.GetProgress();
                iFinishedCount++;
            }
        }
        
        // Finished parts enter the divisor only through iFinishedCount, which counts the non-null
        // slots.
        float iCountTotal = (pSplittedDownloads.size() + pRunningSplittedDownloads.size() + iFinishedCount);
        
        float iResult = 0;
        
        if(iCountTotal > 0)
            iResult = (iProgressSum / iCountTotal);
        else
            iResult = iProgressSum;
        
        iResult = (float) (iResult / 2.0);
        
        if(pRunningJoinFilesTask != null)
        {
            iResult += (pRunningJoinFilesTask.getProgress() / 2.0f);
        }
        
        return (int) iResult;
    }
    
    @Override
    public String GetErrorMessage() 
    {
        // The first running part with an error supplies the message; otherwise sError is returned,
        // which only the index check in CheckDownloads sets, or null.
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            if(pDownload.HasError())
                return pDownload.GetErrorMessage();
        }
        
        return sError;
    }
    
    @Override
    public String GetCDNNodeIds() 
    {
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            if(pDownload.HasError())
                return pDownload.GetCDNNodeIds();
        }
        
        return null;
    }
    
    @Override
    public boolean HasError() 
    {
        // Only running parts are consulted, not waiting or finished ones.
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            if(pDownload.HasError())
                return true;
        }
        
        return false;
    }
    
    @Override
    public int GetCurrentDownloadCount() 
    {
        return pRunningSplittedDownloads.size();
    }
    
    @Override
    public boolean IsDone() 
    {
        // The join future's isDone is also true when the join threw or was cancelled, so this
        // reports done in those cases too.
        if(pSplittedDownloads.size() == 0 && pRunningSplittedDownloads.size() == 0 && pRunningJoinFiles != null && pRunningJoinFiles.isDone())
            return true;
        
        return false;
    }
    
    @Override
    public boolean IsCancelled() 
    {
        // Reflects only the join future, not the parts.
        if(pRunningJoinFiles != null && pRunningJoinFiles.isCancelled())
            return true;
        
        return false;
    }

    @Override
    public long GetAvgDownloadSpeed()
    {
        // Parts download in parallel, so their speeds are added rather than averaged; the result
        // is 0 when none is running.
        if(pRunningSplittedDownloads.size() == 0)
            return 0;
        
        long iSpeedSum = 0;
        
        for(AlbionFileDownload pDownload : pRunningSplittedDownloads)
        {
            iSpeedSum += pDownload.GetAvgDownloadSpeed();
        }
        
        return iSpeedSum;
    }
}
