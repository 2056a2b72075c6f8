/*
 * Concatenates the local files of finished part downloads, in array order, into one output file on
 * a pool thread, and deletes each part file once it has been copied. Progress is the percentage of
 * bytes written so far against the expected total, and getProgress reads it from other threads. A
 * failing part or output file sets the error code to -1. Once every part is written, the joined
 * file's length is compared with the expected size, and a mismatch throws AlbionDownloadException.
 */
package com.dorvotix.downloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbionJoinFiles implements Callable
{
    long																iExpectedSize = 0;
    String															sOutFilePath;
    AlbionFileDownload[]								pInFileDownloads;
    private final AtomicInteger													iProgress;
	public AtomicInteger												iError;
    
    public AlbionJoinFiles(String sOutFilePath, AlbionFileDownload[] pInFileDownloads, long iExpectedSize)
    {
    	this.sOutFilePath = sOutFilePath;
    	this.pInFileDownloads = pInFileDownloads;
    	this.iProgress = new AtomicInteger(0);
    	iError = new AtomicInteger(0);
    	this.iExpectedSize = iExpectedSize;
    }
    
    @Override
    public Object call() throws Exception 
	{
    	try 
    	{
			long iRead = 0;
	   		long iSumRead = 0;
	   		byte[] data = new byte[8192];
			 
			FileOutputStream out = new FileOutputStream(sOutFilePath);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			
			for (AlbionFileDownload pDownload : pInFileDownloads) 
			{
		    	// A part that throws is logged, recorded in iError and skipped; its bytes are then
		    	// absent and the length check below does not match.
		    	try 
		    	{
					String sInFilePath = pDownload.pFileReceiver.getLocalFilePath();
			    	File pInputFile = new File(sInFilePath);
					FileInputStream in = new FileInputStream(pInputFile);
					 
					// iRead only gates the progress update below, so a stream that reports 0
					// available bytes never updates progress.
					iRead = in.available();
					long iBufferRead = 0;
					while (true) 
					{
						int iReadLen = in.read(data);
						 
						if (iReadLen == -1)
							break;
						
						bos.write(data, 0, iReadLen);
						iSumRead += iReadLen;
						
						iBufferRead += iReadLen;
						
						// More than 40960 bytes must pass between updates; with full 8192-byte
						// reads that is every sixth read, since five reads give exactly 40960.
						if (iRead > 0 && iBufferRead > 40 * 1024)	//at least 40k read
						{
							// iSumRead spans all parts, so for example 15 MiB written of an
							// expected 20 MiB gives 75.
							double iProgressCounter = (iSumRead * 100.0) / iExpectedSize;	//iRead can be the full filesize!
							
							iProgress.set((int) iProgressCounter);
							iBufferRead = 0;
						}
					}
				 
					in.close();
					pInputFile.delete();
		    	}
		    	catch (IOException e) 
		    	{
		    		iError.set(-1);
		    		e.printStackTrace();
		    	}
				
			}
			
			// Only the underlying stream is closed below, so the buffer is flushed here; without
			// it the last buffered bytes would not reach the file before the length check.
			bos.flush();
			
			out.close();
			
			File pJoinedFile = new File(sOutFilePath);
			
    		if(pJoinedFile.length() != iExpectedSize)
    			throw new AlbionDownloadException(sOutFilePath, "Wrong filesize after join!");
		 
		}
		catch (FileNotFoundException e) 
		{
			iError.set(-1);
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			iError.set(-1);
			e.printStackTrace();
		}
    	
		// Callers learn the outcome from getErrorCode or the thrown exception, not from the return
		// value.
		return null;
	}

    public int getProgress() 
	{
		return iProgress.get();
	}
	
	public int getErrorCode()
	{
		return iError.get();
	}
}
