/*
 * Reports on-demand playback: start, pause, resume and complete events carry the title, show title
 * and source from setAnalyticsInfo, plus times measured from two anchors. The load-time anchor is
 * set by startPlaybackLoadTime and read by start. The content-time anchor is reset on start, on
 * resume and after each percent event. While playback runs, a Timer polls the shared
 * AudioPlayerManager every second and fires a 25, 50 or 75 percent event when progress crosses
 * that threshold. Methods are not synchronized; the content anchor is volatile because the timer
 * thread also writes it.
 */
package com.fenlelix.fslisten.analytics;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.audio.AudioPlayerManager;

import java.util.Timer;
import java.util.TimerTask;

public class OmniturePlaybackAnalyticsLogic {

	private static OmniturePlaybackAnalyticsLogic instance;
	
	private Timer               mTimer;
	private AudioPlayerManager  mAudioPlayerManager;
	/**
	 * Flags follow the same order as mPercentValues. A flag is armed only while progress is below
	 * its threshold, so each threshold fires once per crossing, and fires again only after
	 * progress drops below it, as a seek back would do.
	 */
	private boolean[]			mThresholdFlags = new boolean[3];
	private int[]				mPercentValues   = {25, 50, 75};
	private String				mTitle;
	private String				mSource;
	private String 				mShowTitle;
	
	private long 				mPlaybackLoadTimeAnchor;
	/**
	 * Each pause, complete or percent event reports the time since this anchor, which is the time
	 * since the previous start, resume or percent event.
	 */
	private volatile long	    mContentTimeAnchor;
	
	public static synchronized OmniturePlaybackAnalyticsLogic getInstance() {
		
		if (instance == null) {
			
			instance = new OmniturePlaybackAnalyticsLogic ();
			// The manager is created from the application object, so polling does not depend on
			// any Activity.
			instance.mAudioPlayerManager = AudioPlayerManager.getInstance(FenleLixApplication.getInstance());
			
		}
		
		return instance;
	}
	
	public void setAnalyticsInfo (String title, String showTitle, String source) {
		
		mTitle      = title;
		mSource     = source;
		mShowTitle  = showTitle;
	}
	
	public void startPlaybackLoadTime () {
		mPlaybackLoadTimeAnchor = System.currentTimeMillis();
	}
	
	public void start () {
		
		startTrackingAudioPosition ();
		mContentTimeAnchor = System.currentTimeMillis();
		
		// If startPlaybackLoadTime was never called the anchor is 0 and this reports the full epoch
		// time.
		long diff = System.currentTimeMillis() - mPlaybackLoadTimeAnchor;
		OmnitureWrapper.trackPlaybackLoadTime(OmnitureWrapper.startAudioAction, mTitle, mShowTitle, mSource, diff);
		
	}
	
	public void pause () {
		
		stopTrackingAudioPosition ();
		
		long diff = System.currentTimeMillis() - mContentTimeAnchor;
		OmnitureWrapper.trackPlaybackContentTime(OmnitureWrapper.pauseAudioAction, mTitle, mShowTitle, mSource, diff);
		
	}
	
	public void resume () {
		
		startTrackingAudioPosition ();
		mContentTimeAnchor = System.currentTimeMillis();
		
		OmnitureWrapper.trackPlaybackResume(mTitle, mShowTitle, mSource);
		
	}
	
	public void complete () {
		
		stopTrackingAudioPosition ();
		long diff = System.currentTimeMillis() - mContentTimeAnchor;
		OmnitureWrapper.trackPlaybackContentTime(OmnitureWrapper.audioCompleteAction, mTitle, mShowTitle, mSource, diff);
		
	}
	
	public void percentCompleted (int percentValue) {
		
		// Values other than 25, 50 and 75 leave action null, and nothing is sent.
		long diff = System.currentTimeMillis() - mContentTimeAnchor;
		String action = null;
		
		switch (percentValue) {
		
			case 25: 
				action = OmnitureWrapper.audio25PercentCompleteAction;
				break;
			case 50:
				action = OmnitureWrapper.audio50PercentCompleteAction;
				break;
			case 75:
				action = OmnitureWrapper.audio75PercentCompleteAction;
				break;
			default:
				break;
	
		}
		
		if (action != null) {
			
			OmnitureWrapper.trackPlaybackContentTime(action, mTitle, mShowTitle, mSource, diff);
		}
		
	}
	
	private void startTrackingAudioPosition () {
		
		if (mTimer != null) {
			
			mTimer.cancel();
			mTimer.purge();
			
		}
		
		mTimer = new Timer();
		// The first poll runs at once, then every 1,000 ms.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				
				int audioDuration        = mAudioPlayerManager.getCurrentAudioDuration();
				float currentPosition    = mAudioPlayerManager.getCurrentAudioPosition();
				
				// Float division, then truncation. For example, position 45,000 of duration
				// 180,000 gives 25.
				int progressPercent = (int)((currentPosition/audioDuration)*100);
				
				int arraySize = mPercentValues.length;
				
				// At exactly 100 percent the loop is skipped, so no flag is armed or fired.
				if (progressPercent != 100) {
					
					for (int i = 0; i < arraySize; i++) {
						
						// arm the threshold while playback is below it
						if (progressPercent < mPercentValues[i]) {
							
							mThresholdFlags[i] = true;
						}
							
						if (progressPercent >= mPercentValues[i] && mThresholdFlags[i]) {
							
							mThresholdFlags[i] = false;
							
							percentCompleted(mPercentValues[i]);
							mContentTimeAnchor = System.currentTimeMillis();
							
						}
						
					}
				}
				
			}
		}, 0,1000);
		
	}
	
	private void stopTrackingAudioPosition () {
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		
	}
	
}
