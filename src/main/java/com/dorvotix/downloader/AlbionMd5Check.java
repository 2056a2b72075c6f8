/*
 * Hashes a file with MD5 and compares the uppercase hex result, ignoring case, with an expected
 * string. call returns that comparison as a Boolean, which is also false when hashing failed and
 * produced null. While a check runs, the shared counter
 * AlbionDownloadServiceHandler.pRunningChecksums is raised by one. The static ComputeMd5 does the
 * work: it reads the file in buffer-sized blocks, feeds the digest and publishes percent and byte
 * progress through atomics that the getters read from other threads.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AlbionMd5Check implements Callable
{
    private final AtomicInteger                                         iProgress;
    private final AtomicLong                                            iProgressBytes;
    public AtomicInteger                                                iError;
    
    File                                                                pFile;
    String                                                              sCompareMd5;
    public String                                                       sMd5Result;
    
    /**
     * The buffer and digest belong to the instance and are handed to ComputeMd5, which resets the
     * digest before each use.
     */
    byte[] 															    buffer = new byte[1024 * 8];
    MessageDigest 													    digest = null;
    
    public AlbionMd5Check(File inFile, String sMd5) 
    {
        pFile = inFile;
        sCompareMd5 = sMd5;
        iProgress = new AtomicInteger(0);
        iProgressBytes = new AtomicLong(0);
        iError = new AtomicInteger(0);
        
        try 
        {
            // If MD5 is unavailable the digest stays null; ComputeMd5 then fails at reset and
            // returns null, so call returns false.
            digest = MessageDigest.getInstance("MD5");
        } 
        catch(NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public Object call() throws Exception 
    {
        Log.v("AlbionMd5Check", pFile.getName());
        boolean bSuccess = false;
        
        // The counter is raised before hashing and lowered after the comparison; ComputeMd5
        // catches its own exceptions, so a failed hash still reaches the decrement.
        AlbionDownloadServiceHandler.pRunningChecksums.incrementAndGet();
        
        sMd5Result = ComputeMd5(this.pFile, iProgress, iProgressBytes, buffer, digest);
        bSuccess = this.sCompareMd5.equalsIgnoreCase(sMd5Result);
        AlbionDownloadServiceHandler.pRunningChecksums.decrementAndGet();
        
        return bSuccess;
    }
    
    public static String ComputeMd5(File pFile, AtomicInteger iProgress, AtomicLong iProgressBytes, byte[] buffer, MessageDigest digest)
    {
        String sResult = null;
        FileInputStream fis = null;
        
        try 
        {
            digest.reset();
            int n = 0;
            long iBytesRead = 0;
            
            long iFileSize = pFile.length();
            
            fis = new FileInputStream(pFile);
            
            // The loop runs until read returns -1. Before each read, the interrupt check clears
            // the flag and throws into the catch below, so a Future cancelled with interruption
            // makes the method return null.
            while(n != -1)
            {
                // Checks for interrupted exception by the parent thread
                if(Thread.interrupted())
                    throw new InterruptedException();
                
                n = fis.read(buffer);
                
                if(n > 0) 
                {
                    digest.update(buffer, 0, n);
                    
                    // Progress is reported only when the size measured before opening is positive;
                    // for example 3 MiB read of 12 MiB gives 25 and 3145728 bytes.
                    if(iFileSize > 0)
                    {
                        iBytesRead += n;
                        
                        double iProgressCounter = ((double) iBytesRead / iFileSize) * 100.0;
                        
                        iProgress.set((int) iProgressCounter);
                        iProgressBytes.set(iBytesRead);
                    }
                }
            }
            
            // digest() completes the hash and also resets the digest for its next use.
            byte[] hash = digest.digest();
            
            // Convert bytes(hash) into Hex digits
            sResult = convertHashToString(hash);
        } 
        catch(Exception e) 
        {
            // Any failure, including the interruption, leaves sResult null, and that null is what
            // the method returns.
            if (fis != null)
            {
                try 
                {
                    fis.close();
                }
                catch (Exception ioe) 
                {
                }
            }
        } 
        finally {
            if (fis != null)
            {
                try 
                {
                    fis.close();
                }
                catch (Exception e) 
                {
                }
            }
        }
        
        return sResult;
    }
    
    // Convert Hash bytes to a String
    private static String convertHashToString(byte[] hashBytes) 
    {
        String returnVal = "";
        for(int i = 0; i < hashBytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading zero;
            // for example 0x0A becomes "10a" and then "0a". The 16 MD5 bytes give 32 characters,
            // uppercased at the end.
            returnVal += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }
    
    public long getProgressBytes() 
    {
        return iProgressBytes.get();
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
