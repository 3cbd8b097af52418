/*
 * Schedules or cancels a repeating wake-up broadcast to the AutomaticallyDownload receiver.
 * startAlarm schedules only when the "autoDownloadPrefKey" preference is true, while stopAlarm
 * cancels whatever is set. Both build the same PendingIntent, with request code 0 and the same
 * component, so the cancel matches the alarm that start registered.
 */
package com.fenlelix.fslisten.networking.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fenlelix.fslisten.networking.AutomaticallyDownload;

import java.util.Calendar;

public class AlarmUtil {
	
	private static final int HOURS = 5;
	/**
	 * 60 * 60 * 1000 * 5 = 18,000,000 ms, which is five hours and fits in an int.
	 */
	private static final int REPEAT_INTERVAL = 60 * 60 * 1000 *HOURS;
	
	public static void startAlarm (Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean lastAutoDownloadToggleState = sharedPreferences.getBoolean("autoDownloadPrefKey", false);
    	if(lastAutoDownloadToggleState){
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AutomaticallyDownload.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			Calendar calendar = Calendar.getInstance();
			// The Calendar only serves to add milliseconds. The first trigger is elapsedRealtime
			// plus five hours on the ELAPSED_REALTIME clock, and later triggers come every five
			// hours.
			calendar.setTimeInMillis(SystemClock.elapsedRealtime());
			calendar.add(Calendar.MILLISECOND, REPEAT_INTERVAL);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, calendar.getTimeInMillis(), REPEAT_INTERVAL, pi);
    	}
	}

	public static void stopAlarm (Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AutomaticallyDownload.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		am.cancel(pi);
	}
}
