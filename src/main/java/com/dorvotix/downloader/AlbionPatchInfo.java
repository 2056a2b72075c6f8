package com.dorvotix.downloader;

import java.io.File;

/**
 * One patch step for an installed file: the patch zip to download into the patch folder, the file
 * it patches, that file's MD5 before and after, and the whole file to download if patching fails.
 */
public class AlbionPatchInfo extends AlbionFileInfos {
	public final String sFileToPatch;
	public final String sOldFileToPatchMD5;
	public final String sNewMD5;
	public AlbionFileInfos pFallbackInfo;
	public long iFinalPatchedFileSize;

	public AlbionPatchInfo(File pPatchFolder, String sTargetFile, String sSourceFile, String sFileToPatch, String sOldFileToPatchMD5, String sNewMD5, String sPatchMd5Checksum, long iPatchFileSize, long iPatchFileCompressedSize, String sRemotePatchRoot) {
		super(pPatchFolder, sTargetFile, sSourceFile, sPatchMd5Checksum, iPatchFileSize, iPatchFileCompressedSize, sRemotePatchRoot);
		this.sFileToPatch = sFileToPatch;
		this.sOldFileToPatchMD5 = sOldFileToPatchMD5;
		this.sNewMD5 = sNewMD5;
	}

	/**
	 * Deletes the extracted patch, the zip's name without ".zip".
	 */
	public void DeletePatchFile() {
		new File(pRootFolder, getTargetFileName().replace(".zip", "")).delete();
	}
}
