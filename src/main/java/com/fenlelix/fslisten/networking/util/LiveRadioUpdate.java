/*
 * Polls a calendar JSON feed once a minute for the next scheduled show and announces it within the
 * app. A singleton owns one Timer. Each tick parses the feed with Gson, takes the first entry,
 * looks up a poster by title, pulls a time string from the content, and sends a local broadcast
 * with ACTION and three string extras. stopLiveRadioUpdates clears the flag and discards the
 * Timer.
 */
package com.fenlelix.fslisten.networking.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.ListenLiveModel;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class LiveRadioUpdate {
	
	public static final String ACTION = "com.fenlelix.fslisten.live.action.radio.update";
	public static final String TITLE_EXTRA = "titleExtra";
	public static final String POSTER_EXTRA = "posterExtra";
	public static final String TIME_EXTRA = "timeExtra";
	private static final int ONE_MINUTE = 1000 * 60 * 1;	
	
	private static LiveRadioUpdate instance;
	/**
	 * volatile because the Timer thread reads it while start and stop write it from the caller's
	 * thread. A tick that checks the flag after stop has cleared it skips the broadcast.
	 */
	private volatile boolean mContinueFlag;
	private Timer mTimer;
	
	private LiveRadioUpdate() {}
	
	public synchronized static LiveRadioUpdate getInstance() {
		if(instance == null) {
			instance = new LiveRadioUpdate();
		}
		return instance;
	}
	
	public void startLiveRadioUpdates() {		
		ListenLog.e("TrackingFlow", "start updates!");
		mContinueFlag = true;
		// Cancelling any previous timer first leaves only one polling task alive when start is
		// called twice.
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		mTimer = new Timer();
		// The first run comes after one minute and later runs come every minute at a fixed rate,
		// all on the Timer's own background thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {			
			
			@Override
			public void run() {
				ListenLog.e("TrackingFlow", "Download the updates!");
				try {
					// The query asks for one future event sorted by start time, so entry 0 is the
					// next show.
					HttpResponse response = HttpUtil.doGet("https://www.google.com/calendar/feeds/schedule.owner%40example.com/private-CALENDAR_KEY_PLACEHOLDER/basic?alt=json&singleevents=true&sortorder=ascending&futureevents=true&orderby=starttime&max-results=1");
					if(response != null && mContinueFlag) {
						int statusCode = response.getStatusLine().getStatusCode();
						if(statusCode == HttpStatus.SC_OK) {
							HttpEntity entity = response.getEntity();
							if(entity != null) {
								Reader reader = new InputStreamReader(entity.getContent());
								Gson gson = new Gson();
								ListenLiveModel results = gson.fromJson(reader,ListenLiveModel.class);
								reader.close();
								if(results != null && results instanceof ListenLiveModel) {
									ListenLiveModel.Feed feed = results.getFeed();
									if(feed != null) {
										List<ListenLiveModel.Feed.Entry> entries = feed.getEntries();
										if(entries != null && entries.size() > 0) {
											ListenLiveModel.Feed.Entry entry = entries.get(0);
											ListenLiveModel.Feed.Entry.Content title = entry.getTitle(), content = entry.getContent();
											if(title != null && content != null) {
												String titleString = title.getText();
												String posterUrl = getPosterUrlForTitle(titleString);
												String timeFromContent = getTimeFromContent(content.getText());
												
												// putting all extra in intend extras
												Bundle extras = new Bundle();
												extras.putString(TITLE_EXTRA, titleString);
												// When no radio title matches, posterUrl is empty
												// and the extra holds only the prefix.
												extras.putString(POSTER_EXTRA, "http://images.example/thumbs/" + posterUrl);
												extras.putString(TIME_EXTRA, timeFromContent);
												
												// now we will fire the local broadcast
												Intent intent = new Intent(ACTION);
												intent.putExtras(extras);
												LocalBroadcastManager.getInstance(FenleLixApplication.getInstance()).sendBroadcast(intent);
											}
										}
									}
								}
							}
						}
					}
				}catch (Exception e) {
					// Catching here keeps the Timer alive, because an exception escaping run would
					// end the Timer thread and stop every later tick.
					e.printStackTrace();
				}
			}
		}, ONE_MINUTE, ONE_MINUTE);
	}
	
	/**
	 * Returns a match of three letters, a dash, three letters, whitespace and a digit, running to
	 * the end of the text, since $ is not in multiline mode. For example, "When: Mon-Fri 9am"
	 * gives "Mon-Fri 9am". The result is null when nothing matches.
	 */
	private String getTimeFromContent(String contentText) {
		String result = null;
		String patternString = "[a-zA-Z]{3}-[a-zA-Z]{3}\\s\\d.*$";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(contentText);
		while (matcher.find()) {
			result = matcher.group();
		}
		return result;
	}
	
	/**
	 * Scans the radio list in order and returns img_medium from the first entry whose title equals
	 * titleString exactly, or "" when none matches or the list is null.
	 */
	private String getPosterUrlForTitle(String titleString) {
		List<FenleLixUrls.FenleLixUrlsContent> radioContent = FenleLixDownloadManager.getInstance().getRadioContent(null);
		if(radioContent != null) {
			int maxSize = radioContent.size();
			for(int i = 0; i < maxSize; i++) {
				FenleLixUrls.FenleLixUrlsContent fenleLixUrlsContent = radioContent.get(i);
				if(titleString.equals(fenleLixUrlsContent.getTitle()))
				return fenleLixUrlsContent.getImgMedium();
			}
		}
		return "";
	}

	/**
	 * Setting mTimer to null lets a later start create a fresh Timer. When no timer exists, only
	 * the flag changes.
	 */
	public void stopLiveRadioUpdates() {
		mContinueFlag = false;
		ListenLog.e("TrackingFlow", "stop updates!");
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
}
