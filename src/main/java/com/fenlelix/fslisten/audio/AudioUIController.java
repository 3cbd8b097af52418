/*
 * Binds a player screen's views to the shared AudioPlayerManager. The constructor finds the seek
 * bar, time labels, artwork and favorite, share and transport buttons, and registers the
 * listeners. init() then starts a Handler loop that copies the player's position into the bar and
 * labels each second until stop() clears the flag. When the manager reports a new item, the
 * player-events callback refreshes the title, artwork, favorite state, now-playing memento and
 * previous/next state, and posts a notification. Show title, root URL and link start from the
 * constructor, are replaced for each item, and are read by the share and favorite actions.
 */
package com.fenlelix.fslisten.audio;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.audio.AudioPlayerManager.IPlayerEvents;
import com.fenlelix.fslisten.audio.AudioPlayerManager.IPlayerItem;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.util.NotificationsUtil;
import com.fenlelix.fslisten.networking.util.NowPlayingMemento;
import com.fenlelix.fslisten.networking.util.ShareUtil;

public class AudioUIController {
	/**
	 * Interval in milliseconds between runs of mUpdaterRunner.
	 */
	private static final int DELAY = 1000;
	
	// For what actions of the player the seekbar is responsible of.
	private boolean mUpdateFlag;
	/**
	 * True from onStartTrackingTouch until onStopTrackingTouch, so the loop keeps updating the
	 * time labels but leaves the thumb where the user is dragging it.
	 */
	private boolean mSeekingFlag;
	
	// For keeping the duration bar updated with the track's position information.
	private Handler mUpdater = new Handler();

	// Where to draw the information.
	private SeekBar mDurationBar;
	private TextView mPlayedDurationText, mRemainingDurationText, mTitle;
	private AudioPlayerManager mAudioPlayerManager;
	private NetworkImageView mPoster, mBlurImage;
	private ImageView mFavorite;
	private ImageView mPlayStopHolder;
	private ImageView mPrevious, mNext;
	private ImageLoader mImageLoader;
	private Context mContext;
	private String mShowTitle, mRootUrl, mLink;
	
	/**
	 * Every id here gets mControlsClickListener in the constructor, so a new transport button
	 * needs both an entry here and a case in that listener.
	 */
	int[] mControlElementIds = { R.id.previous,
									   R.id.next,
									   R.id.thirtyForward,
									   R.id.fifteenBack };
	
