/*
 * Stores favorite shows in the favorites table, one row per title, stamped with the current time
 * when added. That stamp doubles as the favorite flag. AudioListenedDAO finds a favorite's title
 * through the row's _id. The lone instance is made lazily and shares the DatabaseHelper.
 */
package com.fenlelix.fslisten.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorite shows, keyed by title, each with the show's feed url and the time it was favorited.
 */
public class FavoritesDAO {

	private static FavoritesDAO instance;
	private DatabaseHelper mHelper = DatabaseHelper.getInstance();

	public static synchronized FavoritesDAO getInstance() {
		if (instance == null) {
			instance = new FavoritesDAO();
		}
		return instance;
	}

	public List<Favorite> getFavorites() {
		List<Favorite> favorites = new ArrayList<Favorite>();
		// Title is not read, so each Favorite carries only its row id, feed url and time, in
		// insertion order.
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT _id, url, favorited_on FROM favorites ORDER BY _id", null);
		try {
			while (cursor.moveToNext()) {
				favorites.add(new Favorite(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
			}
		} finally {
			cursor.close();
		}
		return favorites;
	}

	public boolean isFavorited(String title) {
		return getFavoritedOnDate(title) > 0;
	}

	/**
	 * Returns 0 when the title is not a favorite.
	 */
	public long getFavoritedOnDate(String title) {
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT favorited_on FROM favorites WHERE title = ?", new String[] { String.valueOf(title) });
		try {
			// No row means no favorite. A time stamped by addFavorite is milliseconds since the
			// epoch, so it is above 0.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void addFavorite(String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("favorited_on", System.currentTimeMillis());
		// A title already present is replaced: the row gets a new _id and a fresh time, and moves
		// to the end of getFavorites.
		mHelper.getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeFavorite(String title) {
		mHelper.getWritableDatabase().delete("favorites", "title = ?", new String[] { String.valueOf(title) });
	}

	public static class Favorite {
		private long mId;
		private String mUrl;
		private long mFavoritedOnDate;

		public Favorite(long id, String url, long favoritedOnDate) {
			mId = id;
			mUrl = url;
			mFavoritedOnDate = favoritedOnDate;
		}

		public long getId() {
			return mId;
		}

		public String getUrl() {
			return mUrl;
		}

		public long getFavoritedOnDate() {
			return mFavoritedOnDate;
		}
	}
}
