/*
 * Saves an episode's feed fields in the downloads table and reads them back as adapter rows in
 * download order. On reading, it adds a day and month taken from the text date; rows are removed
 * by url. Its one lazily made instance uses the shared DatabaseHelper.
 */
package com.fenlelix.fslisten.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlelix.fslisten.adapter.DownloadsAdapter.DownloadItem;
import com.fenlelix.fslisten.networking.model.RssModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Episodes downloaded for offline use, in the order they were downloaded.
 */
public class DownloadedDAO {

	private static DownloadedDAO instance;
	private DatabaseHelper mHelper = DatabaseHelper.getInstance();

	public static synchronized DownloadedDAO getInstance() {
		if (instance == null) {
			instance = new DownloadedDAO();
		}
		return instance;
	}

	public void addDownloadedAudio(RssModel.Item item) {
		ContentValues values = new ContentValues();
		values.put("url", item.getUrl());
		values.put("title", item.getTitle());
		values.put("duration", item.getDuration());
		values.put("pub_date", item.getPubDate());
		values.put("root_show_title", item.getRootShowTitle());
		values.put("root_url", item.getRootUrl());
		values.put("img_medium", item.getImgMedium());
		values.put("img_blur", item.getImgBlur());
		values.put("link", item.getLink());
		// Url is unique, so downloading an episode again replaces the old row; the new row gets a
		// higher _id and moves to the end of the list.
		mHelper.getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Day and month come from the "EEE, dd MMM yyyy HH:mm:ss z" publish date.
	 */
	public List<DownloadItem> getDownloads() {
		List<DownloadItem> items = new ArrayList<DownloadItem>();
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT url, title, duration, pub_date, root_show_title, root_url,"
				+ " img_medium, img_blur, link FROM downloads ORDER BY _id", null);
		try {
			while (cursor.moveToNext()) {
				DownloadItem item = new DownloadItem();
				item.setUrl(cursor.getString(0));
				item.setTitle(cursor.getString(1));
				item.setDuration(cursor.getString(2));
				item.setPubDate(cursor.getString(3));
				item.setRootShowTitle(cursor.getString(4));
				item.setRootUrl(cursor.getString(5));
				item.setImgMedium(cursor.getString(6));
				item.setImgBlur(cursor.getString(7));
				item.setLink(cursor.getString(8));
				// For "Fri, 11 Dec 2026 16:00:00 EST" the parts are "Fri,", "11", "Dec", …, giving
				// day "11" and month "Dec". A null date, or one with fewer than three parts,
				// leaves both unset.
				String[] pubDateSplit = item.getPubDate() == null ? new String[0] : item.getPubDate().split(" ");
				if (pubDateSplit.length > 2) {
					item.setDay(pubDateSplit[1]);
					item.setMonth(pubDateSplit[2]);
				}
				items.add(item);
			}
		} finally {
			// Closed in finally so a failing row read does not leak the cursor.
			cursor.close();
		}
		return items;
	}

	public void removeDownload(String url) {
		mHelper.getWritableDatabase().delete("downloads", "url = ?", new String[] { url });
	}
}
