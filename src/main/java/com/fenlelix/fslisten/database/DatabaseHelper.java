/*
 * Opens the app's single SQLite database and creates its three tables the first time it is opened.
 * Every DAO shares this one lazily made instance, which is built on the application context so it
 * holds no activity.
 */
package com.fenlelix.fslisten.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlelix.fslisten.FenleLixApplication;

/**
 * The app's one database: favorite shows, listened episodes and downloaded episodes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fslisten.db";
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper(FenleLixApplication.getInstance());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Title is unique, so re-adding a favorite through a replacing insert gives it a new row
		// with a new _id and time.
		db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE, url TEXT, favorited_on INTEGER)");
		// The unique url is what lets the DAO's replacing insert overwrite a replayed episode
		// instead of duplicating it.
		db.execSQL("CREATE TABLE audio_listened (_id INTEGER PRIMARY KEY AUTOINCREMENT, root_title TEXT, url TEXT UNIQUE, publish_date INTEGER)");
		// Dates here are kept as the feed's text, unlike the millisecond integers in the other two
		// tables.
		db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, title TEXT, duration TEXT, pub_date TEXT,"
				+ " root_show_title TEXT, root_url TEXT, img_medium TEXT, img_blur TEXT, link TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
