/*
 * Reports live radio listening as analytics actions: a start event carrying player load time,
 * pause and resume events, and periodic "minute complete" events fired by a java.util.Timer.
 * setModelInfo stores the station's context data, which every event copies in, and it clears all
 * timing state. startPlayLoadTracking marks when loading began, and start measures load time from
 * that mark. The first five periodic events come one minute apart and later ones five minutes
 * apart. A pause saves the time elapsed toward the next periodic event, so the event after a
 * resume fires only after the rest of the interval. Public methods and timer callbacks lock the
 * singleton because ticks run on the Timer's own thread.
 */
package com.fenlelix.fslisten.analytics;

import android.util.SparseArray;

import com.fenlelix.fslisten.networking.util.ListenLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OmnitureLiveAnalyticsLogic {

	private static OmnitureLiveAnalyticsLogic instance;
	
	private final int ONE_MINUTE_TIME			= 60 * 1000;
	private final int FIVE_MINUTES_TIME			= 5 * 60 * 1000;
	private final int MAX_ONE_MIN_NOTIFICATIONS = 5;
	
	/**
	 * Keys into mTimesMap, not times. PLAYER_LOAD_TIME holds when loading began. CONTENT_TIME_ON
	 * holds when the current listening stretch began. ELLAPSED_TIME holds the milliseconds
	 * gathered toward the next periodic event across pauses. REMINDER_TIME_CHECKED holds the point
	 * from which new elapsed time is counted.
	 */
	private final int PLAYER_LOAD_TIME 			= 0;
	private final int CONTENT_TIME_ON 			= 1;
	private final int ELLAPSED_TIME  			= 2;
	private final int REMINDER_TIME_CHECKED 	= 3;
	
	/**
	 * SparseArray returns null for a missing key, which is why each read of an optional entry
	 * checks for null before unboxing.
	 */
	private SparseArray<Long> 	mTimesMap;
	
	private Map<String,Object>  mContextData;
	private Timer               mTimer;
	/**
	 * Counts one-minute events since the last reset. At MAX_ONE_MIN_NOTIFICATIONS the schedule
	 * moves to five minutes, and only reset lowers the count again.
	 */
	private int					mOneMinNotificationCounter; 
	
	
	
	private OmnitureLiveAnalyticsLogic () {
		
		mTimesMap      = new SparseArray<Long>();
		mContextData   = new HashMap<String, Object>();
		
		
	}

	public static synchronized OmnitureLiveAnalyticsLogic getInstance() {
		if (instance == null) {
			instance = new OmnitureLiveAnalyticsLogic();
		}
		
		return instance;
	}
	
	public synchronized void setModelInfo (String title, String source) {
		
		// Cleared first so no key from the previous station carries into the new one.
		mContextData.clear();
		
		String finalSource = source;
		if (finalSource == null) {
			finalSource = "no source";
		}
		
		mContextData.put(OmnitureWrapper.podcastSource,  finalSource);
		mContextData.put(OmnitureWrapper.podcastChannel, title);
		mContextData.put(OmnitureWrapper.audioFormat, OmnitureWrapper.liveFormat);
		// For example, title "Jazz" gives "Jazz | live radio".
		mContextData.put(OmnitureWrapper.podcastConcatTitle, 
				String.format("%s | %s", title, OmnitureWrapper.liveFormat));
		
		// A new station also restarts the event schedule: the counter returns to 0, so events come
		// at one-minute spacing again.
		reset(); 
		
	}
	
	/**
	 * Copies every stored station key into the event map, replacing any entry in data that has the
	 * same key. It is called only from methods that already hold the lock.
	 */
	private void loadContextData (Map<String, Object> data) {
		
		if (!mContextData.isEmpty()) {
			
			Set<String> keys = mContextData.keySet();
			
			Iterator<String> it    = keys.iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				
				data.put(key, mContextData.get(key));
			}
		}
	}
	
	public synchronized void startPlayLoadTracking () {
		
		mTimesMap.put(PLAYER_LOAD_TIME, System.currentTimeMillis());
	}
	
	private void reset () {
		
		// The old station's timer stops with its times, so no tick or pause reads cleared values.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimesMap.clear();
		mOneMinNotificationCounter = 0;
	}
	
	private void resetContentTime () {
		
		// Starts a listening stretch. A pause measures content time from CONTENT_TIME_ON and
		// measures elapsed time toward the next event from REMINDER_TIME_CHECKED.
		mTimesMap.put(CONTENT_TIME_ON, System.currentTimeMillis());
		mTimesMap.put(REMINDER_TIME_CHECKED, System.currentTimeMillis());
	}

	
	/**
	 * remainingTime is the delay before the first tick; later ticks follow every minute at a fixed
	 * rate. The previous timer is cancelled first, so only one schedule runs.
	 */
	private void startOneMinuteTimer (long remainingTime) {
		
		if (mTimer != null) {
			
			mTimer.cancel();
			mTimer.purge();
		}

		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run () {
				
				handleOneMinuteCompleted ();
			}
		},
		remainingTime, ONE_MINUTE_TIME);    
	}
	
	private synchronized void handleOneMinuteCompleted () {
		
		// oneMinComplete sends the event and restarts content time. The checkpoint and a zero
		// elapsed time follow, so a later pause measures only from this tick.
		oneMinComplete ();
		// Runs on the Timer thread, not the caller's thread; mTimesMap and the counter are shared
		// under this object's lock.
		mTimesMap.put(REMINDER_TIME_CHECKED, System.currentTimeMillis());
		
		//reset ellapsed time
		mTimesMap.put(ELLAPSED_TIME, 0L);
		
		mOneMinNotificationCounter++;
		
		//change registration timer to 5-minutes
		if (mOneMinNotificationCounter >= MAX_ONE_MIN_NOTIFICATIONS) {
			
			// Replaces the timer from inside its own task. Timer.cancel called from a running task
			// makes that run the last one, so one-minute ticks stop and the counter stays at 5.
			startFiveMinutesTimer(FIVE_MINUTES_TIME);
		}
	}
	
	
	private void startFiveMinutesTimer (long remainingTime) {
		
		if (mTimer != null) {
			
			mTimer.cancel();
			mTimer.purge();
		}

		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run () {
				
				handleFiveMinutesCompleted ();
			}
		},
		remainingTime, FIVE_MINUTES_TIME);    
	}
	
	private synchronized void handleFiveMinutesCompleted () {
		
		fiveMinComplete ();
		mTimesMap.put(REMINDER_TIME_CHECKED, System.currentTimeMillis());
		
		//reset ellapsed time
		mTimesMap.put(ELLAPSED_TIME, 0L);
	}
	
	/**
	 * In the resuming path the next tick waits only for the rest of the interval. For example, in
	 * one-minute mode with 40,000 ms already elapsed, the next event fires after 20,000 ms. If
	 * elapsed time exceeds the interval, the delay is clamped to 0. Both start and resume pass
	 * true.
	 */
	private void startProperTimer (boolean isAudioResuming) {
		
		if (!isAudioResuming) {
			
			if (mOneMinNotificationCounter >= MAX_ONE_MIN_NOTIFICATIONS) {
				startFiveMinutesTimer(FIVE_MINUTES_TIME);
			} else {
				startOneMinuteTimer (ONE_MINUTE_TIME);
			}
			
		} else {
			
			int currentMaxTime = (mOneMinNotificationCounter >= MAX_ONE_MIN_NOTIFICATIONS)?FIVE_MINUTES_TIME:ONE_MINUTE_TIME;
			// After setModelInfo no elapsed entry exists, so the first start waits the full
			// interval.
			long ellapsedTime  = (mTimesMap.get(ELLAPSED_TIME) == null)?0:mTimesMap.get(ELLAPSED_TIME);
			
			long reminderTime = currentMaxTime - ellapsedTime;
			reminderTime      = (reminderTime < 0)?0:reminderTime; 
			
			ListenLog.e("LiveRadioAnalytics", "Reminder: " + reminderTime);
			
			if (mOneMinNotificationCounter >= MAX_ONE_MIN_NOTIFICATIONS) {
				startFiveMinutesTimer(reminderTime);
				
			} else {
				startOneMinuteTimer (reminderTime);
			}
		}
	}
	
	private void saveRemindingTimeToNextEvent () {
		
		long lastChecked = mTimesMap.get(REMINDER_TIME_CHECKED);
		// Adds the time since the last checkpoint to the stored total. For example, 15 s before a
		// first pause plus 25 s after the resume gives 40,000 ms, because resume moves the
		// checkpoint to the moment it runs.
		long currentEllapsedTime  = (System.currentTimeMillis() - lastChecked); 
		long ellapsedTime  = ((mTimesMap.get(ELLAPSED_TIME) == null)?0:mTimesMap.get(ELLAPSED_TIME)) + currentEllapsedTime;
		
		mTimesMap.put(ELLAPSED_TIME, ellapsedTime);
		ListenLog.e("LiveRadioAnalytics", "Ellapsed Time: " + ellapsedTime);
	}
	
	public synchronized void start () {
		
		Map<String,Object> contextData = new HashMap<String, Object>();
		
		long currentTime = System.currentTimeMillis();
		// If startPlayLoadTracking was not called since the last reset, the value subtracted is 0
		// and the result is the current epoch time in milliseconds.
		contextData.put(OmnitureWrapper.loadTimeAudioAction, 
						currentTime- ((mTimesMap.get(PLAYER_LOAD_TIME) == null)?0:mTimesMap.get(PLAYER_LOAD_TIME)));
		
		loadContextData(contextData);

		OmnitureWrapper.trackAction(OmnitureWrapper.liveRadioStartedAction, contextData);
		
		resetContentTime ();
		
		startProperTimer (true);
		
	}
	
	public synchronized void pause () {
		
		// A null Timer means playback never started or is already paused, so no pause event is
		// sent.
		if (mTimer != null) {
			
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;

			// The elapsed time must be saved here because the next resume schedules from it.
			saveRemindingTimeToNextEvent ();
			
			Map<String,Object> contextData = new HashMap<String, Object>();
			
			long currentTime = System.currentTimeMillis();
			// Whole seconds rounded up: 61,200 ms gives 61.2, which rounds to 62.
			contextData.put(OmnitureWrapper.podcastContentTime, 
							(long) Math.ceil((currentTime- mTimesMap.get(CONTENT_TIME_ON))/1000.0f));
			
			loadContextData(contextData);

			OmnitureWrapper.trackAction(OmnitureWrapper.pauseAudioAction, contextData);
		}
			
	}
	
	/**
	 * Unlike pause, resume has no guard. Calling it while already playing sends another resume
	 * event and reschedules the running timer.
	 */
	public synchronized void resume () {
		
		Map<String,Object> contextData = new HashMap<String, Object>();
		
		loadContextData(contextData);

		OmnitureWrapper.trackAction(OmnitureWrapper.resumeAudioAction, contextData);
		
		resetContentTime ();
		
		startProperTimer (true);
	}
	
	private void oneMinComplete () {
		
		Map<String,Object> contextData = new HashMap<String, Object>();
		
		// Reports a fixed 60 seconds rather than a measured time; fiveMinComplete likewise reports
		// 300.
		contextData.put(OmnitureWrapper.podcastContentTime, 60L);
		
		loadContextData(contextData);

		OmnitureWrapper.trackAction(OmnitureWrapper.liveRadio1MinuteCompleteAction, contextData);
		
		resetContentTime ();
	}
	
	private void fiveMinComplete () {
		
		Map<String,Object> contextData = new HashMap<String, Object>();
		
		contextData.put(OmnitureWrapper.podcastContentTime, 300L);
		
		loadContextData(contextData);

		OmnitureWrapper.trackAction(OmnitureWrapper.liveRadio5MinuteCompleteAction, contextData);
		
		resetContentTime ();
	}
}
