package com.fenlelix.fslisten;

import android.app.Application;
import android.graphics.Bitmap;

import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.RequestManager;
import com.fenlelix.fslisten.networking.util.AlarmUtil;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Main Application class
 * All Application specific functionality that needs to be available
 * for all Activities and Fragments should be added here.
 */
public class FenleLixApplication extends Application {

	private static FenleLixApplication application;
	
	/**
	 * Sized in bytes: 1024 * 1024 * 250 = 262,144,000, which still fits in an int.
	 */
	private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 250; // 250 MB
	private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	private static int DISK_IMAGECACHE_QUALITY = 100; // PNG is lossless so quality is ignored but must be provided
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		application = this;
		
		init();
		
		// Register the Spoledge stream handler for the icy protocol
		try {
			// The JVM accepts a stream handler factory only once per process and throws an Error
			// on a second call, so a Throwable is caught and the app keeps running.
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// Returning null for every other protocol makes URL fall back to its built-in
					// handlers for http, https and the rest.
					URLStreamHandler res = null;
					if ("icy".equals(protocol)) {
						res = new IcyURLStreamHandler();
					}
					return res;
				}
				
			});
		} catch( Throwable tr ) {
			tr.printStackTrace();
		}
	}
	
	public static FenleLixApplication getInstance(){
	    return application;
	}
	
	/**
	 * The request manager is set up before the image cache, and the alarm is started last.
	 */
	private void init(){
		// App and Context specific logic
		RequestManager.init(this);
		createImageCache();
		
		// Alarm manager
		AlarmUtil.startAlarm(this);
	}

	private void createImageCache(){
		ImageCacheManager.getInstance().init(this,
				"/fs_offline/images",
				DISK_IMAGECACHE_SIZE,
				DISK_IMAGECACHE_COMPRESS_FORMAT,
				DISK_IMAGECACHE_QUALITY);
	}
}
