/*
 * Describes one file of a download set: the target and source names resolved into File objects
 * under a root folder, the expected MD5 text, both sizes and the remote content root, all fixed at
 * construction. It also holds mutable references to the download, MD5 check and zip extraction
 * objects and their Futures. These stay null until code outside this class stores them through the
 * setters and reads them back through the getters.
 */
package com.dorvotix.downloader;

import java.io.File;
import java.util.concurrent.Future;

public class AlbionFileInfos {
	private final String TargetFileName, SourceFileName, md5Checksum;
	/**
	 * Both are built from rootFolder plus the given name, so a name such as "sub/a.pak" resolves
	 * under rootFolder/sub.
	 */
	private final File pTargetFile, pSourceFile;
	public final File pRootFolder;
	private final long Size,CompressedSize;
	public final String RemoteContentRoot;
	private AlbionFileDownload pDownload;
	private AlbionMd5Check pRunningMd5Check;
	private AlbionExtractZip pRunningExtract;
	private Future pMd5CheckFuture, pExtractFuture;
	
	public AlbionFileInfos(File rootFolder, String targetFileName, String sourceFileName, String md5Checksum, long Size, long CompressedSize, String remoteContentRoot) {
		this.pRootFolder = rootFolder;
		this.TargetFileName = targetFileName;
		this.pTargetFile = new File(rootFolder, targetFileName);
		this.SourceFileName = sourceFileName;
		this.pSourceFile = new File(rootFolder, sourceFileName);
		this.md5Checksum = md5Checksum;
		this.Size = Size;
		this.CompressedSize = CompressedSize;
		this.RemoteContentRoot = remoteContentRoot;
	}
	
	/**
	 * Only the target's presence is tested; its size and checksum are not compared here.
	 */
	public boolean ExistsLocally(){
		return pTargetFile.exists();
	}

	public Future getMd5CheckFuture() {
		return pMd5CheckFuture;
	}

	public void setMd5CheckFuture(Future md5CheckFuture) {
		this.pMd5CheckFuture = md5CheckFuture;
	}


	public String getTargetFileName() {
		return TargetFileName;
	}

	public String getSourceFileName() {
		return SourceFileName;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public long getSize() {
		return Size;
	}

	public long getCompressedSize() {
		return CompressedSize;
	}

	public File getTargetFile() {
		return pTargetFile;
	}	
	
	public File getSourceFile() {
		return pSourceFile;
	}	

	public AlbionFileDownload getDownload() {
		return pDownload;
	}

	public void setDownload(AlbionFileDownload download) {
		this.pDownload = download;
	}

	public AlbionMd5Check getRunningMd5Check() {
		return pRunningMd5Check;
	}

	public void setRunningMd5Check(AlbionMd5Check runningMd5Check) {
		this.pRunningMd5Check = runningMd5Check;
	}
	
	/**
	 * Decided purely by a case-sensitive suffix of the source name: "x.zip" needs extraction,
	 * "x.ZIP" does not.
	 */
	public boolean NeedsExtraction(){
		return SourceFileName.endsWith(".zip");
	}

	public AlbionExtractZip getRunningExtract() {
		return pRunningExtract;
	}

	public void setRunningExtract(AlbionExtractZip runningExtract) {
		this.pRunningExtract = runningExtract;
	}

	public Future getExtractFuture() {
		return pExtractFuture;
	}

	public void setExtractFuture(Future extractFuture) {
		this.pExtractFuture = extractFuture;
	}
}
