/*
 * Static pass-throughs to android.util.Log, one per level, forwarding the tag, the message and an
 * optional exception unchanged. Only the info, error and debug levels have an exception overload.
 */
package com.fenlelix.fslisten.networking.util;

import android.util.Log;

public class ListenLog {
		
	public static void i(String tag, String string) {
		Log.i(tag, string);
	}
	
	public static void i(String tag, String string, Exception e) {
		Log.i(tag, string, e);
	}
	
	public static void e(String tag, String string) {
		Log.e(tag, string);
	}
	
	public static void e(String tag, String string, Exception e) {
		Log.e(tag, string, e);
	}
	
	public static void d(String tag, String string) {
		Log.d(tag, string);
	}
	
	public static void d(String tag, String string, Exception e) {
		Log.d(tag, string, e);
	}
	
	public static void v(String tag, String string) {
		Log.v(tag, string);
	}
	
	public static void w(String tag, String string) {
		Log.w(tag, string);
	}
}
