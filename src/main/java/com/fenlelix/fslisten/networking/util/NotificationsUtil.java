package com.fenlelix.fslisten.networking.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.audio.AudioPlayerManager;

import java.io.File;

/**
 * Class which is used to handle all notifications operations
 */
public class NotificationsUtil
{
	/**
	 * Id shared by every notify and cancel call, so each send replaces the one visible
	 * notification instead of stacking a new one.
	 */
	public static final int NOTIFICATION_ID = 257;

	/**
	 * Request code for the play/pause broadcast PendingIntent; it is separate from the activity
	 * intent's code.
	 */
	public static final int NOTIFICATION_BROADCAST_REQUEST = 258;

	private static final String INTERNAL_NOTIFICATION_ACTION = "com.internat.notification.play.pause.event";

	private Bitmap mLastScaledBmp;

	// folder of cached images - a cached poster is shown in the notification
	private String mCacheFolder;

	private Notification mNotification;

	private static NotificationsUtil instance;

	private Context mContext;

	private NotificationManager mNotificationManager;

	// boolean flag used to indicate that, notification was cancelled
	// and not allow update views on receiver
	private boolean mCancelNotificationFlag;

	// singleton initialization
	private NotificationsUtil()
	{
	}

	/**
	 * Lazily builds the one instance on first call; synchronized so two threads cannot both see
	 * null and build two.
	 */
	public static final synchronized NotificationsUtil getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationsUtil();

			instance.mContext = FenleLixApplication.getInstance();

			instance.mNotificationManager = (NotificationManager) instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			// One Notification object is reused for the instance's life; each send only swaps its
			// content view and intent.
			instance.mNotification = new Notification(R.drawable.launcher_icon, "", System.currentTimeMillis());

