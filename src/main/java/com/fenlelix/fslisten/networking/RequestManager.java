package com.fenlelix.fslisten.networking;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, created once by the Application.
 */
public class RequestManager {

	/**
	 * Null until init runs; callers reading it earlier get null.
	 */
	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		// Each call builds a new queue in place of the old one, so it is meant to run once, from
		// the Application.
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
