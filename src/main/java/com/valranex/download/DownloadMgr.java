/*
 * Places NES game files in a folder on external storage, either by downloading a URL through
 * DownloadManagerPro or by copying a bundled asset, and reports the outcome to script callbacks
 * through NActivity.callJS. The single instance from instance() must have init() called before
 * downloadFile, because init builds both the storage path and the download manager. Each download
 * is tracked in a map from task id to DownloadState: downloadFile fills it, the listener methods
 * read it, and completion removes the entry. storagePath throws IllegalArgumentException for names
 * whose canonical path leaves the storage folder.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import nem.game.NActivity;
import nem.game.NEmu;

import org.json.JSONObject;

/**
 * Manage Download Files and Copy from assets
 * To folder Storage Emu
 */
public class DownloadMgr implements DownloadManagerListener {
    public static final String DOWNLOAD_TAG = "StorageNES";
    public static final String DOWNLOAD_FOLDER = "/"+DOWNLOAD_TAG+"/";
    /**
     * Passed to dm.init together with the storage folder and this listener.
     */
    private static final int MAX_FILE_DOWNLOAD = 10;
    
    private static DownloadMgr _inst;
    private DownloadManagerPro dm = null;
    private String folderStorage = "";
    
    private String startCB = "";
    private String progressCB = "";
    private String successCB = "";
    private String failCB = "";
    
    /**
     * Keys are addTask ids widened to long to match the listener callbacks. An Integer key would
     * never equal the Long id passed to get, so the lookup would miss.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long,DownloadState> downloads = new HashMap<Long, DownloadState>();
    
    /**
     * Creates the instance on first use but does not call init; callers must do that separately.
     */
    public static DownloadMgr instance()
    {
    	if(_inst==null)_inst = new DownloadMgr();
    	return _inst;
    }
    
    public void init()
    {
    	Log.i(DOWNLOAD_TAG, "init Downloader");
    	// The folder ends in "/StorageNES/", so storagePath can append file names directly.
    	folderStorage = Environment.getExternalStorageDirectory().getAbsolutePath()+DOWNLOAD_FOLDER;
    	dm = new DownloadManagerPro(NActivity.instance.getApplicationContext());
    	dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
    }
    
    /**
     * Each argument names a script function that callJS invokes; all four stay empty until this is
     * called.
     */
    public void setCallback(String _startCB, String _progressCB, String _successCB, String _failCB)
    {
    	startCB = _startCB;
    	progressCB = _progressCB;
    	successCB = _successCB;
    	failCB = _failCB;
    }
    
    public void openGame(String gameName) {
    	if(isGameExists(gameName)) {
    		NEmu.instance().openGame(getGamePath(gameName));
    	}
    }
    
    public void downloadGame(String gameName, String gameUrl)
    {
    	if(isGameDownload(gameUrl)) { 
    		downloadFile(gameName, gameUrl);
    	}
    	else {
    		moveFile(gameName, gameUrl);
    	}
    }
    