			// Cache folder path ends with a separator so a file name can be appended directly.
			instance.mCacheFolder = instance.mContext.getFilesDir().getPath().concat(File.separator).concat("/fs_offline/images").concat(File.separator);

		}
		return instance;
	}

	/**
	 * Method which is used to send new notification
	 */
	public void sendNotification(String title, String showDescription, String posterUrl)
	{

		mCancelNotificationFlag = false;

		// Receivers are registered again on every send; cancelNotification unregisters them.
		LocalBroadcastManager.getInstance(instance.mContext).registerReceiver(instance.mViewsUpdateReceiver, new IntentFilter("com.fenlelix.audio.update.ui"));

		instance.mContext.getApplicationContext().registerReceiver(instance.mPlayPauseBroadcast, new IntentFilter(INTERNAL_NOTIFICATION_ACTION));

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);

		mNotification.contentView = remoteViews;

		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and replaces
		// its extras.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, new Intent(mContext, NowPlaying.class), PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.contentIntent = pIntent;

		// set poster
		setPosterInNotification(remoteViews, posterUrl);

		// play pause button
		PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_BROADCAST_REQUEST, new Intent(INTERNAL_NOTIFICATION_ACTION), 0);

		// Tapping the button sends INTERNAL_NOTIFICATION_ACTION, which mPlayPauseBroadcast
		// handles.
		remoteViews.setOnClickPendingIntent(R.id.playPauseHolder, pendingSwitchIntent);

		// button shows the current player state
		remoteViews.setImageViewResource(R.id.playPauseHolder, AudioPlayerManager.getInstance(mContext).isPlaying() ? R.drawable.notificationcenter_pause_btn : R.drawable.notificationcenter_play_btn);

		remoteViews.setTextViewText(R.id.title, title);

		// set show description
		if (showDescription != null)
		{
			remoteViews.setTextViewText(R.id.showDescription, showDescription);
		}

		// Posting under the same id replaces any notification that is already shown.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	/**
	 * Returns the cached file path for url, or null when url is null or empty or no cached file
	 * exists.
	 */
	private String getCachedImagePath(Context context, String url)
	{

		String imgPath = null;

		if (url != null && url.length() >= 1)
		{

			// Cache files are named by the url's hash code plus ".0", so for example a hash of
			// 12345 gives "12345.0".
			String keyFile = Integer.toString(url.hashCode());

			File file = new File(mCacheFolder + keyFile + ".0");

			if (file.exists())
			{

				imgPath = file.getAbsolutePath();

			}
		}

		return imgPath;

	}

	// method which is used to set bitmap image inside of poster which is taken from url (if item is cached)
	private void setPosterInNotification(RemoteViews remoteViews, String posterUrl)
	{
		String imagePath = getCachedImagePath(mContext, posterUrl);
		Bitmap loadedIcon = null;

		if (imagePath != null)
		{
			loadedIcon = BitmapFactory.decodeFile(imagePath);
		}
		// Falls back to the bundled gray thumbnail when the poster is not cached or can't be decoded.
		if (loadedIcon == null)
		{
			loadedIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_gray_thumb);
		}

		int notificationWidth = (int) mContext.getResources().getDimension(R.dimen.notification_bar_left_icon_WH);

		// The previous scaled bitmap is recycled before it is replaced; the old content view that
		// used it is no longer shown.
		if (mLastScaledBmp != null)
		{
			mLastScaledBmp.recycle();
		}

		// Scales to a square whose side comes from the notification icon dimension.
		mLastScaledBmp = Bitmap.createScaledBitmap(loadedIcon, notificationWidth, notificationWidth, false);

		remoteViews.setImageViewBitmap(R.id.icon, mLastScaledBmp);

		// The source bitmap is recycled once the scaled copy exists; at the icon's size it is that
		// copy, and is kept.
		if (loadedIcon != mLastScaledBmp)
			loadedIcon.recycle();
	}

	// method which is used to cancel notification
	public void cancelNotification()
	{
		// Flag is set first, so broadcasts that arrive during teardown are ignored by both
		// receivers.
		mCancelNotificationFlag = true;
		mNotificationManager.cancel(NOTIFICATION_ID);

		// Unregistering throws when the receiver is not registered, for example when cancel is
		// called twice; that case is logged and skipped.
		try
		{
			mContext.unregisterReceiver(mPlayPauseBroadcast);
		}
		catch (Exception e)
		{
			ListenLog.d("TrackingFlow", "Broadcast Exception Handled" + e);
		}

		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mViewsUpdateReceiver);
	}

	// ***************************
	// RECEIVERS
	// ***************************

	private BroadcastReceiver mViewsUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// keep the play pause button in sync with the player state
			if (mCancelNotificationFlag)
			{
				return;
			}

			Bundle extras = intent.getExtras();

			if (extras != null)
			{
				int action = extras.getInt("audioUpdateAction");

				// Only the started and stopped actions refresh the button image; other actions are ignored.
				if (action == AudioPlayerManager.AUDIO_UPDATES_ACTION_STARTED || action == AudioPlayerManager.AUDIO_UPDATES_ACTION_STOPPED)
				{
					boolean isPlaying = AudioPlayerManager.getInstance(context).isPlaying();

					mNotification.contentView.setImageViewResource(R.id.playPauseHolder, isPlaying ? R.drawable.notificationcenter_pause_btn : R.drawable.notificationcenter_play_btn);

					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
				}
			}
		}
	};

	// play pause notification broadcast
	private long mLastClickTime;

	private BroadcastReceiver mPlayPauseBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mCancelNotificationFlag)
			{
				return;
			}

			// Taps within 500 ms of the previous accepted tap are dropped, so a double tap toggles
			// only once.
			long currTime = System.currentTimeMillis();

			// ignore clicks within 500 ms of the previous one
			if (currTime - mLastClickTime >= 500)
			{

				mLastClickTime = currTime;

				// determine if state is paused or played

				if (AudioPlayerManager.getInstance(context).isPlaying())
				{
					// change state to play
					mNotification.contentView.setImageViewResource(R.id.playPauseHolder, R.drawable.notificationcenter_play_btn);

					AudioPlayerManager.getInstance(context).stopPlayer();
				}
				else
				{
					// change state to pause
					mNotification.contentView.setImageViewResource(R.id.playPauseHolder, R.drawable.notificationcenter_pause_btn);

					AudioPlayerManager.getInstance(context).resumeLastPlay();
				}

				mNotificationManager.notify(NOTIFICATION_ID, mNotification);
			}
		}
	};

}
