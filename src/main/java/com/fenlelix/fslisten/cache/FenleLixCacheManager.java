package com.fenlelix.fslisten.cache;

import android.content.Context;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.database.DownloadedDAO;
import com.fenlelix.fslisten.networking.model.RssModel.Item;
import com.fenlelix.fslisten.networking.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Lazily created singleton; files are stored under the app files directory, named by
 * url.hashCode(), so two URLs with the same hash share one file.
 */
public class FenleLixCacheManager {
	
	public static final int RESOURCE_TYPE_DATA = 0;
	public static final int RESOURCE_TYPE_AUDIO = 1;
	public static final String DATA_CACHE_FOLDER = "/fs_offline/data";
	public static final String IMAGES_CACHE_FOLDER = "/fs_offline/images";
	public static final String AUDIO_CACHE_FOLDER = "/fs_offline/audio";
	public static final int MAX_CACHE_BYTES = 500000000;
	
	/**
	 * Maps URL to a percent string while downloading; Hashtable is used because download threads
	 * and the UI poll it at the same time.
	 */
	private Map<String, String> listOfElementsBeingCached = new Hashtable<String, String>();
	private static FenleLixCacheManager instance;
	
	private FenleLixCacheManager() {}
	
	public synchronized static FenleLixCacheManager getInstance() {
		if(instance == null)
			instance = new FenleLixCacheManager();
		
		return instance;
	}
	