    public void downloadFile(String gameName, String url)
    {
    	Log.i(DOWNLOAD_TAG, "DownloadFile " + gameName + " : " + url);
    	try {
    		// Called only to validate the name; the path is discarded. A rejected name reports
    		// failure before any task is created.
    		getGamePath(gameName);
    	} catch (IllegalArgumentException e) {
    		failDownloadCB(gameName);
    		return;
    	}
    	int id = dm.addTask(gameName, url, true, true);
    	DownloadState s = new DownloadState(gameName, url);
    	// The state is registered before startDownload so OnDownloadStarted can find it by id.
    	downloads.put((long) id, s);
    	try {
			dm.startDownload(id);
			Log.i(DOWNLOAD_TAG, "StartDownload " + id + " | " + s.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// Drops the entry so a task that failed to start leaves nothing in the map.
			downloads.remove((long) id);
			failDownloadCB(gameName);
		}
    }
    
    public void moveFile(String gameName, String url)
    {
    	Log.i(DOWNLOAD_TAG, "MoveFile " + gameName + " : " + url);
    	try {
    		// Any exception, including a rejected name from getGamePath, ends in the fail
    		// callback. The game opens only after a successful copy.
    		if(copyAsset(NActivity.instance.getAssets(), url, getGamePath(gameName))) {
    			NEmu.instance().openGame(getGamePath(gameName));
    		}
    		else
    		{
    			failDownloadCB(gameName);
    		}
    	}
    	catch (Exception e) {
    		failDownloadCB(gameName);
    	}
    }
    
    public String getFolderStorage() {
    	return folderStorage;
    }
    
    public String getGamePath(String gameName) {
    	return storagePath(gameName + ".nes");
    }
    
    public String getGameSlotPath(String gameName, String slot) {
    	return storagePath(gameName + "_" + slot + ".bin");
    }
    
    public String getGameImageSlotPath(String gameName, String slot) {
    	return storagePath(gameName + "_" + slot + ".png");
    }
    
    /**
     * Example: with folder "/sdcard/StorageNES/", the name "../x.nes" canonicalizes outside the
     * base and throws. The separator appended to the base stops a sibling such as
     * "/sdcard/StorageNESX" from passing the prefix test. A failed canonicalization also throws.
     */
    private String storagePath(String fileName) {
    	String path = folderStorage + fileName;
    	try {
    		String basePath = new File(folderStorage).getCanonicalPath() + File.separator;
    		if (new File(path).getCanonicalPath().startsWith(basePath)) {
    			return path;
    		}
    	} catch (IOException e) {
    		// fall through
    	}
    	throw new IllegalArgumentException("Invalid file name: " + fileName);
    }
    
    /**
     * Returns false for a rejected name rather than propagating the exception.
     */
    public boolean isGameExists(String gameFile)
    {
    	try {
    		return new File(getGamePath(gameFile)).exists();
    	} catch (IllegalArgumentException e) {
    		return false;
    	}
    }
    
    public boolean isGameDownload(String gameUrl) {
    	return gameUrl.indexOf("http")>-1;
    }
    
    public void startDownloadCB(String key) {
		NActivity.instance.callJS(startCB, key);
	}
    
    /**
     * Sends JSON of the form {"id":key,"per":per}. Any exception is swallowed, so a failed
     * progress report never interrupts the download.
     */
    public void progressDownloadCB(String key, double per) {
    	try {
    	JSONObject j = new JSONObject();
    	j.put("id", key);
    	j.put("per", per);
		NActivity.instance.callJS(progressCB, j.toString());
    	} catch(Exception e) {}
	}
    
    public void successDownloadCB(String key, String gameUrl)
    {
   		NActivity.instance.callJS(successCB, key);
    }
    
    public void failDownloadCB(String key)
    {
   		NActivity.instance.callJS(failCB, key);
    }
    
    /**
     * Returns false on any exception after closing whichever streams were opened. An existing file
     * at toPath is overwritten.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
    	Log.i(DOWNLOAD_TAG, "Copy assest " + fromAssetPath + " -> " + toPath);
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = assetManager.open(fromAssetPath);
	      (new File(toPath)).createNewFile();
	      out = new FileOutputStream(toPath);
	      copyFile(in, out);
	      in.close();
	      out.flush();
	      out.close();
	      return true;
	    } catch(Exception e) {
	    	  e.printStackTrace();
	    	  try { if (in != null) in.close(); } catch (IOException ignored) {}
	    	  try { if (out != null) out.close(); } catch (IOException ignored) {}
	        return false;
	    }   
	}
    
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
    	byte[] buffer = new byte[1024];
    	int read;
    	// Reads 1024-byte chunks until read returns -1, writing only the bytes actually read.
    	while((read = in.read(buffer)) != -1){
    	  out.write(buffer, 0, read);
    	}
	}

    // ======= DOWNLOAD CALLBACK ======= //

	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs " + downloads.toString());
		// Fetches the state registered in downloadFile and reports the start with the id it
		// stores.
		DownloadState s = downloads.get(taskId);
		startDownloadCB(s.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);
		DownloadState s = downloads.get(taskId);
		// Caches the latest percentage in the state before forwarding it.
		s.per = percent;
		progressDownloadCB(s.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);
		// Fires the success callback, then removes the entry so the map holds only tasks still in
		// progress.
		DownloadState s = downloads.get(taskId);
		successDownloadCB(s.id, s.url);
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);
	}
}