	private OnClickListener mShareClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no link, the share offers the store page with the live radio string; otherwise
			// it shares the episode link with the show title.
			if(mLink == null)
				ShareUtil.createShareChooser(mContext, null , R.string.share_from_live_radio, "http://play.google.com/store/apps/details?id=com.fenlelix.fslisten", null);
			else
				ShareUtil.createShareChooser(mContext, null ,  R.string.share_from_episode, mLink, mShowTitle);
		}
		
	};
	
	// The runnable that will be responsible of keeping, every X MS, the seekbar updated.
	private Runnable mUpdaterRunner = new Runnable() {
		@Override
		public void run() {
			// Once stop() clears the flag, a run that was already queued returns without
			// reposting, so the loop ends.
			if(mUpdateFlag) {
				int totalDuration = mAudioPlayerManager.getCurrentAudioDuration();
				int currentPosition = mAudioPlayerManager.getCurrentAudioPosition();
				// A duration of 0 or less resets the bar to 0 and leaves the labels as they were.
				if(totalDuration > 0) {
					// Progress is a 0..100 percent: position 45000 of 180000 ms gives 0.25 * 100 =
					// 25.
					if(!mSeekingFlag)
						mDurationBar.setProgress((int) (((float) currentPosition / totalDuration) * 100));
					
					mPlayedDurationText.setText(convertMilisecondsToFormattedTime(currentPosition, false));
					// With 180000 total and 45000 played, 135000 ms is left, shown as "-00:02:15".
					mRemainingDurationText.setText(convertMilisecondsToFormattedTime(totalDuration - currentPosition, true));
				} else {
					mDurationBar.setProgress(0);
				}
				
				// Reposting itself is what keeps the loop going every DELAY ms; init() posts only
				// the first run.
				mUpdater.postDelayed(this, DELAY);
			}
		}
	};

	private OnSeekBarChangeListener mSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int totalDuration = mAudioPlayerManager.getCurrentAudioDuration();
			int currentPosition = mAudioPlayerManager.getCurrentAudioPosition();
	        // With the loop running, progress 25 on a 180000 ms track seeks to 45000; with it
	        // stopped, the seek is dropped and the thumb snaps back to the current position.
	        if(mUpdateFlag) {
				int pos = (int) (seekBar.getProgress() * 0.01f * totalDuration);
				mAudioPlayerManager.seekAudioToPosition(pos);
			} else
	        	seekBar.setProgress((int) (((float) currentPosition / totalDuration) * 100));
	        
			// Cleared last, so the next loop run resumes moving the thumb.
			mSeekingFlag = false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mSeekingFlag = true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	};
	
	private OnClickListener mControlsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.previous:
					mAudioPlayerManager.playPreviousPlaylistItem();
					// Updates stop while a new track starts; its started broadcast calls init() to
					// restart them. When nothing new starts they go on.
					if(mAudioPlayerManager.isPlayerStartingAudio())
						stop();
					break;
				case R.id.fifteenBack:
					// The skip buttons keep the same track, so the update loop keeps running.
					mAudioPlayerManager.moveFifteenSecondsBack();
					break;
				case R.id.thirtyForward:
					mAudioPlayerManager.moveThirtySecondsForward();
					break;
				case R.id.next:
					mAudioPlayerManager.playNextPlaylistItem();
					if(mAudioPlayerManager.isPlayerStartingAudio())
						stop();
					break;
			}
		}
	};

	/*
	 * Constructor of the UI control for the audio player. Initializes many things, like the audio manager and buttons.
	 */
	public AudioUIController(Context context, View rootView, String showTitle, String rootUrl, String link) {
		mContext = context;
		mDurationBar = (SeekBar) rootView.findViewById(R.id.durationBar);
		mPlayedDurationText = (TextView) rootView.findViewById(R.id.playedTime);
		mRemainingDurationText = (TextView) rootView.findViewById(R.id.remainingTime);
		mAudioPlayerManager = AudioPlayerManager.getInstance(FenleLixApplication.getInstance());
		// Routes onNewItemPlayed from the shared manager to this controller's views.
		mAudioPlayerManager.setPlayerEvents(mPlayerEvents);
		mDurationBar.setOnSeekBarChangeListener(mSeekBarChanged);
		mImageLoader = ImageCacheManager.getInstance().getImageLoader();	
		mTitle  = (TextView) rootView.findViewById(R.id.title);
		mPoster = (NetworkImageView) rootView.findViewById(R.id.poster);
		mBlurImage = (NetworkImageView) rootView.findViewById(R.id.blurredBackground);
		mFavorite = (ImageView) rootView.findViewById(R.id.favoriteBtn);
		mFavorite.setOnClickListener(mFavoritesClickListener);
		
		rootView.findViewById(R.id.shareIcon).setOnClickListener(mShareClickListener);
		
		mPrevious = (ImageView) rootView.findViewById(R.id.previous);
		mNext = (ImageView) rootView.findViewById(R.id.next);
		
		mPlayStopHolder = (ImageView) rootView.findViewById(R.id.playStopHolder);
		
		mShowTitle = showTitle;
		mRootUrl = rootUrl;
		mLink = link;
		
		for(int i = 0; i < mControlElementIds.length; i++) {
			rootView.findViewById(mControlElementIds[i]).setOnClickListener(mControlsClickListener);
		}
		
		// Shows the favorite state for the constructor's title; the button is hidden when the root
		// URL is null.
		initFavoriteButton(mShowTitle);
	}
	
	public void init() {
		// The guard stops repeated init() calls from posting a second runnable, which would make
		// the view refresh twice as often.
		if(!mUpdateFlag) {
			mUpdateFlag = true;
			mUpdater.post(mUpdaterRunner);
		}
	}
	
	public void stop() {
		mUpdateFlag = false;
		// Removing the queued run makes stop take effect at once instead of after one more
		// refresh.
		mUpdater.removeCallbacks(mUpdaterRunner);
	}
	
	/*
	 * Utility method that will receive an integer representing the duration in miliseconds, and create a GUI-friendly time out of it.
	 */
    private String convertMilisecondsToFormattedTime(int milis, boolean inverted){
        int seconds = 0, minutes = 0, hours = 0;
        String timeResult = "%s:%s:%s";
        
        if(inverted)
        	timeResult = "-" + timeResult;
        
        // Trace for 3725000 ms: 3725 s, then 62 min and 5 s, then 1 h and 2 min, giving
        // "01:02:05".
        seconds = milis / 1000;
        minutes = seconds / 60;
        if(minutes > 0){
            seconds = seconds - (minutes * 60);
            hours = minutes / 60;
            if(hours > 0){
                minutes = minutes - (hours * 60);
            }
        }
        return String.format(timeResult, (hours < 10 ? "0" + hours : hours),
        		 				   (minutes < 10 ? "0" + minutes : minutes),
        		 				   (seconds < 10 ? "0" + seconds : seconds));
    }
    
	/*
	 * Updates the player UI and the notification whenever a new item starts playing.
	 */
    private IPlayerEvents mPlayerEvents = new IPlayerEvents() {
		
		@Override
		public void onNewItemPlayed(IPlayerItem item) {
			// A null item shows a toast and leaves every view unchanged.
			if(item == null)
				Toast.makeText(mContext, "Couldn't reproduce audio", Toast.LENGTH_SHORT).show();
			else {
				handleNextAndPrev(item);
				// The notification uses the same thumbs prefix and medium image as the poster.
				NotificationsUtil.getInstance().sendNotification(item.getRootShowTitle(), item.getTitle(), "http://media.example/thumbs/" + item.getImgMedium());
			}
		}
	};
	
	private OnClickListener mFavoritesClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean wasFavorite;
			// The assignment inside the condition keeps the prior state, so the icon flips to the
			// opposite one.
			if(wasFavorite = FavoritesDAO.getInstance().isFavorited(mShowTitle))
				FavoritesDAO.getInstance().removeFavorite(mShowTitle);
			else
				FavoritesDAO.getInstance().addFavorite(mShowTitle, mRootUrl);
			mFavorite.setImageResource(wasFavorite ? R.drawable.favorite_btn_idle : R.drawable.favorite_btn_selected);
		}
	};
	
	private void initFavoriteButton(String showTitle) {
		if(mFavorite != null) {
			// INVISIBLE hides the button but keeps its layout space.
			if(mRootUrl == null) 
				mFavorite.setVisibility(View.INVISIBLE);
			else {
				mFavorite.setVisibility(View.VISIBLE);
				boolean isFavorite = FavoritesDAO.getInstance().isFavorited(showTitle);
				mFavorite.setImageResource(isFavorite ? R.drawable.favorite_btn_selected : R.drawable.favorite_btn_idle);
			}
		}
	}
	
	/*
	 * Method to make sure, if the audio being played is the first or last element.
	 * If it is, the next/prev button is going to have a visually different state.
	 */
	private void handleNextAndPrev(IPlayerItem item) {
		
		String posterImg = item.getImgMedium();
		String blurImg = item.getImgBlur();
		String subTitle = item.getTitle();
		
		// Replacing these fields points the share and favorite actions at the new item.
		mShowTitle = item.getRootShowTitle();
		mRootUrl = item.getRootUrl();
		mLink = item.getLink();
		if(mTitle != null)
			mTitle.setText(mShowTitle);
		
		String posterUrl = "http://media.example/thumbs/" + posterImg;
		// When the image name is null, the view keeps its previous picture.
		if(posterImg != null && mPoster != null) {
			mPoster.setImageUrl(posterUrl, mImageLoader);
		}
		
		posterUrl = "http://media.example/thumbs/" + blurImg;
		if(blurImg != null && mBlurImage != null) {
			mBlurImage.setImageUrl(posterUrl, mImageLoader);
		}

		// A new item has started, so the play/stop holder is reset to its pause image.
		mPlayStopHolder.setTag(false);
		mPlayStopHolder.setImageResource(R.drawable.pause_btn);
		NowPlayingMemento.updateNowPlayingMemento(posterImg, blurImg, mShowTitle, subTitle, mRootUrl, mLink);
		initFavoriteButton(mShowTitle);
		
		// Previous is disabled when the manager reports the last element, and next when it reports
		// the first.
		if(mAudioPlayerManager.isPlayingLastElement()) {
			mPrevious.setClickable(false);
			mPrevious.setImageResource(R.drawable.audio_track_previous_btn_disabled);
		} else {
			mPrevious.setClickable(true);
			mPrevious.setImageResource(R.drawable.audio_track_previous_btn);
		}
		
		if(mAudioPlayerManager.isPlayingFirstElement()) {
			mNext.setClickable(false);
			mNext.setImageResource(R.drawable.audio_track_next_btn_disabled);
		} else {
			mNext.setClickable(true);
			mNext.setImageResource(R.drawable.audio_track_next_btn);
		}
	}
}