	/*
	 * Downloads the resource into its cache folder and returns an InputStream of the stored file,
	 * or null if there is no stored file.
	 */
	public InputStream getResource(String url, int resourceType) throws IOException {
		Context context = FenleLixApplication.getInstance();
		 
		String resourceTypeFolder;
		
		switch(resourceType) {
			case RESOURCE_TYPE_DATA:
				resourceTypeFolder = DATA_CACHE_FOLDER;
			break;
			case RESOURCE_TYPE_AUDIO:
				resourceTypeFolder = AUDIO_CACHE_FOLDER;
			break;
			default:
				resourceTypeFolder = DATA_CACHE_FOLDER;
		}
		
		String folderPath = new StringBuilder(context.getFilesDir().getAbsolutePath()).append(resourceTypeFolder).toString();
		// The tmpFile path is the same one rebuilt below, so the returned stream reads what was
		// just written.
		File tmpFile = new File(new StringBuilder(folderPath).append(File.separator).append(url.hashCode()).toString());
		
		try{
			// This call downloads again and overwrites the stored file every time; a failure is
			// only logged, and any earlier copy is returned. A copy that fails partway is deleted,
			// so nothing is returned then.
			downloadAndWriteFile(url, folderPath, tmpFile);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		File cachedFile = new File(new StringBuilder(context.getFilesDir().getAbsolutePath()).append(resourceTypeFolder).append(File.separator).append(url.hashCode()).toString());
		return (cachedFile.exists() ? new FileInputStream(cachedFile) : null);
	}
	
	/*
	 * Returns the absolute path for the saved audio. If there is no saved audio, or it is still being cached,
	 * it returns the URL for said audio.
	 */
	public String getCachedAudioPath(String url) {
		Context context = FenleLixApplication.getInstance();
		String folderPath = new StringBuilder(context.getFilesDir().getAbsolutePath()).append(AUDIO_CACHE_FOLDER).append(File.separator).append(url.hashCode()).toString();
		File tmpAudioFile = new File(folderPath);
		// An entry in the map means the file may be partly written, so the remote URL is used
		// until the download is done.
		return (tmpAudioFile.exists() && !isCachedInProgress(url)) ? tmpAudioFile.getAbsolutePath() : url;
	}
	
	public void downloadAudioFile(Item item) {
		downloadAudioFile(item, false);
	}
	
	/*
	 * Downloads the file, stores it and puts it in the DB marked as downloaded.
	 */
	public void downloadAudioFile(final Item item, boolean synchronous) {
		final String url = item.getUrl();
		// The entry goes in before any thread starts, so isCachedInProgress is already true when
		// this method returns.
		listOfElementsBeingCached.put(url, "0"); // Value tag just for it not to be null;
		if(synchronous)
			handleDownloadAudio(item, url);
		else
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleDownloadAudio(item, url);
				}
				
			}).start();
	}
	
	private void handleDownloadAudio(Item item, String url) {
		try {
			Context context = FenleLixApplication.getInstance();
			String folderPath = new StringBuilder(context.getFilesDir().getAbsolutePath()).append(AUDIO_CACHE_FOLDER).toString();
			File tmpAudioFile = new File(new StringBuilder(folderPath).append(File.separator).append(url.hashCode()).toString());
			// An existing file counts as done and is not downloaded again, and the entry is
			// removed so progress polling stops.
			if(tmpAudioFile.exists()) {
				listOfElementsBeingCached.remove(url);
			} else {
				downloadAndWriteFile(item, url, folderPath, tmpAudioFile);
			}
		} catch(Exception e) {
			listOfElementsBeingCached.remove(url);
			e.printStackTrace();
		}
	}
	
	private void downloadAndWriteFile(String url, String folderPath, File targetFile) throws Exception {
		downloadAndWriteFile(null, url, folderPath, targetFile);
	}
	private void downloadAndWriteFile(final Item item, String url, String folderPath, File targetFile) throws Exception {
		HttpResponse getResponse = HttpUtil.doGet(url);
		// Any status other than 200 writes nothing and removes the map entry.
		if(getResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			HttpEntity getResponseEntity = getResponse.getEntity();
			FileOutputStream fos =  null;
			InputStream is = null;
			boolean written = false;
			
			try{
				File folderFile = new File(folderPath);
				if(!folderFile.exists())
					folderFile.mkdirs();
				
				fos = new FileOutputStream(targetFile);
				is = getResponseEntity.getContent();
				int readDataLength;
				byte[] buffer = new byte[1024];
				// Progress is tracked only for the audio folder, recognized by the folder path.
				if(folderPath.contains(AUDIO_CACHE_FOLDER)) {
					float currentWrittenBytes = 0;
					long contentLength = getResponseEntity.getContentLength();
					while((readDataLength = is.read(buffer, 0, buffer.length)) >= 0) {
						currentWrittenBytes += readDataLength;
						fos.write(buffer, 0, readDataLength);
						// With an unknown length of -1 no percentage is known, so none is posted.
						if(contentLength > 0) {
							int progressValue = (int)(((currentWrittenBytes) / contentLength)*100);
							listOfElementsBeingCached.put(url, Integer.toString(progressValue));
						}
					}
				} else {
					while((readDataLength = is.read(buffer, 0, buffer.length)) >= 0) {
						fos.write(buffer, 0, readDataLength);
					}
				}
				written = true;
			} finally {
				// Either stream is null when opening it failed.
				if(is != null)
					is.close();
				if(fos != null) {
					fos.flush();
					fos.close();
				}
				// A copy that failed partway is deleted and not recorded as downloaded.
				if(!written)
					targetFile.delete();
				listOfElementsBeingCached.remove(url);
				
				if(item != null && written)
					DownloadedDAO.getInstance().addDownloadedAudio(item);
			}
			
		} else
			listOfElementsBeingCached.remove(url);
	}
	
	public boolean isCachedInProgress(String url) {
		return listOfElementsBeingCached.containsKey(url);
	}
	
	public String getCachedProgressFromURL(String url) {
		return listOfElementsBeingCached.get(url);
	}
	
	public boolean checkIfCached(String url, int resourceType) {
		if(resourceType != RESOURCE_TYPE_AUDIO && resourceType != RESOURCE_TYPE_DATA)
			throw new IllegalArgumentException("So far only audio and data files can be checked...");
		
		Context context = FenleLixApplication.getInstance();
		
		String resourceFolder = resourceType == RESOURCE_TYPE_AUDIO ? AUDIO_CACHE_FOLDER : DATA_CACHE_FOLDER;
		String filePath = new StringBuilder(context.getFilesDir().getAbsolutePath()).append(resourceFolder).append(File.separator).append(url.hashCode()).toString();
		File tmpFile = new File(filePath);
		return tmpFile.exists();
	}
	
	
	/*
	 * Will remove the cached file if it exists and isn't being currently cached.
	 * returns false if the file doesn't exist or is still being cached
	 */
	public boolean removeCachedFile(String url, int resourceType) {
		if(resourceType != RESOURCE_TYPE_AUDIO && resourceType != RESOURCE_TYPE_DATA)
			throw new IllegalArgumentException("So far only audio and data files can be deleted...");
		
		Context context = FenleLixApplication.getInstance();
		
		
		
		String filePath = new StringBuilder(context.getFilesDir().getAbsolutePath()).append((resourceType == RESOURCE_TYPE_AUDIO ? AUDIO_CACHE_FOLDER : DATA_CACHE_FOLDER)).append(File.separator).append(url.hashCode()).toString();
		File tmpFile = new File(filePath);
		boolean fileExists = tmpFile.exists();
		// A file still being written is never deleted; that case reports false just like a missing
		// file.
		if(fileExists && !isCachedInProgress(url)) {
			tmpFile.delete();
			return true;
		} else
			return false;
	}
}
