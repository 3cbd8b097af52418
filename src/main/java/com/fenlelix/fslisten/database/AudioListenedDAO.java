/*
 * Keeps played episodes in the audio_listened table. It answers whether a url was played and how
 * many of a favorite show's episodes were played after a given time. Its one lazily made instance
 * writes through the shared DatabaseHelper singleton.
 */
package com.fenlelix.fslisten.database;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Episodes the user has played, with their show's title and publish time.
 */
public class AudioListenedDAO {

	private static AudioListenedDAO instance;
	private DatabaseHelper mHelper = DatabaseHelper.getInstance();

	public static synchronized AudioListenedDAO getInstance() {
		if (instance == null) {
			instance = new AudioListenedDAO();
		}
		return instance;
	}

	public void addAudioListened(String rootTitle, String url, long publishDate) {
		ContentValues values = new ContentValues();
		values.put("root_title", rootTitle);
		values.put("url", url);
		values.put("publish_date", publishDate);
		// The url column is unique, so playing an episode again replaces its row rather than
		// adding a second one.
		mHelper.getWritableDatabase().insertWithOnConflict("audio_listened", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean isAudioListened(String url) {
		return DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), "audio_listened", "url = ?", new String[] { String.valueOf(url) }) > 0;
	}

	/**
	 * Counts the listened episodes of the favorite's show published after the given time.
	 */
	public int findAudioListenedStartingFrom(long favoriteId, long date) {
		// The date test is strict: an episode published exactly at the given time is not counted.
		return (int) DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), "audio_listened",
				"root_title = (SELECT title FROM favorites WHERE _id = ?) AND publish_date > ?",
				new String[] { String.valueOf(favoriteId), String.valueOf(date) });
	}
}
