/*
 * Checks a server for a newer build of the running app and, on request, either opens an installed
 * market app or downloads the APK and installs it. One shared instance holds the activity, the
 * listener, the cache file paths and the last parsed response. checkUpdate must run first: it sets
 * the file paths, and its background thread reads package info, sends a signed query, lets
 * UpdateParse fill mRC and mUpdateResponse, then reports UPDATE or UPDATE_ERROR through the
 * listener. update() reads that response and runs the download and install on a second thread,
 * reporting progress and failure through the same listener.
 */
package com.jalvebex.paiku.Upgrader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * update manager
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	
	/**
	 * Shared instance: created by instance(Activity), replaced by setInstance and cleared by
	 * release().
	 */
	private static UpdateManager mUpdateManager = null;
	
	private static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * Base URL that each query string is appended to. setUpdateServerPath replaces it, and
	 * release() resets it to this value.
	 */
	private static String UPDATE_SERVER_PATH = "http://examplevendor.example:8300/osm-common/osmcommon?";
	private static final String DEFAULT_TOKEN = "YOUR_TOKEN";
	
	private String mPackageName = null;
	private String mLocalVersion = null;
	private String mCachePath = null;
	private Activity mActivity = null;
	private IUpdateListener mListener = null;
	private File mFile = null;
	private UpdateResponse mUpdateResponse = null;
	/**
	 * The rc attribute of the last parsed response element. It stays null when no response was
	 * parsed, which dealWithResponse reports as UPDATE_ERROR.
	 */
	private String mRC = null;
	private boolean misDownloading = false;
	/**
	 * Thread of the current check, kept so that cancelCheckUpdate can interrupt it.
	 */
	private Thread mThread = null;
	
	/**
	 * Return the updateManagerInstance
	 * @return updateManager
	 */
	public static UpdateManager instance(){
		// Returns null before instance(Activity) runs or after release().
		return mUpdateManager;
	}
	public static void setInstance(UpdateManager um){
		mUpdateManager = um;
	}
	
	/**
	 * Get UpdateManager in order to check if there is an update
	 * @param activity
	 * @return UpdateManager
	 */
	public static UpdateManager instance(final Activity activity){
		ULog.i(TAG, "instance()");
		// Only the first call stores its activity. Later calls return the existing instance with
		// its first activity, even if a different one is passed.
		if(mUpdateManager == null){
			mUpdateManager = new UpdateManager();
			mUpdateManager.mActivity = activity;
		}
		else {
			ULog.d(TAG, "updateManager!=null");
		}
		return mUpdateManager;
	}
	
	/**
	 * release UpdateManager when no need to check update
	 */
	public static void release(){
		ULog.e(TAG, "release");
		if (mUpdateManager != null)
		{
			mUpdateManager.mActivity = null;
			mUpdateManager.setListener(null);
			mUpdateManager = null;
		}
		else {
			ULog.e(TAG, "updateManager==null");
		}
		// Because release() resets the path, a server set by setUpdateServerPath lasts only until
		// the next release.
		UPDATE_SERVER_PATH = "http://examplevendor.example:8300/osm-common/osmcommon?";
	}
	
	/**
	 * Set the event return listener
	 * @param listener:IUpdateListener.
	 */
	public void setListener(IUpdateListener listener){
		// Writes the listener on the shared instance, not necessarily on this object. After
		// release() the call does nothing.
		if(mUpdateManager != null)
			mUpdateManager.mListener = listener;
	}
	
	/**
	 * Get information about current APK
	 */
	private void getApkInfo()
	{
		ULog.i(TAG, "getApkInfo");
		// release() may clear the activity while the check's thread starts; then nothing is read.
		Activity activity = mActivity;
		if(activity == null)
			return;
		PackageManager pManager = activity.getPackageManager();
		try{
			PackageInfo pInfo = pManager.getPackageInfo(
					activity.getPackageName(), 0);
			mPackageName = pInfo.packageName;
			// The int versionCode becomes a string, so 42 is sent as app_version=42.
			mLocalVersion = pInfo.versionCode + "";
			ULog.i(TAG, "packageName" + mPackageName + "localVersion:" + mLocalVersion);
		} catch (PackageManager.NameNotFoundException e) {
			ULog.e(TAG, "NameNotFoundException" + e.toString());
		}
	}
	/**
	 * Get network version
	 * @param name
	 * @param version
	 * @param token
	 * @throws RemoteException 
	 */
	private void getNetVersion(String name, String version, String token) throws RemoteException
	{
		ULog.i(TAG, "getNetVersion");
		// Sends nothing unless name, version and token are all set; otherwise it only logs them.
		if(name!="" && name!=null && token!=null && token!="" && version!="" && version!=null)
		{
			// Example:
			// method=common.getUpdateVersionInfo&app_name=com.example.app&app_version=42&appkey=<key>&sdkVersion=…&langCode=…&apkSource=….
			String param = UpdateRequestParameter.METHOD + "=common.getUpdateVersionInfo&"+UpdateRequestParameter.APP_NAME + "=" + name + "&"+UpdateRequestParameter.APP_VERSION + "="
					+ version+"&" +UpdateRequestParameter.APP_KEY+ "=" + APP_KEY+"&"	
					+UpdateRequestParameter.SDK_VERSION +"="+UpdateUtil.getSdkVersion(mActivity)	
					+"&" +UpdateRequestParameter.LANGCODE+"="+UpdateUtil.getLangCode(mActivity)	
					+"&" +UpdateRequestParameter.APKSOURCE+"="+UpdateUtil.getApkSource(mActivity);	
			// appsig is computed over the parameter string alone, before the server path and
			// appsig itself are added.
			String reqParam = UPDATE_SERVER_PATH + param + "&" + "appsig=" + UpdateUtil.getappsig(param);
			ULog.i("HttpManage", ""+reqParam);
			HttpResponse httpResponse = UpdateUtil.Request(reqParam);
			if(httpResponse != null)
			{
				ULog.i(TAG, "response not null");
				UpdateParse up = new UpdateParse();
				// parse writes mRC and mUpdateResponse on the outer instance, so the rc logged
				// next is the value it left there.
				up.parse(httpResponse);
				ULog.i(TAG, "parse responese rc=" + mRC);
			}
		}
		else
		{
			ULog.e(TAG,"name"+name+"token"+token+"version"+version);
		}
	}
	
	/**
	 * Get network version without a token
	 * @param name
	 * @param version
	 * @return the download uri if rc is 0, else null
	 */
	public static String getNetVersionEx(String name ,String version)
	{
		// Static, so it needs no instance. It parses only rc and uri itself and does not touch the
		// shared mRC or mUpdateResponse.
		ULog.i(TAG, "getNetVersion");
		if(name != "" && name != null &&  version != "" && version != null)
		{
			// Same query as getNetVersion, but without sdkVersion, langCode and apkSource.
			String param = UpdateRequestParameter.METHOD + "=common.getUpdateVersionInfo&"+UpdateRequestParameter.APP_NAME + "=" + name + "&"+UpdateRequestParameter.APP_VERSION + "="
					+ version+"&" +UpdateRequestParameter.APP_KEY+ "=" + APP_KEY;
			String reqParam = UPDATE_SERVER_PATH + param + "&" + "appsig=" + UpdateUtil.getappsig(param);
			ULog.i("HttpManage", ""+reqParam);
			HttpResponse httpResponse = UpdateUtil.Request(reqParam);
			if(httpResponse != null)
			{
				ULog.i(TAG, "response not null");
				String rc = null;
				String sUri = null;
				HttpEntity httpEntity = null;
				try{
					httpEntity = httpResponse.getEntity();
					InputStream in = httpEntity.getContent();
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser pullParser = factory.newPullParser();
					pullParser.setInput(in, "UTF-8");
					int event = pullParser.getEventType();
					// Walks the pull events. On a start tag, the response element supplies rc and
					// the uri element supplies its text; other tags are ignored.
					while(event != XmlPullParser.END_DOCUMENT){
						String nodeName = pullParser.getName();
						switch(event){
						case XmlPullParser.START_TAG:
							if(nodeName.equals(ResponseTag.RESPONSE)){
								rc = pullParser.getAttributeValue(null, ResponseTag.RC).toString();
							}
							else if(nodeName.equals(ResponseTag.URI)){
								sUri = pullParser.nextText();
							}
						case XmlPullParser.END_DOCUMENT:
							break;
						}
						event = pullParser.next();
					}
					// Example: <response rc="0"><uri>u</uri></response> returns u. Any other rc,
					// or a missing one, returns null.
					if(rc != null && rc.equals("0")){
						return sUri;
					}
				}
				catch(Exception e){
					// Any I/O or parse error gives null.
					e.printStackTrace();
					return null;
				}
			}
		}
		else
		{
			ULog.e(TAG,"name"+name+"version"+version);
		}
		return null;
	}
	
	/**
	 * Download APK File.
	 * @param downloadURL:The URL of the download APK file.
	 * @return true if succeed, false if failed.
	 */
	private boolean downloadFile(final String downloadURL)
	{
		ULog.i(TAG, "downloadFile");
		misDownloading = true;
		boolean bRet = true;
		File tmpFile = null;
		int fileSize = 0;
		int downloadSize = 0;
		try {
			URL sourceUrl = new URL(downloadURL);
			URLConnection urlConnection = sourceUrl.openConnection();
			// getContentLength gives -1 when the server sends no length. Because the result is
			// accepted only when the bytes read equal this value, such a download never reaches
			// renameFile.
			fileSize = urlConnection.getContentLength();
			InputStream inputStream = urlConnection.getInputStream();
			if(inputStream != null)
				ULog.i(TAG, "Stream is not null");
			// Bytes go to <package>.tmp and are renamed to the .apk only after a complete
			// download, so mFile never holds a partial file. mCachePath must already have been set
			// by checkUpdate.
			tmpFile = new File(mCachePath + mActivity.getPackageName() + ".tmp");
			new File(mCachePath).mkdirs();
			FileOutputStream fos = new FileOutputStream(tmpFile);
			// 10 KiB read buffer.
			byte[] buffer = new byte[1024*10];
			int readSize = 0;
			int process = 0;
			while(fos != null && (readSize = inputStream.read(buffer)) > 0){
				downloadSize += readSize;
				
				if(mActivity == null)
					ULog.e(TAG, "activity==null");
				if(mActivity != null && mActivity.isFinishing())
					ULog.e(TAG, "activity is finish");
				// The download stops as soon as the activity is gone or finishing. Throwing jumps
				// to the catch block, which reports the failure and deletes the partial .tmp file.
				if(mActivity == null || (mActivity != null && mActivity.isFinishing()))
				{
					ULog.e(TAG, "download failed: Activity is null or Activity is finished");
					throw new Exception();
				}
				
				fos.write(buffer, 0, readSize);
				IUpdateListener listener = mListener;
				// Progress is reported when it rises more than 3 points above the last report, or
				// on the final chunk. Example with fileSize 1000: at 50 bytes, 5−0>3, so 5 is
				// reported; at 80, 8−5=3, so nothing is reported; at 90, 9−5=4, so 9 is reported.
				// The long cast keeps downloadSize*100 from overflowing int.
				if(listener != null && fileSize != 0 && (downloadSize == fileSize || ((long) downloadSize * 100 / fileSize - process) > 3) ){
					process = (int) ((long) downloadSize * 100 / fileSize);
					listener.onProgress(process);
				}
			}
			inputStream.close();
			fos.close();
			misDownloading = false;
			ULog.i(TAG, "-------finish----");
		} catch (Exception e) {
			// On any exception the method returns false, calls the listener's onFailed and deletes
			// the partial file.
			misDownloading = bRet = false;
			IUpdateListener listener = mListener;
			if(listener != null)
			{
				listener.onFailed();
				ULog.e(TAG, "listener != null");
			}
			if(tmpFile != null && tmpFile.exists())
				tmpFile.delete();
			e.printStackTrace();
			return bRet;
		}
		// If fewer bytes arrive than announced, it returns false without calling onFailed. The
		// .tmp file then stays until checkUpdate deletes it.
		if(downloadSize != fileSize)
			bRet = false;
		else
			bRet = renameFile(tmpFile);
		return bRet;
	}
	
	/**
	 * Rename of the downloaded APK file to the original file.
	 * @param srcFile:the downloaded APK file, tmp file.
	 * @return true if succeed, false if failed.
	 */
	private boolean renameFile(final File srcFile)
	{
		boolean bRet = false;
		if(srcFile != null && mFile != null)
		{
			// renameTo returns false if the move fails, and that result becomes the download's
			// result.
			bRet = srcFile.renameTo(mFile);
		}
		return bRet;
	}
	
	/**
	 * Start the installation of the file.
	 * @return true if succeed, false if failed.
	 */
	private boolean install(){
		// Returns true once the install intent has been attempted; an exception from startActivity
		// is only logged.
		boolean bRet = false;
		if(mFile != null && mFile.exists())
		{
			ULog.i(TAG, "install....file path:"+ mFile.getPath());
			if(mActivity != null){
				// A file whose package name or signing certificates differ from the installed app
				// is deleted and reported through onFailed before any install prompt.
				if(!isSignedLikeInstalledApp(mFile)){
					ULog.e(TAG, "downloaded APK does not match the installed package or its signature");
					mFile.delete();
					IUpdateListener listener = mListener;
					if(listener != null)
						listener.onFailed();
					return false;
				}
				// Runs chmod to make the file world-readable (644), so the installer process can
				// open it from the app's private files directory.
				chmod("644", mFile.getPath());
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// This MIME type makes the system send the intent to the package installer.
					intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
					mActivity.startActivity(intent);
				} catch (Exception e) {
					ULog.e(TAG, "file size=" + mFile.length());
				}
				ULog.i(TAG, "install " + " over");
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Check that the APK archive has this app's package name and signatures.
	 * @param apk the downloaded APK file
	 * @return true if package name and signatures match the installed app
	 */
	private boolean isSignedLikeInstalledApp(File apk){
		PackageManager pm = mActivity.getPackageManager();
		// Reads the archive's package name and signatures without installing it. The result is
		// null if the file cannot be parsed as an APK.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if(archive == null || !mActivity.getPackageName().equals(archive.packageName))
			return false;
		try{
			PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Requires the installed app to have at least one signature, and requires both arrays
			// to be equal element by element, in the same order.
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	
	/**
	 * Is the APK file downloading
	 * @return true if downloading, else return false
	 */
	public boolean isDownloading(){
		return misDownloading;
	}
	
	
	/**
	 * Check Update.
	 * The result is returned to the caller through the listener set by setListener.
	 */
	public void checkUpdate(){
		ULog.i(TAG, "checkUpdate");
		// With no listener there is nowhere to report a result, so no check starts.
		if(mListener == null){
			ULog.e(TAG, "update failed :listener is null");
			return;
		}
		if(mActivity == null){
			ULog.e(TAG, "update failed :activity is null");
			mListener.onResult(ResultType.UPDATE_ERROR, null);
			ULog.i(TAG, "listener.onResult(ResultType.UPDATE_ERROR, null);");
			return;
		}
		// Example: for package com.example.app, the files are <app files
		// dir>/com.example.app.tmp and .apk, where no other app can replace them.
		mCachePath = mActivity.getFilesDir() + "/";
		// Old .tmp and .apk files from an earlier run are deleted, so a new download starts fresh
		// and install() cannot pick up an old file.
		File tmpFile = new File(mCachePath + mActivity.getPackageName() + ".tmp");
		if(tmpFile != null && tmpFile.exists())
		{
			tmpFile.delete();
		}
		mFile = new File(mCachePath + mActivity.getPackageName() + ".apk");
		if(mFile != null && mFile.exists()) {
			ULog.e(TAG, "file path" + mFile.getPath());
			mFile.delete();
		}
		// Results are cleared before the thread starts, so a failed request leaves mRC null, which
		// dealWithResponse reports as UPDATE_ERROR.
		mRC = null;
		if(mUpdateResponse != null){
			mUpdateResponse.release();
			mUpdateResponse = null;
		}
		// Network I/O runs here, so the listener is called from this background thread, not from
		// the caller's thread.
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				getApkInfo();
				if(mPackageName != null && mLocalVersion != null)
				{
					try {
						getNetVersion(mPackageName, mLocalVersion, DEFAULT_TOKEN);
					} catch (RemoteException e) {
						ULog.e(TAG, "getNetVersion exception");
					}
				}
				else
				{
					ULog.e(TAG, "packageName == null || localVersion == null");
				}
				dealWithResponse();
			}
		});
		mThread.start();
	}
	
	/**
	 * Cancel check Update
	 */
	public void cancelCheckUpdate(){
		// The thread may still run to the end; with the listener cleared, dealWithResponse only
		// logs.
		mListener = null;
		if(mThread != null)
		{
			mThread.interrupt();
			mThread = null;
		}
	}
	/**
	 * Return result to caller based on rc
	 */
	private void dealWithResponse()
	{
		ULog.i(TAG, "dealWithResponse");
		// Read once: cancelCheckUpdate() or release() may clear mListener from another thread.
		IUpdateListener listener = mListener;
		if(listener == null)
			ULog.i(TAG, "listener==null");
		else if(mRC != null && (ResultType.UPDATE +"").equalsIgnoreCase(mRC))
		{
			if(mUpdateResponse != null){
				ULog.i(TAG, "listener.onResult(ResultType.UPDATE, updateResponse);");
				listener.onResult(ResultType.UPDATE, mUpdateResponse);
			}else{
				listener.onResult(ResultType.NO_UPDATE, null);
				ULog.i(TAG, "listener.onResult(ResultType.NO_UPDATE, null);");
			}
		}else{
			listener.onResult(ResultType.UPDATE_ERROR, null);
			ULog.i(TAG, "listener.onResult(ResultType.UPDATE_ERROR, null);");
		}
	}

	
	/**
	 * Start the update process: open an installed market,
	 * otherwise download the APK and install it
	 */
	public void update()
	{
		ULog.i(TAG, "update");
		// Returns without any listener call unless external storage is mounted, read-write or
		// read-only.
		if(!isSDCardAvailable()){
			ULog.e(TAG, "sdcard not available return");
			return;
		}
		// A prior check must have found an update, since parse creates the response only when rc
		// is "0".
		if(mUpdateResponse == null){
			ULog.e(TAG, "mUpdateResponse==null");
			return;
		}
		ArrayList<String> marketLst = mUpdateResponse.getMarketList();
		boolean bInstalled = false;
		if(marketLst!=null && marketLst.size()>0){
			String installedMarket = null;
			String marketName =null;
			// Markets are tried in the order the server listed them, and the first one installed
			// is used.
			for(int i=0; i<marketLst.size(); i++){
				marketName = marketLst.get(i);
				bInstalled = checkAPKInstalled(marketName);
				if(bInstalled){
					ULog.d(TAG, marketName + " is installed");
					installedMarket = marketName;
					break;
				}else{
					ULog.e(TAG, marketName + " is not installed");
				}
			}
			// If that market cannot show the details page, the code falls through to the direct
			// download.
			if(installedMarket != null && runActivity(installedMarket)){
				return;
			}
		}
		ULog.d(TAG, "Try to download update APK from examplevendor");
		if(mUpdateResponse.getDownloadUri() == null){
			ULog.e(TAG, "downloadUri==null");
			return;
		}
		// Download and install run off the caller's thread. downloadFile reports failure through
		// onFailed and progress through onProgress.
		final Thread updateThread = new Thread(new Runnable(){
			@Override
			public void run() {
				boolean bSuc = downloadFile(mUpdateResponse.getDownloadUri());
				if(bSuc){
					if(mFile != null && mFile.exists()){
						install();
					}else{
						ULog.e(TAG, "Download file Error");
					}
				}
			}
		});
		updateThread.start();
	}
	
	/**
	 * Check if the specified app is installed
	 * @param packageName
	 * @return true if installed, else return false,
	 */
	private boolean checkAPKInstalled(String packageName){
		boolean bRet = false;
		if(packageName != null){
			try{
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// and this method then returns false.
				PackageInfo pInfo = mActivity.getPackageManager().
						getPackageInfo(packageName, 0);
				if(pInfo != null)
					bRet = true;
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
		}
		return bRet;
	}
	
	/**
	 * Open this app's page in the given market app
	 * @param packageName
	 * @return true: start activity success, false: start activity failed
	 */
	private boolean runActivity(String packageName){
		boolean bRet = false;
		if(packageName != null){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
			intent.setPackage(packageName);
			List<ResolveInfo> list = mActivity.getPackageManager().
					queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Checks first that an activity resolves, because startActivity throws when no
			// activity matches.
			if(list.size()>0){
				ULog.i(TAG, packageName + " support Intent.ACTION_VIEW, try to startActivity");
				mActivity.startActivity(intent);
				bRet = true;
			}else{
				ULog.e(TAG, packageName + " not support Intent.ACTION_VIEW!");
			}
		}
		return bRet;
	}
	/**
	 * 
	 * @param bIsShow: Whether to show the log, true to show the log, false for no log output
	 */
	public static void setLogShow(boolean bIsShow){
		ULog.bLog = bIsShow;
	}
	/**
	 * To set a file with permissions
	 * @param permission:
	 * @param path
	 */
	private static void chmod(String permission, String path) {
	    try {
	      // exec starts the process and returns without waiting for it. An IOException is only
	      // logged.
	      String command = "chmod " + permission + " " + path;
	      Runtime runtime = Runtime.getRuntime();
	      runtime.exec(command);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	 }
	
	/**
	 * update server
	 * @param path
	 */
	public static void setUpdateServerPath(String path){
		if(path != null)
			UPDATE_SERVER_PATH = "http://"+path+"/osm-common/osmcommon?";
	}
	
	/**
	 * get whether the sdcard is valid
	 */
	private boolean isSDCardAvailable(){
		boolean bRet = false;
		String sdState = Environment.getExternalStorageState(); 
		// A read-only mount counts as available too.
		if (Environment.MEDIA_MOUNTED.equals(sdState))             { 
		    // We can read and write the media 
			bRet = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) { 
		    // We can only read the media 
			bRet = true;
		} 
		return bRet;
	}
	/**
	 * request parameter
	 */
	public class UpdateRequestParameter{
		/**
		 * Key names for the query strings built by getNetVersion and getNetVersionEx.
		 */
		public static final String METHOD = "method";
		public static final String APP_NAME = "app_name";
		public static final String APP_VERSION = "app_version";
		public static final String TOKEN = "token";
		public static final String APP_KEY = "appkey";
		public static final String PARSER_APK_ID = "app_id";
		public static final String PARSER_PACKAGE_NAME_LIST = "app_namelist";
		public static final String PARSER_APK_VERSION_LIST = "app_versionlist";
		public static final String CHIPSETCORE = "chipsetCore";
		public static final String CHIPSETMODEL = "chipsetModel";
		public static final String CHIPSETVERSION = "chipsetVersion";
		public static final String SDK_VERSION = "sdkVersion";
		public static final String LANGCODE = "langCode";
		public static final String APKSOURCE = "apkSource";
	}
	/**
	 * result types passed to IUpdateListener.onResult
	 */
	public static class ResultType {
		/** has update*/
		public static final int UPDATE = 0;
		/** is the latest version*/
		public static final int NO_UPDATE = 1;
		/** invoke interface error*/
		public static final int UPDATE_ERROR = 2;
		/** parser response*/
		public static final int UPDATE_PARSER = 3;	
	}
	/**
	 * response tag
	 */
	private class ResponseTag{
		/**
		 * Element and attribute names read by both response parsers.
		 */
		public static final String RESPONSE = "response";
		public static final String RC = "rc";
		public static final String APK_VERSION = "apk_version";
		public static final String URI = "uri";
		public static final String MARKET = "market";
		public static final String NAME = "name";
		public static final String APK_VERSION_CODE = "apk_versionCode";
		public static final String CHANGE_LOG = "apk_updateDesc";
		public static final String NOTIFY="notify";
		public static final String NOTIFYID="notifyid";
		public static final String NOTIFYLEVEL="level";
		public static final String NOTIFYMESSAGE="message";
	}
	/**
	 * parse xml results
	 *
	 */
	private class UpdateParse{
		
		public String version = null;
		private String versionCode = null;
		private String changeLog = null;

		/**
		 * Fills the outer instance's mRC and mUpdateResponse from the XML reply. Each field setter
		 * checks mUpdateResponse, so fields are stored only after a response element with rc "0"
		 * has been seen.
		 */
		public void parse(HttpResponse httpResponse)
		{
			ULog.i(TAG, "parse()");
			String sUri = null;
			String notifyid = null;
			String level = null;
			String message = null;
			HttpEntity httpEntity = null;
			try{
				httpEntity = httpResponse.getEntity();
				InputStream in = httpEntity.getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser pullParser = factory.newPullParser();
				pullParser.setInput(in, "UTF-8");
				int event = pullParser.getEventType();
				while(event != XmlPullParser.END_DOCUMENT){
					String nodeName = pullParser.getName();
					switch(event){
					case XmlPullParser.START_TAG:
						if(nodeName.equals(ResponseTag.RESPONSE)){
							// A new UpdateResponse is created only when rc is "0". For any other
							// rc it stays null, as checkUpdate left it.
							mRC = pullParser.getAttributeValue(null, ResponseTag.RC).toString();
							if((ResultType.UPDATE+"").equalsIgnoreCase(mRC)){
								if(mUpdateResponse != null){
									mUpdateResponse.release();
									mUpdateResponse = null;
								}
								mUpdateResponse = new UpdateResponse();
							}
						}
						else if(nodeName.equals(ResponseTag.URI)){
							sUri = pullParser.nextText();
							if(sUri != null && mUpdateResponse != null){
								mUpdateResponse.setDownloadUri(sUri);
								ULog.i(TAG, "Network downloadURL=" + sUri);
							}
						}
						else if(nodeName.equals(ResponseTag.APK_VERSION)){
							version = pullParser.nextText();
							if(version != null && mUpdateResponse != null)
								mUpdateResponse.setVersionName(version);
						}
						else if(nodeName.equals(ResponseTag.APK_VERSION_CODE)){
							versionCode = pullParser.nextText();
							if(versionCode != null && mUpdateResponse != null)
								mUpdateResponse.setVersionCode(versionCode);
						}
						else if(nodeName.equals(ResponseTag.CHANGE_LOG)){
							changeLog = pullParser.nextText();
							if(changeLog != null && mUpdateResponse != null)
								mUpdateResponse.setChangeLog(changeLog);
						}
						else if(nodeName.equals(ResponseTag.NOTIFY)){
							// The notify element carries its id and level as attributes; the text
							// comes from a separate message element.
							notifyid = pullParser.getAttributeValue(null, ResponseTag.NOTIFYID).toString();
							if(notifyid != null && mUpdateResponse != null){
								mUpdateResponse.setNotifyId(notifyid);
							}
							level = pullParser.getAttributeValue(null, ResponseTag.NOTIFYLEVEL).toString();
							if(level != null && mUpdateResponse != null){
								mUpdateResponse.setNotifyLevel(level);
							}
						}
						else if(nodeName.equals(ResponseTag.NOTIFYMESSAGE)){
							message = pullParser.nextText();
							if(message != null && mUpdateResponse != null){
								mUpdateResponse.setNotifyMessage(message);
							}
						}
						else if(nodeName.equals(ResponseTag.MARKET)){
							// Each market element appends one name, building the ordered list that
							// update() tries.
							String mkTName = pullParser.getAttributeValue(null, ResponseTag.NAME).toString();
							if(mkTName != null && mUpdateResponse != null){
								mUpdateResponse.setMarketList(mkTName);
							}
						}
					case XmlPullParser.END_DOCUMENT:
						break;
					}
					event = pullParser.next();
				}
			}
			catch(Exception e){
				// Errors are only logged. Whatever mRC and fields were set before the error stay
				// in place and decide the result.
				e.printStackTrace();
			}
		}
	}
	
}
