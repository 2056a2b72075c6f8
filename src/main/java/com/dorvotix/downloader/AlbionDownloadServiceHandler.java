/*
 * Runs a content update on the Looper thread it is given. For each message carrying a download
 * descriptor, it fetches a server manifest and a content manifest, sorts local files into keep,
 * verify, patch, extract or download, and then runs a polling loop. That loop moves files through
 * download, extraction, delta patching and MD5 checking on a thread pool. Progress, state and
 * errors are written into the static pInfo, and UpdateNotificationMessage pushes them to a status
 * notification and to a Unity object. Two waits block this thread until another thread calls
 * AcknowledgeEnoughSpace(true) or AcknowledgeDownload.
 */
package com.dorvotix.downloader;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.icu.util.ULocale;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.dorvotix.AlbionActivity;
import com.dikra.diskutils.DiskUtils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AlbionDownloadServiceHandler extends Handler {
	/**
	 * Codes for the iWhat argument of UpdateNotificationMessage. REQUEST_RESTART is the exception:
	 * RequestRetry posts it to the progress handler instead of handling it here.
	 */
	public static final int DOWNLOAD_STATS = 5;
	public static final int SHOW_PROGRESS_BAR = 1;
	public static final int HIDE_PROGRESS_BAR = 2;
	public static final int ERROR_EVENT = 3;
	public static final int STATE_UPDATE = 4;
	public static final int INFORM_OF_NEW_VERSION = 7;
	public static final int ASK_FOR_DOWNLOAD = 8;
	public static final int INFORM_OF_NEEDED_SPACE = 9;
	public static final int UPDATE_ONLY_NOTIFICATION = 10;
	public static final int REQUEST_RESTART = 11;
	public static final int UPDATE_DURATION = 12;
	/**
	 * The state's name is sent to Unity as text on every STATE_UPDATE. Error is only set by
	 * SendErrorMessage, which sends ERROR_EVENT rather than STATE_UPDATE.
	 */
	public enum DownloadState {
		Uninitialized, CheckingForUpdates, VerifyDataIntegrity, FinishedCheckForUpdates, Updating, FinishedAndUpToDate, Error}

	public static final String VERSION_TXT = "version.txt";
	public static final String CONTENTMANIFEST_XML = "contentmanifest.xml";
	static final String MANIFEST_FILE = "manifest.xml";
	/**
	 * This is a prefix, not a whole file name: the build number and ".xml" are appended both for
	 * the local copy and for the remote URL.
	 */
	static final String CONTENT_PATCHMANIFEST_FILE = "contentpatchmanifest";
	/**
	 * Static and shared: every notification code reads its title, subtext, progress, icon, version
	 * and state from here. Callers therefore fill these fields first and only then call
	 * UpdateNotificationMessage.
	 */
	public static AlbionProgressInfo pInfo = new AlbionProgressInfo();
	public static AtomicInteger pRunningDownloads = new AtomicInteger(0);
	public static AtomicInteger pRunningExtracts = new AtomicInteger(0);
	public static AtomicInteger pRunningChecksums = new AtomicInteger(0);
	public static AtomicInteger pRunningPatches = new AtomicInteger(0);
	AlbionDownloadInfo pVersionDownloadInfo;
	DownloadState eState = DownloadState.Uninitialized;
	String sCurrentVersion;
	String sCDNInfo;
	String[] sFilesToDeleteOnStart = {".zip"};
	/**
	 * Maps the file path named by a patch manifest's "file" attribute, relative to the download
	 * location, to its patch steps in order. The entry at index 0 is the next step allowed to run.
	 * ParsePatchManifest fills it, and the size check, the MD5 pass and ProcessPatching shrink it.
	 */
	private final HashMap<String, List<AlbionPatchInfo>> pPendingFilesToPatch = new HashMap<String, List<AlbionPatchInfo>>();
	private long lastProgressBarUpdate = 0;
	long iStartTime = 0;
	private AlbionUpdateNotification updateNotification;
	int iCurrentAllowedDownloads = 0;
	/**
	 * Each stage keeps two totals: Complete, the bytes of files that have finished the stage, and
	 * Partly, which is rebuilt from zero on every poll from the progress of running tasks. The
	 * on-screen amount is their sum.
	 */
	long iOverallCompleteDownloadedBytes = 0;
	long iOverallPartlyDownloadedBytes = 0;
	long iOverallCompleteExtractedBytes = 0;
	long iOverallPartlyExtractedBytes = 0;
	long iOverallCompletePatchedBytes = 0;
	long iOverallPartlyPatchedBytes = 0;
	long iOverallCompleteCheckedBytes = 0;
	long iOverallPartlyCheckedBytes = 0;
	/**
	 * Snapshot of the totals at the last speed sample in which downloaded bytes grew. The speed
	 * and the extract, patch and check percentages are measured from these snapshots.
	 */
	long iLastDownloadedBytes = 0;
	long iLastExtractedBytes = 0;
	long iLastPatchedBytes = 0;
	long iLastCheckedBytes = 0;
	long iBytesPerSecond = 1000;
	int iCachedProgress;
	String sCachedTitleText;
	String sCachedSubText;
	/**
	 * iNumAutoRetries counts every failed download poll for the stats string. The second counter
	 * resets after passing NUM_RETRIES_DECREMENT_PARALLEL_DOWNLOAD and each time lowers the global
	 * parallel download limit by one, never below 1.
	 */
	int iNumAutoRetries = 0;
	final int NUM_RETRIES_DECREMENT_PARALLEL_DOWNLOAD = 10;
	int iNumAutoRetriesForDecrementParallelDownload = 0;
	private final Handler progressHandler;
	private final AlbionDownloadService albionDownloadService;
	private final WeakReference<Context> pContext;

	/**
	 * Starts very high so the first positive speed sample replaces it. If no positive sample ever
	 * arrives, this start value is what SendDownloadStats reports.
	 */
	long iMinBytesPerSec = 999999999;
	long iMaxBytesPerSec = 0;
	long iAvgBytesPerSec = 0;
	/**
	 * Set in handleMessage from the first manifest request: true only when that response body is
	 * exactly 8 bytes long.
	 */
	boolean bResumeSupported = false;
	long iOverallDownloadSize = 0;
	long iOverallExtractSize = 0;
	long iOverallPatchSize = 0;
	/**
	 * Bytes of disk space the planned work needs, filled by CollectByteSizes and checked by
	 * InformOfNeededBytesAndBlock.
	 */
	long iOverallNeededSize = 0;
	long iOverallCheckSize = 0;
	StringBuilder pStringBuilder;
	/**
	 * Wait flags for the two blocking prompts. This thread sets one to 1 and polls it; another
	 * thread releases the wait by setting it back to 0.
	 */
	AtomicInteger pEnoughSpaceLock = new AtomicInteger(0);
	AtomicInteger pDownloadAcknoledgedLock = new AtomicInteger(0);
	/**
	 * Updated on every network poll. A drop from true to false aborts with "NetworktypeChanged".
	 * Because it starts false, the first poll cannot trigger that abort, and the download prompt
	 * is only skipped once an unmetered network has been seen.
	 */
	boolean unmetered=false;
	boolean internetConnection = true;
	int iCurrentRunningDownloads;
	int iCurrentRunningExtracts;
	int iCurrentRunningPatches;
	int iCurrentRunningChecks;
	/**
	 * Local folders created by CollectPatchFiles, one per patch step. DeletePatchFolders deletes
	 * them after a finished update.
	 */
	List<File> pContentPatchRootFolders;
	/**
	 * Matched by suffix in IsInExcludeFile, so DeleteInvalidFiles keeps any file whose path ends
	 * with one of these names.
	 */
	String[] aExcludeFileFromDelete = { VERSION_TXT, CONTENTMANIFEST_XML };
	long lastSpeedMeasureTime = 0;
	List<AlbionDeltaPatcher> pDeltaPatchingProcesses;
	/**
	 * With a limit of 1, ProcessPatching starts a new patch only when no patch process is running.
	 */
	int maxNumPatchingProcesses = 1;

	MeasureFormat formatter = MeasureFormat.getInstance(ULocale.getDefault(),
			MeasureFormat.FormatWidth.SHORT);
	long iOneMbyte = 1024 * 1024;
	private AlbionThreadPoolManager pThreadPoolManager;
	OkHttpClient pHttpClient;
	AlbionSocketFactory pSocketFactory;

	/**
	 * Holds the service context only weakly; handleMessage clears it when the run ends. The OkHttp
	 * client uses a 50 second connect timeout and a custom socket factory, so the sockets it opens
	 * can be cleared in handleMessage's cleanup.
	 */
	public AlbionDownloadServiceHandler(AlbionDownloadService albionDownloadService, Looper looper, Context pService, Handler handler) {
		super(looper);
		this.albionDownloadService = albionDownloadService;
		this.pContext = new WeakReference<>(pService);
		progressHandler = handler;
		pSocketFactory = new AlbionSocketFactory();

		pHttpClient = new OkHttpClient.Builder().connectTimeout(50000, TimeUnit.MILLISECONDS).retryOnConnectionFailure(true).socketFactory(pSocketFactory).build();

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		builder.build();

		// This only reaches Unity. STATE_UPDATE does not use the notification, so it works before
		// SetupNotification has created one.
		SetDownloadState(DownloadState.Uninitialized);
	}

	/**
	 * Must be called before any progress, hide, error or notification-only update. Those codes
	 * call methods on the notification object this creates.
	 */
	public AlbionUpdateNotification SetupNotification(){
		String sMessage = AlbionActivity.GetLoca("@SOFTPATCHER_CHECKING");
		updateNotification = new AlbionUpdateNotification(this.pContext.get(),"Albion Online", sMessage);

		return updateNotification;
	}

	/**
	 * Scans the whole document for elements named sPlatform. For each one it looks at the next
	 * start tag; if that tag is fullinstall, its version attribute becomes the result. A later
	 * match overwrites an earlier one, and the result is null when none is found. The stream is
	 * closed in every case.
	 */
	public static String ParseManifest(InputStream inputStream, String sPlatform) throws XmlPullParserException, IOException {
		String sFullInstall = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// auto-detect the encoding from the stream
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			// Moves onto the root element first. Because the loop below calls next() before
			// testing, the root element itself is never compared with sPlatform.
			parser.nextTag();

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();

				if (name.equals(sPlatform)) {
					// skip to the first child tag
					while (parser.next() != XmlPullParser.START_TAG) {
					}
					name = parser.getName();
					if (name.equals("fullinstall")) {
						sFullInstall = parser.getAttributeValue(null, "version");
						Log.v("AlbionDownloadServiceHandler", sFullInstall);
					}
				}

			}

		}
		finally {
			inputStream.close();
		}
		return sFullInstall;
	}

	/**
	 * Compares the build number in the first contentmanifest element's version attribute with
	 * iBuildVersion. The build number is the text after the last dot: "1.2.345" gives 345, which
	 * matches only iBuildVersion 345. A missing element gives false, and so does a missing or
	 * non-numeric attribute, whose exception is caught. The stream is always closed.
	 */
	public static boolean HasContentManifestCorrectVersion(File pDownloadFolder, InputStream inputStream, int iBuildVersion) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// auto-detect the encoding from the stream
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			int iValue =0;

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("contentmanifest")) {
					String sVersion = parser.getAttributeValue(null, "version");
					iValue = Integer.parseInt(sVersion.substring(sVersion.lastIndexOf('.') + 1));
					return iValue == iBuildVersion;
				}

			}

		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally {
			inputStream.close();
		}
		return false;
	}

	/**
	 * Turns every file element into an AlbionFileInfos rooted at pDownloadFolder, in document
	 * order. When compressedsize is absent, the compressed size equals size. A missing or
	 * non-numeric size throws NumberFormatException to the caller. The method opens and closes its
	 * own stream on inputFile.
	 */
	public static Vector<AlbionFileInfos> ParseContentManifest(File pDownloadFolder, File inputFile, String sServerPathVersion, HashSet<String> pManifestFilePaths) throws XmlPullParserException, IOException {
		Log.v("AlbionDownloadServiceHandler", "ParseContentManifest");
		FileInputStream inputStream = new FileInputStream(inputFile);

		Vector<AlbionFileInfos> pFileInfos = new Vector<AlbionFileInfos>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// auto-detect the encoding from the stream
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("file")) {
					String sTargetFile = parser.getAttributeValue(null, "target");
					String sSourceFile = parser.getAttributeValue(null, "source");
					String sMD5Checksum = parser.getAttributeValue(null, "md5");
					long iSize = Long.parseLong(parser.getAttributeValue(null, "size"));
					long iCompressedSize = 0;
					String sCompressedSize = parser.getAttributeValue(null, "compressedsize");
					if (sCompressedSize != null) {
						iCompressedSize = Long.parseLong(sCompressedSize);

					} else {
						iCompressedSize = iSize;
					}
					AlbionFileInfos pFileInfo = new AlbionFileInfos(pDownloadFolder, sTargetFile, sSourceFile, sMD5Checksum, iSize, iCompressedSize, sServerPathVersion);
					pFileInfos.add(pFileInfo);
					// DeleteInvalidFiles later compares File.getPath strings against this set
					// exactly. So this form, the absolute folder path plus "/" plus the target
					// name, decides which files survive the final cleanup.
					pManifestFilePaths.add(pDownloadFolder.getAbsolutePath() + "/" + pFileInfo.getTargetFileName());
				}

			}

		}
		finally {
			inputStream.close();
		}
		return pFileInfos;
	}

	/**
	 * Collects every update element inside android as a pair of build numbers (from, to),
	 * converted by GetBuildVersion. For each build number it also records the first full version
	 * string seen, which GetPatchRoot later needs to name the patch folders.
	 */
	public static Vector<Pair<Integer, Integer> > ParseContentPatchManifest(File inputFile, Map<Integer, String> pBuildNumberToVersion) throws XmlPullParserException, IOException {
		Log.v("AlbionDownloadServiceHandler", "ParseContentPatchManifest");
		FileInputStream inputStream = new FileInputStream(inputFile);

		Vector<Pair<Integer, Integer> > pPatchVersions = new Vector<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// auto-detect the encoding from the stream
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);

			// The flag is set by an android start tag and cleared only by a start tag that is
			// neither android nor update. End tags do not change it.
			boolean bIsInsideAndroidTag = false;
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("android"))
				{
					bIsInsideAndroidTag = true;
					continue;
				}
				if (bIsInsideAndroidTag && name.equals("update"))
				{
					String sFromVersion = parser.getAttributeValue(null, "fromversion");
					int fromVersion = AlbionDownloadService.GetBuildVersion(sFromVersion);
					String sToVersion = parser.getAttributeValue(null, "toversion");
					int toVersion = AlbionDownloadService.GetBuildVersion(sToVersion);
					if (!pBuildNumberToVersion.containsKey(fromVersion)) {
						pBuildNumberToVersion.put(fromVersion, sFromVersion);
					}
					if (!pBuildNumberToVersion.containsKey(toVersion)) {
						pBuildNumberToVersion.put(toVersion, sToVersion);
					}
					pPatchVersions.add(new Pair<>(fromVersion, toVersion));
				}
				else
				{
					// any other tag ends the android section
					bIsInsideAndroidTag = false;
				}

			}

		}
		finally {
			inputStream.close();
		}
		return pPatchVersions;
	}

	/**
	 * Adds one patch step to pPendingFilesToPatch for each patchfile element whose target file
	 * already exists under the download location. Elements for missing files are skipped, since
	 * there is nothing to patch. Any exception while parsing, including a missing size attribute,
	 * returns false, but steps added before the failure stay in the map. The stream is still
	 * closed.
	 */
	public boolean ParsePatchManifest(File pDownloadFolder, File inputFile, String sPatchVersion) throws XmlPullParserException, IOException {
		Log.v("AlbionDownloadServiceHandler", "ParsePatchManifest");
		FileInputStream inputStream = new FileInputStream(inputFile);

		HashMap<String, AlbionPatchInfo> pPatchInfos = new HashMap<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// auto-detect the encoding from the stream
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("patchfile")) {
					String sFileToPatch = parser.getAttributeValue(null, "file");
					// Resolved against the main download location, not pDownloadFolder, which is
					// the patch step's own folder.
					File pCheckFile = new File(pVersionDownloadInfo.getDownloadLocation(), sFileToPatch);
					if (!pCheckFile.exists()) {
						continue;
					}
					long iPatchFileSize = Long.parseLong(parser.getAttributeValue(null, "patchfilesize"));
					// The patch archive name is the patchfile attribute with ".zip" appended, and
					// it is passed as both source and target name.
					String sTargetFile = parser.getAttributeValue(null, "patchfile") + ".zip";
					String sOldMD5FileToPatch = parser.getAttributeValue(null, "md5");
					String sNewMD5 = parser.getAttributeValue(null, "newmd5");
					long iPatchFileCompressedSize = Long.parseLong(parser.getAttributeValue(null, "patchfilecompressedsize"));
					String sPatchMd5Checksum = parser.getAttributeValue(null, "patchfilemd5");

					AlbionPatchInfo pFileInfo = new AlbionPatchInfo(pDownloadFolder, sTargetFile, sTargetFile, sFileToPatch, sOldMD5FileToPatch, sNewMD5, sPatchMd5Checksum, iPatchFileSize, iPatchFileCompressedSize, sPatchVersion);
					List<AlbionPatchInfo> pPendingForOneFile;
					// Steps are appended, so a file's list follows the order of the
					// CollectPatchFiles calls and then the element order inside each manifest.
					// ProcessPatching relies on index 0 being the next step.
					if (!pPendingFilesToPatch.containsKey(sFileToPatch)) {
						pPendingForOneFile = new Vector<>();
						pPendingFilesToPatch.put(sFileToPatch, pPendingForOneFile);
					} else {
						pPendingForOneFile = pPendingFilesToPatch.get(sFileToPatch);
					}
					pPendingForOneFile.add(pFileInfo);
				}
			}

		} catch (Exception e)
		{
			return false;
		}
		finally {
			inputStream.close();
		}
		return true;
	}

	/**
	 * Also resets the icon to the download icon. STATE_UPDATE only informs Unity; the notification
	 * itself is not redrawn.
	 */
	public void SetDownloadState(DownloadState eState) {
		Log.v("AlbionDownloadServiceHandler", "SetDownloadState: " + eState);
		this.eState = eState;
		pInfo.eState = eState;
		pInfo.iIcon  = android.R.drawable.stat_sys_download;
		UpdateNotificationMessage(STATE_UPDATE, null);
	}

	public void InformOfNewVersion(String sVersion) {
		pInfo.sVersion = sVersion;
		pInfo.iIcon  = android.R.drawable.stat_sys_download;
		UpdateNotificationMessage(INFORM_OF_NEW_VERSION, null);
	}


	/**
	 * Shows a confirmation notice, sends the byte count to Unity as decimal text, and then blocks
	 * this handler thread in 100 ms sleeps until AcknowledgeDownload clears the flag. An interrupt
	 * ends the wait by throwing InterruptedException out of Thread.sleep. The prompt is skipped
	 * when the last observed network was unmetered.
	 */
	public void AskForDownloadAndBlock(long iByteSize) throws InterruptedException {
		if (unmetered==false) {
			String sMessage = AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_PLEASE_CONFIRM");
			String sTitle = "";

			UpdateOnlyNotification(sMessage, sTitle, android.R.drawable.ic_menu_help);


			Log.v("AlbionDownloadServiceHandler", "AskForDownloadAndBlock");
			UpdateNotificationMessage(ASK_FOR_DOWNLOAD, String.valueOf(iByteSize));
			pDownloadAcknoledgedLock.set(1);
			while (pDownloadAcknoledgedLock.get() == 1) {
				Thread.sleep(100);
			}
			Log.v("AlbionDownloadServiceHandler", "AskForDownloadAndBlock unblocked");
		}
		else
		{
			Log.v("AlbionDownloadServiceHandler", "unmetered, skip AskForDownloadAndBlock");
		}
	}

	public void AcknowledgeDownload() {
		pDownloadAcknoledgedLock.set(0);
		Log.v("AlbionDownloadServiceHandler", "AcknowledgeDownload");
	}

	/**
	 * Converts the needed bytes to whole megabytes, truncating, and returns at once when DiskUtils
	 * reports more than that. For example, 1,572,864,000 bytes is 1500 MB, so 1501 available
	 * passes but 1500 does not. Otherwise it shows a storage alert, sends the exact byte count to
	 * Unity, and waits like AskForDownloadAndBlock until AcknowledgeEnoughSpace(true).
	 */
	public void InformOfNeededBytesAndBlock(long iBytes) throws InterruptedException {
		int iAvail = DiskUtils.availableSpace(pVersionDownloadInfo.getDownloadLocation());
		int iNeededMb = (int)(iBytes / iOneMbyte);
		if( iNeededMb < iAvail ){
			Log.v("AlbionDownloadServiceHandler", "InformOfNeededBytesAndBlock enough Space, continue.");
			return;
		}
		String sMessage = AlbionActivity.GetLoca("@INFO_NOT_ENOUGH_STORAGE_SPACE");
		String sTitle = "";

		UpdateOnlyNotification(sMessage, sTitle,  android.R.drawable.ic_dialog_alert);

		Log.v("AlbionDownloadServiceHandler", "InformOfNeededBytesAndBlock");
		UpdateNotificationMessage(INFORM_OF_NEEDED_SPACE, String.valueOf(iBytes));
		pEnoughSpaceLock.set(1);
		while (pEnoughSpaceLock.get() == 1) {
			Thread.sleep(100);
		}
		Log.v("AlbionDownloadServiceHandler", "InformOfNeededBytesAndBlock unblocked");
	}

	/**
	 * Only true releases the wait. False just shows the storage alert again, and the waiting
	 * thread keeps polling.
	 */
	public void AcknowledgeEnoughSpace(boolean bHasEnough) {
		if (bHasEnough) {
			pEnoughSpaceLock.set(0);
			Log.v("AlbionDownloadServiceHandler", "AcknowledgeEnoughSpace");
		} else {
			String sMessage = AlbionActivity.GetLoca("@INFO_NOT_ENOUGH_STORAGE_SPACE");
			String sTitle = "";

			UpdateOnlyNotification(sMessage, sTitle,  android.R.drawable.ic_dialog_alert);

		}
	}

	/**
	 * Handles one whole update run. msg.obj must be an AlbionDownloadInfo, and its server URL and
	 * user agent are used for both manifest requests. Each run gets a fresh thread pool manager
	 * and start time, and the finally block tears down every network resource of the handler.
	 */
	public void handleMessage(Message msg) {
		boolean bNeedsRestart = false;
		try {
			pVersionDownloadInfo = (AlbionDownloadInfo) msg.obj;
			pThreadPoolManager = new AlbionThreadPoolManager();
			iStartTime = System.currentTimeMillis();
			SetDownloadState(DownloadState.CheckingForUpdates);
			ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), MANIFEST_FILE, android.R.drawable.stat_sys_download);
			String fullURI =  pVersionDownloadInfo.getServerUrl() + "/autoupdate/" + MANIFEST_FILE;
			// The first request's body is used only for its length, to set bResumeSupported. Its
			// constructor arguments differ from the second request's in the two values after the
			// retry count.
			AlbionMemoryDownload versionDownload = new AlbionMemoryDownload(pThreadPoolManager, fullURI, albionDownloadService.iManifestDownloadTimeoutMS, 2, 0, 7, pHttpClient, pVersionDownloadInfo.getUserAgent());
			versionDownload.StartDownload(-1);

			ProcessDownload(versionDownload, MANIFEST_FILE);
			if (versionDownload.IsDone()) {
				byte[] pBytes = versionDownload.pMemoryReceiver.GetData();
				bResumeSupported = pBytes.length == 8;
			}

			versionDownload = new AlbionMemoryDownload(pThreadPoolManager, fullURI, albionDownloadService.iManifestDownloadTimeoutMS, 2, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
			versionDownload.StartDownload(-1);

			ProcessDownload(versionDownload, MANIFEST_FILE);
			if (versionDownload.IsDone()) {
				byte[] pBytes = versionDownload.pMemoryReceiver.GetData();
				// The CDN node id is taken from the second request and becomes the first field of
				// the download stats.
				sCDNInfo = versionDownload.GetCDNNodeId();
				if (pBytes == null) {
					throw new Exception("No data recieved");
				}

				// Its return value is ignored, but a malformed manifest still throws here, which
				// ends the run with an error message before any content check.
				ParseManifest(new ByteArrayInputStream(pBytes), "android");
				CheckContentConsistencyAndDownload(pContext);
			}

		} catch (InterruptedException | MalformedURLException e1) {
			Thread.currentThread().interrupt();
		}
		catch (AlbionDownloadException e) {
			// A switch from an unmetered to a metered network requests a restart through the
			// progress handler. In that case the finally block skips
			// OnDownloadServiceHandlerFinished. Every other download failure is reported to the
			// user with the failing file name.
			if (e.Filename == "NetworktypeChanged") {
				bNeedsRestart = true;
				RequestRetry();
			} else {
				SendErrorMessage(e.Filename, e.ErrorMsg);
				bNeedsRestart = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			SendErrorMessage("", e.getMessage());

		} finally {
			// Cancels pending calls, shuts down the dispatcher's executor and empties the
			// connection pool, and then the sockets are cleared and any cache is closed. Each step
			// is wrapped separately so one failure does not skip the rest.
			if (pHttpClient != null) {
				pHttpClient.dispatcher().cancelAll();
				pHttpClient.dispatcher().executorService().shutdown();
				pHttpClient.connectionPool().evictAll();
			}
			try {
				pSocketFactory.ClearAllSockets();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (pHttpClient != null) {
				Cache cache = pHttpClient.cache();
				if (cache != null)
					try {
						cache.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

			try{
				// Interrupts every live thread whose name contains OkHttp or Okio, so that threads
				// still blocked in network I/O end as well.
				Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
				for (Thread thread : allThreads.keySet())
					if (thread.getName().contains("OkHttp") || thread.getName().contains("Okio"))
						thread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// After this, pHttpClient is null and pContext no longer returns the context, so this
			// handler cannot run another update.
			pHttpClient = null;

			if(pThreadPoolManager!=null) {
				pThreadPoolManager.cancelAllTasks();
				pThreadPoolManager = null;
			}

			pContext.clear();
			if(updateNotification!=null){
				updateNotification.deleteNotification();
			}

			if (!bNeedsRestart) {
				albionDownloadService.OnDownloadServiceHandlerFinished();
			}

		}
	}

	/**
	 * Polls the download every 50 ms until it is done without an error. While an error is present,
	 * each online poll calls Retry, and a false result throws with sUrl as the file name. While
	 * offline it shows a connection hint and retries nothing. An interrupt leaves the loop
	 * quietly, so callers must check IsDone themselves.
	 */
	private void ProcessDownload(AlbionBaseDownload pDownload, String sUrl) throws MalformedURLException, AlbionDownloadException, InterruptedException {
		ConnectivityManager cm = (ConnectivityManager) pContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		while (!pDownload.IsDone() || pDownload.HasError()) {
			Thread.sleep(50);
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Re-read on every poll, so losing and regaining the connection is noticed within
			// about 50 ms.
			internetConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

			if (internetConnection)
			{
				Network n = cm.getActiveNetwork();
				NetworkCapabilities nC = cm.getNetworkCapabilities(n);
				boolean oldUnmetered = unmetered;
				unmetered = nC.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

				// Leaving an unmetered network ends the whole run. handleMessage then turns this
				// exception into a restart request instead of an error.
				if (oldUnmetered && !unmetered)
				{
					throw new AlbionDownloadException("NetworktypeChanged", "Networktype changed from unmetered to metered");
				}
			}

			if (internetConnection) {
				if (pDownload.HasError() && !pDownload.Retry()) {
					throw new AlbionDownloadException(sUrl, pDownload.GetErrorMessage());
				}
				int iProgress = pDownload.GetProgress();

				UpdateProgressBar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), sUrl, iProgress, android.R.drawable.stat_sys_download);
			}
			else
			{
				String sMessage = AlbionActivity.GetLoca("@INFO_ALBION_INTERNET_CONNECTION_HINT");
				String sTitle = "";
				UpdateProgressBar(sMessage, sTitle, 0, android.R.drawable.stat_sys_download);
			}
		}
	}
	/**
	 * Runs the content update after the server manifest has been read. The steps are: compare
	 * versions, make sure a content manifest of the right build is on disk, gather patches when
	 * upgrading, sort files into lists, verify checksums, compute sizes, block for space and
	 * confirmation, run the download pipeline, and finish. When stopped inside the main branch it
	 * returns bNeedsRestart; otherwise it returns whether more than 10 MiB (10,485,760 bytes) were
	 * planned for download.
	 */
	boolean CheckContentConsistencyAndDownload(WeakReference<Context> pContext) throws Exception {
		boolean bNeedsRestart = false;
		ReadCurrentVersionFromFile();
		boolean bUpdateContentManifest = false;
		// A missing version.txt leaves sCurrentVersion null, and equals then returns false, so a
		// first run counts as a new version.
		if (pVersionDownloadInfo.getVersionString().equals(sCurrentVersion) == false) {
			bUpdateContentManifest = true;
			bNeedsRestart = true;
		}
		// The target version goes into version_tobe.txt on every run and only replaces version.txt
		// after a finished update. An interrupted run therefore sees the version mismatch again
		// next time.
		WriteCurrentVersionToFileTemp();

		if (bUpdateContentManifest)
		{
			InformOfNewVersion(pVersionDownloadInfo.getVersionString());
		}
		File pDownloadFolder = new File(pVersionDownloadInfo.getDownloadLocation());
		if (pDownloadFolder.exists() == false)
		{
			pDownloadFolder.mkdirs();
		}
		File[] pAllDownloadedFiles = pDownloadFolder.listFiles();

		File contentManifest = new File (pDownloadFolder, CONTENTMANIFEST_XML);
		boolean bHasContentManifest = contentManifest.exists();
		// A stored manifest is reused only when its build number matches the target. Otherwise it
		// is deleted and downloaded again below. A read error here is only logged and keeps the
		// existing file.
		if (bHasContentManifest) {
			try {
				FileInputStream inputStream = new FileInputStream(contentManifest);
				if (!HasContentManifestCorrectVersion(pDownloadFolder, inputStream, AlbionDownloadService.GetBuildVersion(pVersionDownloadInfo.getVersionString()))) {
					contentManifest.delete();
					bHasContentManifest = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (!bHasContentManifest) {
			contentManifest = DownloadContentManifestToDisc(pVersionDownloadInfo, contentManifest);
		}

		try {
			if (bUpdateContentManifest)
			{
				// Patches need a known starting version, so a first install always downloads full
				// files.
				if (sCurrentVersion != null && !sCurrentVersion.isEmpty())
				{
					CollectPatches(pDownloadFolder);
				}
			}

			List<AlbionFileInfos> pNonExisting = new ArrayList<>();
			List<AlbionFileInfos> pNeedingExtraction = new ArrayList<>();
			List<AlbionFileInfos> pToBeChecked = new ArrayList<>();
			HashSet<String> pManifestFilePaths = new HashSet<>();
			List<AlbionFileInfos> pFileInfos = ParseContentManifest(pDownloadFolder, contentManifest, GetPatchServerContentRoot() + "/" + pVersionDownloadInfo.getVersionString() + "/android", pManifestFilePaths);
			long iPatchedBytes = CheckNonExistingAndFileSizes(bUpdateContentManifest, pDownloadFolder, pFileInfos, pNonExisting, pToBeChecked);
			// Sorted largest first. The check and download loops take items from the end of their
			// lists, so the smallest files start first.
			Collections.sort(pToBeChecked, (a, b) -> {
				return (int) (b.getCompressedSize() - a.getCompressedSize());
			});

			SetDownloadState(DownloadState.VerifyDataIntegrity);
			ProcessMd5CheckSumsRequests(pDownloadFolder, pNonExisting, pToBeChecked, pNeedingExtraction, iPatchedBytes);

			// CollectByteSizes returns true only when interrupted, which ends the run without
			// downloading.
			if (!CollectByteSizes(pDownloadFolder, pNonExisting, pNeedingExtraction)) {
				Collections.sort(pNonExisting, (a, b) -> {
					return (int) (b.getCompressedSize() - a.getCompressedSize());
				});

				// The disk space check comes before the download confirmation, so the user is only
				// asked to confirm once the space is there.
				InformOfNeededBytesAndBlock(iOverallNeededSize);
				AskForDownloadAndBlock(iOverallDownloadSize);
				if (iOverallDownloadSize > 0) {
					SetDownloadState(DownloadState.Updating);
				}
				DownloadAndExtractFiles(pDownloadFolder, pNonExisting, pNeedingExtraction);

				if (!Thread.currentThread().isInterrupted()) {
					// DateFormat treats the elapsed milliseconds as a time and shows only minutes
					// and seconds. For example, 125,000 ms shows as "02:05", and 3,725,000 ms also
					// shows as "02:05".
					String sTimeString = DateFormat.format("mm:ss", System.currentTimeMillis() - iStartTime).toString();
					ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_UPDATE_COMPLETE"), sTimeString, android.R.drawable.btn_star);
					ClearProgressbar();

					if (iOverallDownloadSize > 0) {
						SendDownloadStats();
					}

					// Order matters: patch folders go first, then version_tobe.txt becomes
					// version.txt, and only then are files missing from the manifest deleted.
					// version.txt survives that sweep because of its excluded suffix.
					DeletePatchFolders();
					RenameVersionFile();
					DeleteAllInvalidFiles(pManifestFilePaths);
					SetDownloadState(DownloadState.FinishedAndUpToDate);

					SendUpdateDuration(sTimeString);
				} else {
					return bNeedsRestart;
				}
			} else {
				return bNeedsRestart;
			}
		}
		catch (InterruptedException | MalformedURLException e) {
			Thread.currentThread().interrupt();
		}
		catch (AlbionDownloadException e)
		{
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return iOverallDownloadSize > 1024 * 1024 * 10;
	}


	private void DeleteAllInvalidFiles(HashSet<String> pManifestFilePaths) {
		String sDownloadPath = pVersionDownloadInfo.getDownloadLocation();

		DeleteInvalidFiles(pManifestFilePaths, new File(sDownloadPath));
	}

	/**
	 * Walks the folder tree and deletes every file whose path is neither in pManifestFilePaths nor
	 * ends with an excluded name. A folder is only removed itself when listFiles returns null for
	 * it.
	 */
	private void DeleteInvalidFiles(HashSet<String> pManifestFilePaths, File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for(File f: files)
			{
				if(f.isDirectory())
				{
					DeleteInvalidFiles(pManifestFilePaths, f);
				}
				else
				{
					if(!pManifestFilePaths.contains(f.getPath()) && !IsInExcludeFile(f.getPath()))
					{
						f.delete();
					}
				}
			}
		}
		else if (folder.isDirectory())
		{
			folder.delete();
		}
	}

	/**
	 * Suffix match: "a/version.txt" and "a/oldversion.txt" both count as excluded.
	 */
	private boolean IsInExcludeFile(String s)
	{
		for(int i=0; i < aExcludeFileFromDelete.length; i++)
		{
			if(s.endsWith(aExcludeFileFromDelete[i]))
				return true;
		}
		return false;
	}

	/**
	 * File.delete removes a directory only when it is empty; the return value is not checked.
	 */
	private void DeletePatchFolders()
	{
		if (pContentPatchRootFolders == null)
			return;
		for (File f: pContentPatchRootFolders)
		{
			if(f.exists())
				f.delete();
		}
	}
	/**
	 * Downloads and parses the patch list for the target build, deletes that list file, finds a
	 * chain of patch steps from the current build to the target, and loads each step's patch
	 * manifest. It returns false when a step's manifest fails to download. Download and parse
	 * exceptions are logged and give true; the pending map then holds whatever was collected so
	 * far.
	 */
	private boolean CollectPatches(File pDownloadFolder) {
		String sContentPatchManifest = CONTENT_PATCHMANIFEST_FILE + pVersionDownloadInfo.getBuildNumber() + ".xml";
		File contentPatchManifest = new File(pDownloadFolder, sContentPatchManifest);
		try {
			contentPatchManifest = DownloadContentPatchManifestToDisc(pVersionDownloadInfo, contentPatchManifest);
			Map<Integer, String> pBuildNumberToVersion = new HashMap<>();
			Vector<Pair<Integer, Integer> > pPatchVersions = ParseContentPatchManifest(contentPatchManifest, pBuildNumberToVersion);
			contentPatchManifest.delete();
			if (pPatchVersions.size() > 0) {
				// Opening version.txt throws FileNotFoundException when it is absent. That is
				// caught below, so no patches are collected and the pending map is not cleared.
				FileReader fileReader = new FileReader(JoinPath(pDownloadFolder.getAbsolutePath(), VERSION_TXT));
				fileReader.close();
				pPendingFilesToPatch.clear();

				int from = AlbionDownloadService.GetBuildVersion(sCurrentVersion);
				int iUpdateVersion = AlbionDownloadService.GetBuildVersion(pVersionDownloadInfo.getVersionString());
				Vector<Integer> pNeededPatches = new Vector<>();
				if (FindPatchVersions(from, iUpdateVersion, pPatchVersions, pNeededPatches)) {
					for (int j = 0; j < pNeededPatches.size(); j++) {
						if (!CollectPatchFiles(from, pNeededPatches.elementAt(j), pBuildNumberToVersion)) {
							return false;
						}
						// The next step starts where this one ended, so each CollectPatchFiles
						// call names the right pair of versions.
						from = pNeededPatches.elementAt(j);
					}

				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (AlbionDownloadException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Inserts a single slash only when the root does not already end with one: ("a/", "b") and
	 * ("a", "b") both give "a/b". A leading slash in sPath is kept, so ("a", "/b") gives "a//b".
	 */
	public static String JoinPath(String sRootPath, String sPath) {
		if(sRootPath.endsWith("/")) {
			return sRootPath + sPath;
		} else {
			return sRootPath + "/" + sPath;
		}
	}
	/**
	 * Builds the patch folder name from the full version strings of both build numbers. A build
	 * number missing from the map appears as "null" in the name.
	 */
	private String GetPatchRoot(Map<Integer, String> pBuildNumberToVersion, int from, int toVersion) {
		return String.format("torrivex-%1$s-patch-%2$s-to-%3$s", "android", pBuildNumberToVersion.get(from), pBuildNumberToVersion.get(toVersion));
	}

	/**
	 * Greedy search: from the current build it takes the edge with the largest end not beyond the
	 * target, then continues from that end. With edges 100→105, 100→110 and 110→120 and target
	 * 120, it adds 110 and then 120 and returns true. It never backtracks, so if the chosen end
	 * has no onward edge, the chain stops and the result is false.
	 */
	private static boolean FindPatchVersions(Integer from, Integer toVersion, Vector<Pair<Integer, Integer> > pPatchVersions, Vector<Integer> pPatchesNeeded){
		Integer biggestTo = 0;
		for (int i = 0; i < pPatchVersions.size(); i++)
		{
			Pair<Integer, Integer> pair = pPatchVersions.get(i);
			if (pair.first.equals(from) && biggestTo < pair.second && pair.second <= toVersion)
			{
				biggestTo = pair.second;
			}
		}
		if (biggestTo > 0) {
			pPatchesNeeded.add(biggestTo);
			if (biggestTo != toVersion)
				FindPatchVersions(biggestTo, toVersion, pPatchVersions, pPatchesNeeded);
		}
		if (pPatchesNeeded.size() > 0 && pPatchesNeeded.get(pPatchesNeeded.size() - 1).equals(toVersion))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the first line of version.txt into sCurrentVersion. A missing file leaves the field
	 * unchanged, and every error is swallowed.
	 */
	private void ReadCurrentVersionFromFile() throws IOException {
		try {
			File versionFile = new File(pVersionDownloadInfo.getDownloadLocation(), VERSION_TXT);
			if (versionFile.exists() == false)
				return;
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(versionFile));
				sCurrentVersion = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
		catch (Exception e) {

		}
	}

	/**
	 * Replaces version_tobe.txt with the target version string, with no trailing newline, and
	 * creates the download folder first if needed. Write errors are only logged.
	 */
	private void WriteCurrentVersionToFileTemp() throws IOException {

		File versionFile = new File(pVersionDownloadInfo.getDownloadLocation());
		if (!versionFile.exists()) {
			versionFile.mkdirs();
		}
		versionFile = new File(pVersionDownloadInfo.getDownloadLocation(), "version_tobe.txt");
		if (versionFile.exists()) {
			versionFile.delete();
		}
		BufferedWriter br = null;
		try {
			versionFile.createNewFile();
			br = new BufferedWriter(new FileWriter(versionFile));
			br.write(pVersionDownloadInfo.getVersionString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * Deletes the old version.txt first, then renames version_tobe.txt into its place. Nothing
	 * happens when version_tobe.txt is absent.
	 */
	private void RenameVersionFile() {
		File versionFile = new File(pVersionDownloadInfo.getDownloadLocation(), "version_tobe.txt");
		if (versionFile.exists()) {
			File version = new File(pVersionDownloadInfo.getDownloadLocation(), VERSION_TXT);
			if (version.exists()) {
				version.delete();
			}
			versionFile.renameTo(new File(pVersionDownloadInfo.getDownloadLocation(), VERSION_TXT));
		}
	}

	private String GetPatchServerContentRoot() {
		return pVersionDownloadInfo.getContentUrl();
	}
	/**
	 * Downloads one patch step's manifest.xml from the content root into a local folder named by
	 * GetPatchRoot, and records that folder for deletion after the update. It then parses the
	 * manifest with the step's server path as the last AlbionPatchInfo argument, the same slot
	 * ParseContentManifest fills with its server content path. It returns false if the download
	 * ended with an error.
	 */
	private boolean CollectPatchFiles(int from, int to, Map<Integer, String> pBuildNumberToVersion) throws IOException, AlbionDownloadException, InterruptedException, XmlPullParserException {


		String sPatchRoot = GetPatchRoot(pBuildNumberToVersion, from, to);
		String sServerPath = JoinPath(GetPatchServerContentRoot(), sPatchRoot);
		String fullURI =  JoinPath(sServerPath, MANIFEST_FILE);
		String sDownloadRoot = pVersionDownloadInfo.getDownloadLocation();
		String sDownloadPath = JoinPath(sDownloadRoot, sPatchRoot);
		File pDownloadFolder = new File(sDownloadPath);
		if(pContentPatchRootFolders==null)
			pContentPatchRootFolders = new Vector<>();
		pContentPatchRootFolders.add(pDownloadFolder);
		String sDownloadFile = JoinPath(sDownloadPath, MANIFEST_FILE);
		AlbionFileDownload pFileDownload = new AlbionFileDownload(pThreadPoolManager, fullURI, sDownloadFile, albionDownloadService.iManifestDownloadTimeoutMS, false, -1, 2, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
		pFileDownload.StartDownload(-1);

		ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), fullURI, android.R.drawable.stat_sys_download);

		ProcessDownload(pFileDownload, fullURI);
		if( pFileDownload.HasError()) {
			return false;
		}
		return ParsePatchManifest(pDownloadFolder, new File(sDownloadFile), sServerPath);
	}

	/**
	 * Drives the main pipeline. Missing files are downloaded. Archives are extracted. Extracted
	 * patch archives are applied by the delta patcher, whose failures fall back to a full
	 * download. Every finished file has its MD5 checked. Each round it checks the network,
	 * advances all four stages, samples speed, refreshes the display at most every 700 ms, and
	 * sleeps 200 ms. The loop ends when every queue and patch process is empty, or when a stage
	 * reports an interrupt.
	 */
	private void DownloadAndExtractFiles(File pDownloadFolder, List<AlbionFileInfos> pToBeDownloaded, List<AlbionFileInfos> pNeedingExtraction) throws Exception {
		ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), "", android.R.drawable.stat_sys_download);
		iOverallCompleteDownloadedBytes = 0;
		iOverallCompleteExtractedBytes = 0;
		iOverallCompletePatchedBytes = 0;
		iOverallCompleteCheckedBytes = 0;

		Vector<AlbionFileInfos> pDownloadingFiles = new Vector<AlbionFileInfos>();
		Vector<AlbionFileInfos> pNeedingToBeExtracted = new Vector<AlbionFileInfos>(pNeedingExtraction);
		Vector<AlbionFileInfos> pExtractingFiles = new Vector<AlbionFileInfos>();
		Vector<AlbionPatchInfo> pPatchingFiles = new Vector<AlbionPatchInfo>();
		Vector<AlbionFileInfos> pNeedingCheckSumCalculation = new Vector<AlbionFileInfos>();
		Vector<AlbionFileInfos> pRunningCheckSumCalculation = new Vector<AlbionFileInfos>();
		this.pDeltaPatchingProcesses = null;

		long iDownloadStart = System.currentTimeMillis();
		iLastDownloadedBytes = 0;
		iLastExtractedBytes = 0;
		iLastPatchedBytes = 0;
		iLastCheckedBytes = 0;
		iBytesPerSecond = 1000;
		iNumAutoRetries = 0;
		boolean measureSpeed = true;

		try {
			ConnectivityManager cm =  (ConnectivityManager)pContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			while (pToBeDownloaded.isEmpty() == false
					|| pDownloadingFiles.isEmpty() == false
					|| pNeedingToBeExtracted.isEmpty() == false
					|| pExtractingFiles.isEmpty() == false
					|| pPatchingFiles.isEmpty() == false
					|| pNeedingCheckSumCalculation.isEmpty() == false
					|| pRunningCheckSumCalculation.isEmpty() == false
					|| (pDeltaPatchingProcesses != null && pDeltaPatchingProcesses.size() > 0))
			{
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				internetConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

				if (internetConnection)
				{
					Network n = cm.getActiveNetwork();
					NetworkCapabilities nC = cm.getNetworkCapabilities(n);
					boolean oldUnmetered = unmetered;
					unmetered = nC.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

					if (oldUnmetered && !unmetered)
					{
						throw new AlbionDownloadException("NetworktypeChanged", "Networktype changed from unmetered to metered");
					}
				}

				if (internetConnection) {
					if (ProcessDownloads(pToBeDownloaded, pDownloadingFiles, pNeedingToBeExtracted, pNeedingCheckSumCalculation))
						break;
					if (ProcessExtracting(pNeedingToBeExtracted, pExtractingFiles, pPatchingFiles, pNeedingCheckSumCalculation))
						break;
					if (ProcessPatching(pDownloadFolder, pPatchingFiles, pToBeDownloaded, pNeedingCheckSumCalculation))
						break;
					if (ProcessCheckSumCheck(pDownloadFolder, pNeedingCheckSumCalculation, pRunningCheckSumCalculation))
						break;

					// The average speed is taken once, when both download queues first become
					// empty: planned bytes divided by whole seconds elapsed. For example,
					// 50,000,000 bytes over 25,400 ms gives 50,000,000 / 25 = 2,000,000 bytes per
					// second. Under 1000 ms the previous value stays.
					if (measureSpeed && pToBeDownloaded.isEmpty() && pDownloadingFiles.isEmpty()) {
						long iTimeSinceStart = System.currentTimeMillis() - iDownloadStart;
						if (iTimeSinceStart > 1000) {
							iAvgBytesPerSec = iOverallDownloadSize / (iTimeSinceStart / 1000);
						}
						measureSpeed = false;
					}



					if (CanUpdateProgressBar()) {
						ComputeProgressDisplay(iOverallDownloadSize, iOverallExtractSize, iOverallPatchSize);
					}
					Thread.sleep(200);

				}
				else
				{
					String sMessage = AlbionActivity.GetLoca("@INFO_ALBION_INTERNET_CONNECTION_HINT");
					String sTitle = "";
					if (CanUpdateProgressBar()) {
						UpdateOnlyNotification(sMessage, sTitle,  android.R.drawable.ic_dialog_alert);
					}
				}

			}

		}
		catch (InterruptedException | MalformedURLException e1) {
			Thread.currentThread().interrupt();
		} catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			ClearProgressbar();
		}
	}

	/**
	 * Sums the work for the planned files. Download bytes are the compressed size minus what is
	 * already on disk. Needed space is the uncompressed size for archives, the remaining download
	 * otherwise, plus the size of each patch. Check bytes are the size, counted twice for patches.
	 * For example, a 40 MB archive with 10 MB present that unpacks to 100 MB adds 30 MB to
	 * download, 100 MB needed, 100 MB to extract and 100 MB to check. It also creates target
	 * subfolders and returns true only when interrupted.
	 */
	private boolean CollectByteSizes(File pDownloadFolder, List<AlbionFileInfos> pNonExisting, List<AlbionFileInfos> pNeedingExtraction) {
		long iDownloadBytes = 0;
		long iPatchedBytes = 0;
		long iExtractBytes = 0;
		long iNeededBytes = 0;
		long iCheckBytes = 0;
		for (AlbionFileInfos pFileInfo: pNonExisting)
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			long iCompressedSize = pFileInfo.getCompressedSize();
			long iCompleteDownloadBytes = AlbionMultiFileDownload.GetSizeOfPartlyDownloaded(iCompressedSize, pDownloadFolder.getAbsolutePath() + "/" + pFileInfo.getSourceFileName());
			if (iCompleteDownloadBytes > 0)
				iCompressedSize -= iCompleteDownloadBytes;
			iDownloadBytes += iCompressedSize;
			if (pFileInfo.NeedsExtraction()) {
				iExtractBytes += pFileInfo.getSize();
				iNeededBytes += pFileInfo.getSize();
			}
			else
			{
				iNeededBytes += iCompressedSize;
			}
			iCheckBytes += pFileInfo.getSize();
			boolean bIsPatch = false;
			if (pFileInfo instanceof AlbionPatchInfo) {
				bIsPatch = true;
				iCheckBytes += pFileInfo.getSize();
			}
			String sTargetFile = pFileInfo.getTargetFileName();
			if (sTargetFile.contains("/"))
			{
				String sPath = AlbionDownloadService.GetFolderPath(sTargetFile);
				File subDir = new File(pDownloadFolder, sPath);
				subDir.mkdirs();
			}
			if (bIsPatch) {
				AlbionPatchInfo pPatchInfo = (AlbionPatchInfo)pFileInfo;
				iPatchedBytes += pPatchInfo.getSize();
				iNeededBytes += pPatchInfo.getSize();
			}
		}
		// Archives that were already fully downloaded only add their unpacked size to the
		// extraction total.
		for (AlbionFileInfos pFileInfo: pNeedingExtraction)
		{
			iExtractBytes += pFileInfo.getSize();
		}
		iOverallDownloadSize = iDownloadBytes;
		iOverallExtractSize = iExtractBytes;
		iOverallPatchSize = iPatchedBytes;
		iOverallNeededSize = iNeededBytes;
		iOverallCheckSize = iCheckBytes;
		return false;
	}
	/**
	 * Builds the progress text, icon and percent from the stage totals. The percent is downloaded
	 * bytes over planned bytes, so a plan of 0 bytes gives NaN, which the int cast turns into 0.
	 * The later branches replace that percent with a validation or extraction figure once
	 * downloading has ended.
	 */
	private void ComputeProgressDisplay(long iDownloadBytes, long iExtractBytes, long iPatchedBytes) {
		String sProgressByteSize;

		long iTotalDownloadedBytes = iOverallCompleteDownloadedBytes + iOverallPartlyDownloadedBytes;
		long iTotalExtractedBytes = iOverallCompleteExtractedBytes + iOverallPartlyExtractedBytes;
		long iTotalPatchedBytes = iOverallCompletePatchedBytes + iOverallPartlyPatchedBytes;
		long iTotalCheckedBytes = iOverallCompleteCheckedBytes + iOverallPartlyCheckedBytes;

		long iBytesToGo = iDownloadBytes - iTotalDownloadedBytes;
		int iPercent;
		long iCurrTime = System.currentTimeMillis();
		iPercent = (int) ((double) iTotalDownloadedBytes / iDownloadBytes * 100);


		long iThisDownloadBytes = iTotalDownloadedBytes - iLastDownloadedBytes;
		long iDeltaTime = iCurrTime - lastSpeedMeasureTime;
		if (iDeltaTime > 0) {
			lastSpeedMeasureTime = iCurrTime;
			if (iThisDownloadBytes > 0) {
				// Integer arithmetic: 500,000 new bytes in 700 ms gives 500,000 / 700 = 714, times
				// 1000, which is 714,000 bytes per second. The snapshots move only when new bytes
				// arrived, so idle rounds keep the last speed.
				iBytesPerSecond = iThisDownloadBytes / iDeltaTime * 1000;
				iLastDownloadedBytes = iTotalDownloadedBytes;
				iLastExtractedBytes = iTotalExtractedBytes;
				iLastPatchedBytes = iTotalPatchedBytes;
				iLastCheckedBytes = iTotalCheckedBytes;
			}
			if (iBytesPerSecond > 0) {
				iMinBytesPerSec = Math.min(iMinBytesPerSec, iBytesPerSecond);
			}
			iMaxBytesPerSec = Math.max(iMaxBytesPerSec, iBytesPerSecond);
		}

		sProgressByteSize = GetFormattedMByteSize(iBytesToGo);

		long iPatchBytesToGo = iPatchedBytes - iTotalPatchedBytes;
		long iExtractBytesToGo = iExtractBytes - iTotalExtractedBytes;
		long iCheckBytesToGo = iOverallCheckSize - iTotalCheckedBytes;
		String sSpeed = Formatter.formatFileSize(this.pContext.get(), iBytesPerSecond) + "/s";

		int iIcon;
		// All transfer, extraction and patching work is done here. With checks still running, the
		// percent becomes checked bytes since the last snapshot over the total check size.
		if (iExtractBytesToGo + iPatchBytesToGo <= 0 && iBytesToGo <= 0) {
			if (iCheckBytesToGo <= 0) {
				sProgressByteSize = sProgressByteSize + " @ " + sSpeed;
				iIcon = android.R.drawable.stat_sys_download;
			}
			else
			{
				long iPartlyCheckedBytes = iTotalCheckedBytes - iLastCheckedBytes;
				iPercent = (int) ((double) iPartlyCheckedBytes / iOverallCheckSize * 100);
				sProgressByteSize = String.valueOf(iPercent) + " %";
				iIcon = android.R.drawable.ic_popup_sync;
			}
		} else {
			if (iBytesToGo > 0) {
				if (this.iBytesPerSecond > 0) {
					sProgressByteSize = sProgressByteSize + " @ " + sSpeed;
				}
				iIcon = android.R.drawable.stat_sys_download;
			} else {
				if (iExtractBytesToGo + iPatchBytesToGo <= 0) {
					sProgressByteSize = sProgressByteSize + " @ " + sSpeed;
					iIcon = android.R.drawable.stat_sys_download;
				} else {
					// Downloads are finished but extraction or patching remains, so the percent
					// becomes the share of that work done since the last download snapshot.
					long iPartlyExtractedBytes = iTotalExtractedBytes - iLastExtractedBytes;
					long iPartlyPatchedBytes = iTotalPatchedBytes - iLastPatchedBytes;
					iPercent = (int) ((double) (iPartlyExtractedBytes + iPartlyPatchedBytes) / (iExtractBytes + iPatchedBytes - iLastExtractedBytes - iLastPatchedBytes) * 100);
					sProgressByteSize = String.valueOf(iPercent) + " %";
					iIcon = android.R.drawable.ic_popup_sync;
				}
			}
		}


		// One builder is reused, and it is emptied at the start of every call.
		if (pStringBuilder == null)
			pStringBuilder = new StringBuilder();
		else
			pStringBuilder.setLength(0);
		if (iBytesToGo > 0)
			pStringBuilder.append(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"));
		if (iExtractBytesToGo + iPatchBytesToGo > 0)
		{
			String sExtracting = AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_EXTRACTING");
			if (iBytesToGo > 0)
			{
				pStringBuilder.append(" / ");
				pStringBuilder.append(sExtracting);
				if(iPatchBytesToGo>0 )
					pStringBuilder.append(" / ");
			}
			else
			{
				if (iExtractBytesToGo > 0) {
					pStringBuilder.append(sExtracting);
					if(iPatchBytesToGo>0 )
						pStringBuilder.append(" / ");
				}

			}
			if (iPatchBytesToGo > 0) {
				String sPatchedBytes = Formatter.formatFileSize(this.pContext.get(), iPatchBytesToGo);
				pStringBuilder.append(AlbionActivity.GetLocaFormat("@MOBILE_CONTENT_DOWNLOAD_INFO_PATCHING", 	Collections.singletonList(sPatchedBytes)));
			}

		}
		else
		{
			// Only validation remains, so the title is replaced with the validating text alone.
			if (iBytesToGo <= 0 && iCheckBytesToGo > 0) {
				pStringBuilder.setLength(0);

				pStringBuilder.append(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_VALIDATING_LOCAL_FILES"));
			}
		}

		UpdateProgressBar(pStringBuilder.toString(), sProgressByteSize, iPercent, iIcon);


	}

	/**
	 * Starts checks from the end of the waiting list until 10 are running. A patched file is
	 * checked at its path under the download folder against the step's new MD5. Running checks are
	 * then polled: a cancelled check or a wrong checksum throws and ends the run. A good one adds
	 * its size to the complete total, and the others add size times progress percent, so a 200 MB
	 * file at 25% adds 50 MB.
	 */
	private boolean ProcessCheckSumCheck(File pDownloadFolder, Vector<AlbionFileInfos> pNeedingCheckSumCalculation, Vector<AlbionFileInfos> pRunningCheckSumCalculation) throws Exception {
		for(int i = pNeedingCheckSumCalculation.size()-1; i >= 0 && pRunningCheckSumCalculation.size() < 10; --i )
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pNeedingCheckSumCalculation.remove(i);

			File file = pFileInfos.getTargetFile();
			String sMd5Checksum = pFileInfos.getMd5Checksum();
			if (pFileInfos instanceof AlbionPatchInfo){
				AlbionPatchInfo pPatchInfo = (AlbionPatchInfo)pFileInfos;
				sMd5Checksum = pPatchInfo.sNewMD5;
				file = new File(pDownloadFolder.getAbsolutePath() + "/" + pPatchInfo.sFileToPatch);
			}

			AlbionMd5Check pMd5Check = new AlbionMd5Check(file, sMd5Checksum);
			pFileInfos.setMd5CheckFuture(pThreadPoolManager.addCallable(pMd5Check));
			pFileInfos.setRunningMd5Check(pMd5Check);
			pRunningCheckSumCalculation.add(pFileInfos);
		}

		iOverallPartlyCheckedBytes = 0;
		for(int i = pRunningCheckSumCalculation.size()-1; i >= 0; --i )
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pRunningCheckSumCalculation.elementAt(i);
			long iFileSize = pFileInfos.getSize();

			if (pFileInfos.getMd5CheckFuture().isCancelled()) {
				pRunningCheckSumCalculation.remove(i);
				throw new Exception("Canceled Md5Check");
			}

			if (pFileInfos.getMd5CheckFuture().isDone()) {
				boolean bIsOKChecksum = (Boolean) pFileInfos.getMd5CheckFuture().get();
				pRunningCheckSumCalculation.remove(i);
				if (bIsOKChecksum) {
					iOverallCompleteCheckedBytes += iFileSize;
				} else {
					throw new Exception("File has wrong checksum " + pFileInfos.getTargetFileName());
				}

			} else {
				long iPartlyCheckedBytes = (long) (iFileSize * (pFileInfos.getRunningMd5Check().getProgress() / 100.0f));
				iOverallPartlyCheckedBytes += iPartlyCheckedBytes;
			}
		}
		return false;
	}

	/**
	 * Either starts patches or polls running ones, never both in the same call. A patch may start
	 * only if it is index 0 in its file's pending list, which keeps each file's steps in order;
	 * starting it removes that entry. When polled, an error deletes the patch file and queues the
	 * full fallback file for download. A finished patch deletes its archive and queues the patched
	 * file for an MD5 check.
	 */
	private boolean ProcessPatching(File pDownloadFolder, Vector<AlbionPatchInfo> pPatchingFiles, List<AlbionFileInfos> pToBeDownloaded, Vector<AlbionFileInfos> pNeedingCheckSumCalculation) {
		iOverallPartlyPatchedBytes = 0;
		if ((pDeltaPatchingProcesses == null || pDeltaPatchingProcesses.size() < maxNumPatchingProcesses) && !pPatchingFiles.isEmpty()) {
			for (int i = pPatchingFiles.size() - 1; i >= 0; --i) {
				if (Thread.currentThread().isInterrupted()) {
					return true;
				}
				AlbionPatchInfo pPatchInfo = pPatchingFiles.get(i);
				List<AlbionPatchInfo> pPatchInfosForSameFile = pPendingFilesToPatch.get(pPatchInfo.sFileToPatch);
				if (pPatchInfosForSameFile.get(0) != pPatchInfo) {
					// patches of one file are applied one after the other
					continue;
				}
				AlbionDeltaPatcher pPatcher = new AlbionDeltaPatcher(pDownloadFolder.getAbsolutePath(), pPatchInfo);
				if (pDeltaPatchingProcesses == null)
					pDeltaPatchingProcesses = new Vector<>();
				pDeltaPatchingProcesses.add(pPatcher);
				pPatcher.pPatchingProcessFuture = pThreadPoolManager.addCallable(pPatcher);

				pPatchInfosForSameFile.remove(0);
				pPatchingFiles.remove(i);
				if (pDeltaPatchingProcesses.size() >= maxNumPatchingProcesses) {
					return false;
				}
			}
			return false;
		}
		if (pDeltaPatchingProcesses != null)
		{
			for(int i = pDeltaPatchingProcesses.size() - 1; i >= 0; --i) {
				AlbionDeltaPatcher pPatcher = pDeltaPatchingProcesses.get(i);
				if (pPatcher.hasError()) {
					pPatcher.pFileToPatch.DeletePatchFile();
					pToBeDownloaded.add(pPatcher.pFileToPatch.pFallbackInfo);
					pPendingFilesToPatch.remove(pPatcher.pFileToPatch.getTargetFileName());
					pDeltaPatchingProcesses.remove(i);
				} else if (pPatcher.pPatchingProcessFuture.isDone()) {
					iOverallCompletePatchedBytes += pPatcher.pFileToPatch.getSize();
					pPatcher.pFileToPatch.DeletePatchFile();
					pNeedingCheckSumCalculation.add(pPatcher.pFileToPatch);
					pDeltaPatchingProcesses.remove(i);
				} else {
					// Assigned, not summed. This matches a single running process, as allowed by
					// maxNumPatchingProcesses.
					iOverallPartlyPatchedBytes = pPatcher.getProcessedBytes();
				}
			}
		}
		return false;
	}

	/**
	 * Starts extractions from the end of the waiting list up to the service's parallel limit, then
	 * polls them. An extraction error or cancellation throws and ends the run. A finished
	 * extraction adds its unpacked size and sends patch archives on to patching and all other
	 * files to the MD5 check. Running ones count size times progress percent.
	 */
	private boolean ProcessExtracting(Vector<AlbionFileInfos> pNeedingToBeExtracted, Vector<AlbionFileInfos> pExtractingFiles, Vector<AlbionPatchInfo> pPatchingFiles, Vector<AlbionFileInfos> pNeedingCheckSumCalculation) throws Exception {
		for(int i = pNeedingToBeExtracted.size()-1; i >= 0 && pExtractingFiles.size() < albionDownloadService.maxParallelExtractions; --i )
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pNeedingToBeExtracted.remove(i);
			AlbionExtractZip pExtract = new AlbionExtractZip(pFileInfos.getSourceFile());
			pFileInfos.setExtractFuture(pThreadPoolManager.addCallable(pExtract));
			pFileInfos.setRunningExtract(pExtract);
			pExtractingFiles.add(pFileInfos);
		}

		iOverallPartlyExtractedBytes = 0;
		for(int i = pExtractingFiles.size()-1; i >= 0; --i )
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pExtractingFiles.elementAt(i);
			long iFileSize = pFileInfos.getSize();
			if (pFileInfos.getRunningExtract().hasError())
			{
				pExtractingFiles.remove(i);
				throw new Exception(pFileInfos.getRunningExtract().getErrorMessage());
			}

			if (pFileInfos.getExtractFuture().isCancelled()) {
				pExtractingFiles.remove(i);
				throw new Exception("Canceled Extract");
			}

			if(pFileInfos.getExtractFuture().isDone())
			{
				iOverallCompleteExtractedBytes += iFileSize;
				pExtractingFiles.remove(i);
				if (pFileInfos instanceof AlbionPatchInfo) {
					pPatchingFiles.add((AlbionPatchInfo)pFileInfos);
				}
				else
				{
					pNeedingCheckSumCalculation.add(pFileInfos);
				}
			}
			else
			{
				long iPartlyExtractedBytes = (long) (iFileSize * (pFileInfos.getRunningExtract().getProgress() / 100.0f));
				iOverallPartlyExtractedBytes += iPartlyExtractedBytes;
			}
		}
		return false;
	}

	/**
	 * Starts new downloads while the connection allowance lasts. StartDownload and CheckDownloads
	 * each return how many connections they used, and that is taken off the allowance. Files whose
	 * uncompressed size reaches AlbionMultiFileDownload.iSplitSize use the multi-part download.
	 * Polling then routes each finished file to extraction or the MD5 check and counts partial
	 * bytes for the display.
	 */
	private boolean ProcessDownloads(List<AlbionFileInfos> pToBeDownloaded, Vector<AlbionFileInfos> pDownloadingFiles, Vector<AlbionFileInfos> pNeedingToBeExtracted, Vector<AlbionFileInfos> pNeedingCheckSumCalculation) throws Exception {
		iCurrentAllowedDownloads =  GetAllowedDownloads(pDownloadingFiles);

		for(int i = pToBeDownloaded.size()-1; i >= 0; --i )
		{
			if (iCurrentAllowedDownloads <= 0)
			{
				break;
			}
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pToBeDownloaded.remove(i);
			String sFilePath = pFileInfos.pRootFolder.getAbsolutePath() + '/' + pFileInfos.getSourceFileName();
			String url = pFileInfos.RemoteContentRoot + '/' + pFileInfos.getSourceFileName();
			AlbionFileDownload pFileDownload;
			if (pFileInfos.getSize() < AlbionMultiFileDownload.iSplitSize) {
				pFileDownload = new AlbionFileDownload(pThreadPoolManager, url, sFilePath, AlbionDownloadService.iFileDownloadTimeoutMS, true, pFileInfos.getCompressedSize(), albionDownloadService.iFileRetryCount, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
			}
			else {
				pFileDownload = new AlbionMultiFileDownload(pThreadPoolManager, url, sFilePath, AlbionDownloadService.iFileDownloadTimeoutMS, true, pFileInfos.getCompressedSize(), albionDownloadService.iFileRetryCount, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
			}
			pFileInfos.setDownload(pFileDownload);
			iCurrentAllowedDownloads -= pFileDownload.StartDownload(iCurrentAllowedDownloads);
			pDownloadingFiles.add(pFileInfos);
		}

		iOverallPartlyDownloadedBytes = 0;
		for(int i = pDownloadingFiles.size()-1; i >= 0; --i )
		{
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			AlbionFileInfos pFileInfos = pDownloadingFiles.elementAt(i);
			iCurrentAllowedDownloads -= pFileInfos.getDownload().CheckDownloads(iCurrentAllowedDownloads);
			long iCompressedSize = pFileInfos.getDownload().GetActualBytesToDownload();
			if (pFileInfos.getDownload().IsDone() || pFileInfos.getDownload().HasError())
			{
				if (pFileInfos.getDownload().HasError()) {
					// A failed poll credits the download's current progress to the complete total
					// before retrying, and every failure counts toward the retry statistics and
					// the limit reduction. When Retry returns false, the run ends with this file's
					// name.
					long iCompleteDownloadBytes = (long) (iCompressedSize * (pFileInfos.getDownload().GetProgress() / 100.0f));
					iOverallCompleteDownloadedBytes += iCompleteDownloadBytes;
					++iNumAutoRetries;
					++iNumAutoRetriesForDecrementParallelDownload;
					if (iNumAutoRetriesForDecrementParallelDownload > NUM_RETRIES_DECREMENT_PARALLEL_DOWNLOAD) {
						iNumAutoRetriesForDecrementParallelDownload = 0;
						if (AlbionDownloadService.pMaxParallelDownloads.get() > 1)
							AlbionDownloadService.pMaxParallelDownloads.decrementAndGet();
					}
					if (!pFileInfos.getDownload().Retry()) {
						throw new AlbionDownloadException(pFileInfos.getSourceFileName(), pFileInfos.getDownload().GetErrorMessage());
					}
				}
				else
				{
					iOverallCompleteDownloadedBytes += iCompressedSize;
					pDownloadingFiles.remove(i);
					if (pFileInfos.NeedsExtraction())
						pNeedingToBeExtracted.add(pFileInfos);
					else
						pNeedingCheckSumCalculation.add(pFileInfos);
				}
			}
			else
			{
				if(pFileInfos.getDownload().IsCancelled()) {
					pDownloadingFiles.remove(i);
					throw new Exception("Canceled Download");
				}
				long iPartlyDownloadedBytes = (long) (iCompressedSize * (pFileInfos.getDownload().GetProgress() / 100.0f));
				iOverallPartlyDownloadedBytes += iPartlyDownloadedBytes;
			}
		}

		return false;
	}

	/**
	 * The global limit minus the connections already in use, where a multi-part download counts
	 * each of its parts. For example, a limit of 6 with downloads using 1 and 4 connections leaves
	 * 1. After the limit drops, the result can be zero or negative, and then no new download
	 * starts that round.
	 */
	private int GetAllowedDownloads(Vector<AlbionFileInfos> pDownloadingFiles) {
		int iMaxDownloads = AlbionDownloadService.pMaxParallelDownloads.get();

		int iCurrentlyDownloading = 0;
		for (AlbionFileInfos info: pDownloadingFiles)
		{
			iCurrentlyDownloading += info.getDownload().GetCurrentDownloadCount();
		}
		return iMaxDownloads - iCurrentlyDownloading;
	}

	/**
	 * Posted to the progress handler passed into the constructor, not to this handler's own queue.
	 */
	private void RequestRetry()
	{
		progressHandler.sendMessage(progressHandler.obtainMessage(AlbionDownloadServiceHandler.REQUEST_RESTART));
	}

	private void SendUpdateDuration(String sDuration)
	{
		UpdateNotificationMessage(UPDATE_DURATION, sDuration);
	}


	/**
	 * Joins the two texts with a space into the subtext and marks the state as Error without
	 * sending STATE_UPDATE. The error code then shows an error notification and passes the subtext
	 * to Unity.
	 */
	private void SendErrorMessage(String sMessage, String sMessage2) {
		pInfo.sTitle = AlbionActivity.GetLoca("@MOBILE_ERROR");
		pInfo.sSubText = sMessage + " " +sMessage2;
		eState = DownloadState.Error;
		pInfo.eState = eState;
		UpdateNotificationMessage(ERROR_EVENT, null);
	}

	private void UpdateProgressBar(String sTitle, String sSubText, int iProgress, int iIcon) {

		pInfo.iProgress = iProgress;
		pInfo.sTitle = sTitle;
		pInfo.sSubText = sSubText;
		pInfo.eState = eState;
		pInfo.iIcon = iIcon;
		UpdateNotificationMessage(SHOW_PROGRESS_BAR, null);
	}

	/**
	 * Shows text with progress 0 on the notification only; Unity is not told.
	 */
	private void UpdateOnlyNotification(String sTitle, String sSubText, int iIcon) {
		pInfo.sTitle = sTitle;
		pInfo.sSubText = sSubText;
		pInfo.eState = eState;
		pInfo.iIcon = iIcon;
		UpdateNotificationMessage(UPDATE_ONLY_NOTIFICATION, null);
	}

	/**
	 * Allows one refresh per 700 ms, and a true result uses up that slot. With the last refresh at
	 * 10,000, a call at 10,650 gives false and one at 10,701 gives true. The MD5 pass, the
	 * pipeline and the offline notice all share this slot.
	 */
	private boolean CanUpdateProgressBar() {
		long iCurrTime = System.currentTimeMillis();
		if (lastProgressBarUpdate + 700 < iCurrTime) {
			lastProgressBarUpdate = iCurrTime;
			return true;
		}
		return false;
	}

	/**
	 * Sets progress to 0 but leaves pInfo.eState as it was, unlike UpdateProgressBar.
	 */
	private void ResetProgressbar(String sTitle, String sSubtext, int iIcon) {

		pInfo.sTitle = sTitle;
		pInfo.sSubText = sSubtext;
		pInfo.iProgress = 0;
		pInfo.iIcon = iIcon;
		UpdateNotificationMessage(SHOW_PROGRESS_BAR, null);
	}

	private void ClearProgressbar() {
		UpdateNotificationMessage(HIDE_PROGRESS_BAR, null);
	}

	/**
	 * Seven comma-separated fields in this order: CDN node id, resume flag, minimum, maximum and
	 * average bytes per second, automatic retry count, and the run count from the download info.
	 */
	private void SendDownloadStats() {

		String sCompleteStats = sCDNInfo + ",";
		sCompleteStats += bResumeSupported? "true" : "false";
		sCompleteStats += ",";
		sCompleteStats += String.valueOf(iMinBytesPerSec) + ",";
		sCompleteStats += String.valueOf(iMaxBytesPerSec) + ",";
		sCompleteStats += String.valueOf(iAvgBytesPerSec) + ",";
		sCompleteStats += String.valueOf(iNumAutoRetries) + ",";
		sCompleteStats += String.valueOf(pVersionDownloadInfo.getRunCount());

		UpdateNotificationMessage(DOWNLOAD_STATS, sCompleteStats);
	}

	/**
	 * Puts each manifest file into one list. A missing file is downloaded. A file with pending
	 * patches is dropped to a full download when those patches total more than 70% of its size or
	 * number more than three; otherwise it goes to MD5 checking, which decides whether to patch. A
	 * file of the wrong length is downloaded. A file of the right length is checked only when the
	 * version changed, and otherwise accepted on size alone. The result is the total size queued
	 * for checking.
	 */
	private long CheckNonExistingAndFileSizes(boolean bUpdateContentManifest, File pDownloadFolder, List<AlbionFileInfos> pFileInfos, List<AlbionFileInfos> pToBeDownloaded, List<AlbionFileInfos> pToBeChecked) {
		long iPatchedBytes = 0;
		for (AlbionFileInfos pFileInfo : pFileInfos) {
			//nonexisting contains the whole file size since this is the "metainfo" to download the file including the resume file ranges
			//of course the download size is the compresed size! whereas for the filecheck, the non-compressed file size is what we check first)
			File pDownloadedFile = pFileInfo.getTargetFile();
			if (!pDownloadedFile.exists()) {
				pToBeDownloaded.add(pFileInfo);
				continue;
			}

			if (pPendingFilesToPatch.containsKey(pFileInfo.getTargetFileName())) {
				List<AlbionPatchInfo> pPatchInfosForTargetFile = pPendingFilesToPatch.get(pFileInfo.getTargetFileName());
				long iAllPatchSize = 0;
				for (int i = 0; i < pPatchInfosForTargetFile.size(); ++i) {
					AlbionPatchInfo patchInfo = pPatchInfosForTargetFile.get(i);
					patchInfo.pFallbackInfo = pFileInfo;
					patchInfo.iFinalPatchedFileSize = pFileInfo.getSize();
					iAllPatchSize += patchInfo.getSize();
				}
				// when the patches are nearly as big as a regular download, we dont want to patch
				// also when there are many patches, we dont want to patch since we then download a patch just on the fly and we do not support continuing of partly generated
				if (iAllPatchSize > pFileInfo.getSize() * 0.7f || pPatchInfosForTargetFile.size() > 3) {
					pPendingFilesToPatch.remove(pFileInfo.getTargetFileName());
					pToBeDownloaded.add(pFileInfo);
					continue;
				}
				iPatchedBytes += pFileInfo.getSize();
				pToBeChecked.add(pFileInfo);
				continue;
			}

			if (pDownloadedFile.length() != pFileInfo.getSize()) {
				pToBeDownloaded.add(pFileInfo);
				continue;
			}

			if (bUpdateContentManifest) {
				// read file and compare md5
				pToBeChecked.add(pFileInfo);
				iPatchedBytes += pFileInfo.getSize();
			}
		}
		return iPatchedBytes;
	}

	/**
	 * Runs up to 10 MD5 checks at a time until all are done. A matching file needs nothing. A
	 * mismatching file with patches queues all of its patch steps when the first step's old MD5
	 * equals its actual MD5; otherwise it queues the full file and drops its patches. A cancelled
	 * check also queues the full file. An interrupt returns at once and skips the archive scan
	 * below.
	 */
	private void ProcessMd5CheckSumsRequests(File pDownloadFolder, List<AlbionFileInfos> pToBeDownloaded, List<AlbionFileInfos> pToBeChecked, List<AlbionFileInfos> pNeedingExtraction, long iPatchedBytes) throws Exception {
		int iCheckCount = pToBeChecked.size();

		ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_VALIDATING_LOCAL_FILES"), String.valueOf(iCheckCount), android.R.drawable.stat_sys_download);

		Vector<AlbionFileInfos> pProcessingFiles = new Vector<AlbionFileInfos>();
		long iCheckedBytes = 0;
		while (pToBeChecked.isEmpty() == false || pProcessingFiles.isEmpty() == false) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			int iMaxChecks = 10;

			for (int i = pToBeChecked.size() - 1; i >= 0 && pProcessingFiles.size() < iMaxChecks; --i) {
				AlbionFileInfos pFileInfos = pToBeChecked.remove(i);
				AlbionMd5Check pMd5Check = new AlbionMd5Check(pFileInfos.getTargetFile(), pFileInfos.getMd5Checksum());
				pFileInfos.setMd5CheckFuture(pThreadPoolManager.addCallable(pMd5Check));
				pFileInfos.setRunningMd5Check(pMd5Check);
				pProcessingFiles.add(pFileInfos);
			}

			long iPartlyCheckedBytes = 0;
			for (int i = pProcessingFiles.size() - 1; i >= 0; --i) {
				AlbionFileInfos pFileInfos = pProcessingFiles.elementAt(i);
				if (pFileInfos.getMd5CheckFuture().isDone()) {
					boolean bIsOKChecksum = (boolean) pFileInfos.getMd5CheckFuture().get();
					if (bIsOKChecksum == false) {
						if (pPendingFilesToPatch.containsKey(pFileInfos.getTargetFileName())) {
							List<AlbionPatchInfo> pPatchInfosForTargetFile = pPendingFilesToPatch.get(pFileInfos.getTargetFileName());
							String sOldMD5 = pFileInfos.getRunningMd5Check().sMd5Result;
							AlbionPatchInfo pFirstPatchInfo = pPatchInfosForTargetFile.get(0);
							if (pFirstPatchInfo.sOldFileToPatchMD5.equalsIgnoreCase(sOldMD5)){
								// let it patch
								for (int p = 0; p < pPatchInfosForTargetFile.size();p++){
									pToBeDownloaded.add(pPatchInfosForTargetFile.get(p));
								}
							}
							else {
								pToBeDownloaded.add(pFileInfos);
								pPendingFilesToPatch.remove(pFileInfos.getTargetFileName());
							}
						} else {
							pToBeDownloaded.add(pFileInfos);
						}
					}
					iCheckedBytes += pFileInfos.getSize();
					pProcessingFiles.remove(i);
				} else {
					if (pFileInfos.getMd5CheckFuture().isCancelled()) {
						pToBeDownloaded.add(pFileInfos);
						pProcessingFiles.remove(i);
					}
					else
						iPartlyCheckedBytes += pFileInfos.getRunningMd5Check().getProgressBytes();
				}
			}

			if (CanUpdateProgressBar()) {
				// Example: 30 MB finished plus 10 MB in progress out of 80 MB gives 50%.
				int iPercent = (int) ((double) (iPartlyCheckedBytes + iCheckedBytes) / iPatchedBytes * 100);
				String sPercentMessage = (iPercent) + " %";
				UpdateProgressBar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_VALIDATING_LOCAL_FILES"), sPercentMessage, iPercent, android.R.drawable.stat_sys_download);
			}
		}
		// check if in downloadfolder a file is there with the compressed size
		// then set it to be extracted
		for (int i = pToBeDownloaded.size() - 1; i >= 0; --i) {

			if (pToBeDownloaded.get(i).NeedsExtraction())
			{
				String sFilePath = pDownloadFolder.getAbsolutePath() + "/" + pToBeDownloaded.get(i).getSourceFileName();
				File file = new File(sFilePath);
				if (file.exists()) {
					if (file.length() == pToBeDownloaded.get(i).getCompressedSize()) {
						pNeedingExtraction.add(pToBeDownloaded.get(i));
						pToBeDownloaded.remove(i);
					}
				}
			}
		}
	}

	private File DownloadContentManifestToDisc(AlbionDownloadInfo pVersionDownloadInfo, File contentManifest) throws MalformedURLException, InterruptedException, AlbionDownloadException {
		// Same content path that handleMessage's caller passes to ParseContentManifest: content
		// root, version string, then "android".
		String sContentPath = GetPatchServerContentRoot() + "/" + pVersionDownloadInfo.getVersionString() + "/android";
		String fullURI =  sContentPath + "/" + CONTENTMANIFEST_XML;
		AlbionFileDownload pFileDownload = new AlbionFileDownload(pThreadPoolManager, fullURI, contentManifest.getAbsolutePath(), albionDownloadService.iContentManifestDownloadTimeoutMS, false, -1, 2, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
		pFileDownload.StartDownload(-1);
		ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), CONTENTMANIFEST_XML, android.R.drawable.stat_sys_download);

		// Throws when the retries run out. Otherwise it returns the same File once the download is
		// done, or when interrupted.
		ProcessDownload(pFileDownload, CONTENTMANIFEST_XML);
		return contentManifest;
	}

	private File DownloadContentPatchManifestToDisc(AlbionDownloadInfo pVersionDownloadInfo, File contentPatchManifest) throws MalformedURLException, InterruptedException, AlbionDownloadException {
		StringBuilder sContentPatchManifest =new StringBuilder(CONTENT_PATCHMANIFEST_FILE);
		sContentPatchManifest.append(pVersionDownloadInfo.getBuildNumber());
		sContentPatchManifest.append(".xml");
		// The remote name is the patch list prefix plus the target build number and ".xml", placed
		// directly under the content root.
		String fullURI = JoinPath(GetPatchServerContentRoot(), sContentPatchManifest.toString());
		AlbionFileDownload pFileDownload = new AlbionFileDownload(pThreadPoolManager, fullURI, contentPatchManifest.getAbsolutePath(), albionDownloadService.iContentManifestDownloadTimeoutMS, false, -1, 2, -1, -1, pHttpClient, pVersionDownloadInfo.getUserAgent());
		pFileDownload.StartDownload(-1);
		ResetProgressbar(AlbionActivity.GetLoca("@MOBILE_CONTENT_DOWNLOAD_INFO_DOWNLOADING"), CONTENTMANIFEST_XML, android.R.drawable.stat_sys_download);

		ProcessDownload(pFileDownload, CONTENTMANIFEST_XML);
		return contentPatchManifest;
	}

	/**
	 * Below 1 MiB it uses Android's short file size format. Above that it shows whole mebibytes,
	 * truncated, through the ICU short formatter in the default locale, so 5,767,168 bytes (5.5
	 * MiB) shows as 5 MB.
	 */
	private String GetFormattedMByteSize(long iBytesToGo) {
		if (iBytesToGo < iOneMbyte)
			return Formatter.formatShortFileSize(pContext.get(), iBytesToGo);
		long iMbytes = iBytesToGo / iOneMbyte;
		Measure length = new Measure(iMbytes, MeasureUnit.MEGABYTE);
		return formatter.format(length);
	}

	/**
	 * Pushes the current pInfo to the notification and/or Unity for the given code. It returns
	 * true for each handled code and false for any other, including REQUEST_RESTART.
	 */
	public boolean UpdateNotificationMessage(int iWhat, String sNotificationMsg)
	{
		switch (iWhat)
		{
			case SHOW_PROGRESS_BAR:
				try {
					String title = pInfo.sTitle;
					String text = pInfo.sSubText;
					updateNotification.updateNotification(pInfo.iProgress, title, text, pInfo.iIcon);
					// Progress, title and subtext are sent to Unity only when they change. The
					// texts are compared by reference, so an equal but new string is still sent.
					if(this.iCachedProgress != pInfo.iProgress) {
						this.iCachedProgress = pInfo.iProgress;
						SendToUnity("SetProgressFromExternal", String.valueOf(pInfo.iProgress));
					}
					if(this.sCachedTitleText != title) {
						this.sCachedTitleText = title;
						SendToUnity("SetTitleMessage", title);
					}
					if(this.sCachedSubText != text) {
						this.sCachedSubText = text;
						SendToUnity("SetSubtextMessage", text);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
			case HIDE_PROGRESS_BAR:
				updateNotification.deleteNotification();
				return true;
			case ERROR_EVENT:
				updateNotification.updateNotification(0, pInfo.sTitle, pInfo.sSubText, android.R.drawable.stat_notify_error);
				SendToUnity("SetErrorMessage", pInfo.sSubText);
				return true;
			case STATE_UPDATE:
				DownloadState state = pInfo.eState;
				SendToUnity("SetStatusMessage",state.toString());
				Log.v("StateUpdate", state.toString());
				return true;
			case INFORM_OF_NEW_VERSION:
				SendToUnity("InformOfNewVersion", pInfo.sVersion);
				return true;
			case ASK_FOR_DOWNLOAD:
				SendToUnity("InformOfByteSizeToDownload", sNotificationMsg);
				return true;
			case INFORM_OF_NEEDED_SPACE:
				SendToUnity("InformOfNeededBytes", sNotificationMsg);
				return true;
			case DOWNLOAD_STATS:
				SendToUnity("SetDownloadStats", sNotificationMsg);
				return true;
			case UPDATE_DURATION:
				SendToUnity("SetUpdateDuration", sNotificationMsg);
				return true;
			case UPDATE_ONLY_NOTIFICATION:
				try {
					String title = pInfo.sTitle;
					String text = pInfo.sSubText;

					updateNotification.updateNotification(0, title, text, pInfo.iIcon);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
		}
		return false;
	}

	/**
	 * Every call goes to the Unity object "ContentDownloader". A null content is logged and not
	 * sent.
	 */
	private void SendToUnity(String sMethodName,  String sContent) {
		if(sContent != null) {
			UnityPlayer.UnitySendMessage("ContentDownloader", sMethodName, sContent);
			return;
		}
		Log.e("SendToUnity", "String is null");
	}

	private void StartFilePatching() {

	}
}
