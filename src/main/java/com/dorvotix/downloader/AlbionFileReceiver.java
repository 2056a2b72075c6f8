/*
 * Receives a download into a ".part" file beside the target path and, on success, renames it to
 * the target. The constructor probes any leftover part file to learn how many bytes it already
 * holds. OnStart then deletes the old target, probes again with the control byte count now known,
 * and opens the part file for writing. OnBytesReceived appends each chunk, and OnFinished closes
 * the stream, checks the size, and renames or deletes. GetStartByte, GetByteCount and
 * CheckControlBytes let the caller resume from existingSize only when the tail bytes saved from
 * the part file match what it supplies.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AlbionFileReceiver implements IAlbionDownloadReceiver {
	private  String sLocalFilePath, sLocalTempFilePath;
	private boolean bAllowAppend;
	private final long iSize;
	private byte[] pControlBytes;
	private long existingSize;
	private int iNumControlBytes;
	private FileOutputStream pFileOutputstream;

	public AlbionFileReceiver(String sLocalFilePath, boolean bAllowAppend, long iSize) {
		super();
		this.sLocalFilePath = sLocalFilePath;
		this.sLocalTempFilePath = this.sLocalFilePath + ".part";
		this.bAllowAppend = bAllowAppend;
		this.iSize = iSize;
		// check if file present..
		try {
			// Runs before iNumControlBytes is set, so this probe only fills existingSize and
			// leaves pControlBytes null; any exception is ignored.
			GetTargetFile();
		} catch(Exception e){
			
		}
	}

	@Override
	public void OnStart(int NumControlBytes) throws Exception {
		if (sLocalFilePath.isEmpty()){
			throw new Exception("FilePath is empty");
		}
		
		this.iNumControlBytes = NumControlBytes;
		
		// delete old file
		File file = new File(sLocalFilePath);
		if (file.exists()){
			file.delete();
		}
		
		PrepareOutputFile();
	}

	/**
	 * Relies on GetTargetFile to drop or measure the part file first; the stream then appends when
	 * bAllowAppend is true and truncates otherwise.
	 */
	private void PrepareOutputFile() throws IOException {
		File file = GetTargetFile();
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
		// open existing file for append
		pFileOutputstream = new FileOutputStream(file,bAllowAppend);
	}

	private File GetTargetFile() throws IOException {

		// create folders
		String sFolder = sLocalTempFilePath.substring(0, sLocalTempFilePath.lastIndexOf("/"));
		String sFileName = sLocalTempFilePath.substring(sLocalTempFilePath.lastIndexOf("/") + 1);
		File pFileFolder = new File(sFolder);
		pFileFolder.mkdirs();
		
		
		// check if file partially present
		File file = new File(pFileFolder, sFileName);

		if (file.exists()) {
			long iDiskFileSize = file.length();
			
			// discard the partial file if appending is not possible
			if (!bAllowAppend || iDiskFileSize > iSize || file.length() < iNumControlBytes){
				file.delete();
				pControlBytes = null;
				existingSize = 0;
				return file;
			}
			
			existingSize = file.length();
			
			if (iNumControlBytes > 0){
				// get control bytes..
				FileInputStream fis = new FileInputStream(file);
				pControlBytes = new byte[iNumControlBytes];
				
				// Reads the last iNumControlBytes bytes: for a 500-byte file and 16 control bytes
				// it skips 484 and reads bytes 484 to 499.
				fis.skip(file.length() - iNumControlBytes);
				fis.read(pControlBytes);
				fis.close();
			}
			
		} else {
			pControlBytes = null;
			existingSize = 0;
		}

		return file;

	}

	@Override
	public void OnBytesReceived(byte[] pData, int iLength) {	
		try {
			pFileOutputstream.write(pData,0,iLength);
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	@Override
	public void OnFinished(boolean bFailed, boolean bDeleteFiles) throws IOException{
		try {
			CloseOutputFile();

			if (!bFailed) {

				File file = new File(sLocalTempFilePath);

				long iDiskFileSize = file.length();
				// A size of zero or less skips this check; otherwise a 999-byte file against an
				// iSize of 1000 is deleted.
				if (iSize > 0 && iSize != iDiskFileSize) {
					file.delete();
					throw new IOException("Downloaded File has wrong filesize");
				}

				if (!file.renameTo(new File(sLocalFilePath))) {
					throw new IOException("Can't rename " + sLocalTempFilePath + " to " + sLocalFilePath);
				}
			} else if (bDeleteFiles) {
				new File(sLocalTempFilePath).delete();
				new File(sLocalFilePath).delete();
			}
		}
		catch (Exception e) {

		}
		
	}

	@Override
	public void OnAppendNotAllowed() throws IOException {
		CloseOutputFile();
		// The body starts at byte 0, so it replaces the part file instead of continuing it.
		new File(sLocalTempFilePath).delete();
		// The part file is gone, so GetTargetFile resets existingSize to 0 and pControlBytes to
		// null before the stream is reopened.
		PrepareOutputFile();
		
	}

	private void CloseOutputFile() throws IOException {
		if (pFileOutputstream != null){
			pFileOutputstream.flush();
			pFileOutputstream.close();
		}
	}

	@Override
	public long GetStartByte() {
		if (bAllowAppend){
			return existingSize;
		}
		return 0;
	}

	@Override
	public long GetByteCount() {
		// Counts the bytes still missing, for example iSize 1000 and existingSize 400 give 600.
		return iSize - existingSize;
	}

	public String getLocalFilePath() {
		return sLocalFilePath;
	}

	public void setLocalFilePath(String filePath) {
		this.sLocalFilePath = filePath;
	}

	public String getLocalTempFilePath() {
		return sLocalTempFilePath;
	}

	public void setLocalTempFilePath(String localTempFilePath) {
		this.sLocalTempFilePath = localTempFilePath;
	}

	public boolean isAllowAppend() {
		return bAllowAppend;
	}

	public void setAllowAppend(boolean allowAppend) {
		this.bAllowAppend = allowAppend;
	}

	@Override
	public boolean CheckControlBytes(byte[] controlBytes) {
		if (!bAllowAppend){
			return false;
		}
		
		if (pControlBytes == null){
			return false;
		}
		
		if (controlBytes == null){
			return false;
		}
		
		return Arrays.equals(controlBytes, pControlBytes);
		
	}



}
