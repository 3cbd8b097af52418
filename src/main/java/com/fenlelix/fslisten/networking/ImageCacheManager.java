package com.fenlelix.fslisten.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.fenlelix.fslisten.networking.util.ListenLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.OutputStream;

/**
 * Volley image loader whose cache is a disk LRU cache under the app files directory. An image is
 * stored under the hash code of its URL, so its file is "hash.0" in the cache folder.
 */
public class ImageCacheManager implements ImageLoader.ImageCache {

	/**
	 * Built on first use, but nothing works until init has run.
	 */
	private static ImageCacheManager instance;
	private DiskLruCache mDiskCache;
	private CompressFormat mCompressFormat;
	private int mQuality;
	private ImageLoader mImageLoader;

	private ImageCacheManager() {
	}

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public void init(Context context, String uniqueName, int cacheSize, CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mQuality = quality;
		try {
			// The path is built without a separator, so uniqueName must begin with one. Otherwise
			// the folder sits beside the files directory, not inside it. Each key holds one file
			// (index 0). If opening fails, mDiskCache stays null and the cache reads and writes
			// nothing.
			mDiskCache = DiskLruCache.open(new File(context.getFilesDir().getPath() + uniqueName), 1, 1, cacheSize);
		} catch (Exception e) {
			ListenLog.e("ImageCacheManager", "Disk cache not opened", e);
		}
		// RequestManager.init must have run first, or the loader gets a null queue.
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), this);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Volley's key is the URL behind a size marker such as "#W0#H0#S3"; the file is named by the
	 * URL alone.
	 */
	private String getFileKey(String cacheKey) {
		return Integer.toString(cacheKey.replaceFirst("^#W\\d+#H\\d+(#S\\d+)?", "").hashCode());
	}

	@Override
	public Bitmap getBitmap(String url) {
		if (mDiskCache == null) {
			return null;
		}
		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(getFileKey(url));
			if (snapshot != null) {
				try {
					// decodeStream returns null when the stored bytes are not an image; the
					// snapshot is closed either way.
					return BitmapFactory.decodeStream(snapshot.getInputStream(0));
				} finally {
					snapshot.close();
				}
			}
		} catch (Exception e) {
			ListenLog.e("ImageCacheManager", "Image not read from disk", e);
		}
		return null;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (mDiskCache == null) {
			return;
		}
		try {
			DiskLruCache.Editor editor = mDiskCache.edit(getFileKey(url));
			if (editor != null) {
				OutputStream out = editor.newOutputStream(0);
				boolean written = bitmap.compress(mCompressFormat, mQuality, out);
				// The stream is closed before commit. A failed compress aborts the edit, so no
				// half-written entry becomes readable.
				out.close();
				if (written) {
					editor.commit();
				} else {
					editor.abort();
				}
				// Flushing writes the journal, so the entry survives a process restart.
				mDiskCache.flush();
			}
		} catch (Exception e) {
			ListenLog.e("ImageCacheManager", "Image not written to disk", e);
		}
	}
}
