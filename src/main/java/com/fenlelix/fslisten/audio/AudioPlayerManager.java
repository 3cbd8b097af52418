/*
 * Runs one shared audio player for the app, with two engines: a MultiPlayer decoder for the live
 * radio stream and a MediaPlayer for on-demand audio, local or remote. startPlayer picks the
 * engine from the URL, logs listened episodes, starts or stops live radio updates, and begins
 * loading. It also sends a BUFFERING broadcast, and STARTED or STOPPED follow as playback begins
 * or is stopped. A registered playlist lets finished or skipped items move to a neighbour that has
 * a URL. getInstance must run before anything else, since it builds both players and the broadcast
 * manager the other methods use.
 */
package com.fenlelix.fslisten.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.analytics.OmnitureLiveAnalyticsLogic;
import com.fenlelix.fslisten.analytics.OmniturePlaybackAnalyticsLogic;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.AudioListenedDAO;
import com.fenlelix.fslisten.networking.util.ListenLog;
import com.fenlelix.fslisten.networking.util.LiveRadioUpdate;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.List;

public class AudioPlayerManager {

    private static AudioPlayerManager instance;

    /**
     * Passed to the MultiPlayer constructor as its audio and decode buffer capacities.
     */
    public static final int AUDIO_BUFFER_CAPACITY = 1500;
    public static final int DECODE_BUFFER_CAPACITY = 700;

    public static final String AUDIO_UPDATES_ACTION = "com.fenlelix.audio.update.ui";
    public static final String AUDIO_UPDATES_ACTION_EXTRA = "audioUpdateAction";
    public static final String AUDIO_UPDATES_TITLE_EXTRA = "audioTitle";
    public static final String AUDIO_UPDATES_TAG_EXTRA = "audioTag";
    public static final String AUDIO_UPDATES_BLUR_EXTRA = "audioBlur";
    public static final String AUDIO_NON_LIVE_TAG = "NON_LIVE_AUDIO";
    public static final String AUDIO_UPDATES_ROOT_TITLE_EXTRA = "rootAudioTitle";
    public static final String AUDIO_UPDATES_POSTER_EXTRA = "audioPoster";
    /**
     * Values sent under AUDIO_UPDATES_ACTION_EXTRA in each AUDIO_UPDATES_ACTION broadcast.
     */
    public static final int AUDIO_UPDATES_ACTION_BUFFERING = 0;
    public static final int AUDIO_UPDATES_ACTION_STARTED = 1;
    public static final int AUDIO_UPDATES_ACTION_STOPPED = 2;
    private static final int THIRTY_SECONDS_IN_MS = 30 * 1000;
    private static final int FIFTEEN_SECONDS_IN_MS = 15 * 1000;

    private MultiPlayer mPlayer;

    /**
     * Set to null by release and rebuilt by startPlayer on the next non-live start.
     */
    private MediaPlayer mAndroidPlayer;
    /**
     * True from prepareAsync until onPrepared; while set, startAndroidPlayer does nothing and the
     * duration and position getters return -1.
     */
    private boolean mIsAndroidPlayerPreparing;

    /**
     * startPlayer ignores a request for this same URL. A live stop and release clear it so the
     * same URL can start again; a non-live stop keeps it.
     */
    private String mCurrentPlayingUrl;
    private boolean mIsPlaying;
    /**
     * Set on every startPlayer call; stopPlayer and resumeLastPlay use it to choose which engine
     * to act on.
     */
    private boolean mIsLiveStreamFlag;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Saved after each accepted start; resumeLastPlay replays them and the STARTED broadcasts send
     * the tag and blur image.
     */
    private String mLastStatePlayingUrl;
    private String mLastStatePlayingTag;
    private String mLastStatePlayingTitle;
    private String mLastStateBlurImage;
    private String mLastRootTitle;

    /**
     * True from an accepted start until playback actually begins or the live stream is stopped.
     */
    private boolean mIsStartingAudio;

    private List<? extends IPlayerItem> mPlaylist;
    private int mCurrentlyPlayingIndex;
    /**
     * Lowest playlist index whose item has a URL, or 0; set by findFirstElementInList.
     */
    private int mFirstAudioElementIndex;

    private OmniturePlaybackAnalyticsLogic mOmniturePlaybackAnalytics;
    private OmnitureLiveAnalyticsLogic mOmnitureLiveAnalytics;

    private IPlayerEvents mPlayerEvents;

    /**
     * Of the decoder callbacks, only start and stop do anything here.
     */
    private PlayerCallback mPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {
            mOmnitureLiveAnalytics.start();
            // Clears the starting flag and tells listeners that the live stream is audible.
            mIsStartingAudio = false;

            Bundle audioUpdateExtra = new Bundle();
            audioUpdateExtra.putString(AUDIO_UPDATES_TAG_EXTRA, mLastStatePlayingTag);
            audioUpdateExtra.putString(AUDIO_UPDATES_BLUR_EXTRA, mLastStateBlurImage);
            audioUpdateExtra.putInt(AUDIO_UPDATES_ACTION_EXTRA, AUDIO_UPDATES_ACTION_STARTED);
            sendUpdateBroadcast(audioUpdateExtra);
        }

        @Override
        public void playerException(Throwable throwable) {
        }

        @Override
        public void playerMetadata(String key, String value) {
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        }

        @Override
        public void playerStopped(int perf) {
            mOmnitureLiveAnalytics.pause();
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletedAudio = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Reports completion before advancing, so the analytics record closes before the next
            // item's load begins.
            mOmniturePlaybackAnalytics.complete();
            playNextPlaylistItem();
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Must be cleared first, or startAndroidPlayer's guard would skip starting playback.
            mIsAndroidPlayerPreparing = false;

            mOmniturePlaybackAnalytics.start();
            startAndroidPlayer();
        }
    };

    private AudioPlayerManager() {
    }

    /**
     * Builds everything on the first call only. The context is read just then, for
     * LocalBroadcastManager, and contexts passed on later calls are ignored.
     */
    public static AudioPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerManager();
            instance.mPlayer = new MultiPlayer(instance.mPlayerCallback, AUDIO_BUFFER_CAPACITY,
                    DECODE_BUFFER_CAPACITY);
            instance.mAndroidPlayer = new MediaPlayer();
            instance.mAndroidPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            instance.mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
            instance.mOmnitureLiveAnalytics = OmnitureLiveAnalyticsLogic.getInstance();
            instance.mOmniturePlaybackAnalytics = OmniturePlaybackAnalyticsLogic.getInstance();
        }

        return instance;
    }

    /**
     * Live audio is stopped outright and its URL forgotten, so the next start reloads the stream.
     * On-demand audio is only paused, which keeps its position for resumeLastPlay. STOPPED is
     * broadcast in both cases.
     */
    public void stopPlayer() {
        if (mIsLiveStreamFlag) {
            if (mPlayer != null) {
                mPlayer.stop();
                mIsStartingAudio = false;
                mCurrentPlayingUrl = null;
            }
        } else {
            if (mAndroidPlayer != null) {
                mOmniturePlaybackAnalytics.pause();
                mAndroidPlayer.pause();
            }
        }

        mIsPlaying = false;
        
        Bundle audioUpdateExtra = new Bundle();
        audioUpdateExtra.putInt(AUDIO_UPDATES_ACTION_EXTRA, AUDIO_UPDATES_ACTION_STOPPED);
        sendUpdateBroadcast(audioUpdateExtra);
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Same as the full overload with no poster, so the BUFFERING broadcast carries no poster
     * extra.
     */
    public void startPlayer(String url, String audioTag, String title, String rootTitle, String pubDate, String imgBlur) {
        startPlayer(url, audioTag, title, rootTitle, pubDate, imgBlur, null);
    }

    @SuppressLint("SimpleDateFormat")
    public void startPlayer(final String url, String audioTag, final String title, final String rootTitle, String pubDate, final String imgBlur, String poster) {
        if (pubDate != null) {
            AudioListenedDAO audiosDao = AudioListenedDAO.getInstance();
            // Parses dates of the form "Tue, 05 Mar 2019 14:30:00 GMT", in English under any locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            // Stays 0 when the date cannot be parsed, and the listen is still recorded with that
            // value.
            long publishDateInMillis = 0;

            try {
                publishDateInMillis = simpleDateFormat.parse(pubDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ListenLog.e("TrackingFlow", "Added to listed audios url with tag: " + rootTitle);
            audiosDao.addAudioListened(rootTitle, url, publishDateInMillis);
        }

        // A URL counts as the live stream when its hash equals that of NowPlaying's live URL, so live
        // audio goes through the MultiPlayer decoder and everything else through the MediaPlayer.
        mIsLiveStreamFlag = (url.hashCode() == NowPlaying.LIVE_RADIO_URL.hashCode());
        if (mIsLiveStreamFlag) {
            LiveRadioUpdate.getInstance().startLiveRadioUpdates();
        } else {
            LiveRadioUpdate.getInstance().stopLiveRadioUpdates();
        }

        // When the URL is already current, only the listen record and the live-update toggle above
        // take effect.
        if (url == null || !url.equals(mCurrentPlayingUrl)) {
            mIsPlaying = true;

            if (mIsLiveStreamFlag) {
                if (mPlayer != null) {
                    if (mAndroidPlayer != null) {
                        // Stops on-demand audio so it doesn't play over the live stream.
                        mAndroidPlayer.stop();
                    }

                    // Stops any earlier stream before the new asynchronous load.
                    mPlayer.stop();
                    mOmnitureLiveAnalytics.setModelInfo(title, url);

                    mOmnitureLiveAnalytics.startPlayLoadTracking();
                    mPlayer.playAsync(url);
                }
            } else {
                // Silences the live decoder; reset returns the MediaPlayer to its idle state,
                // where a new data source may be set.
                mPlayer.stop();
                if (mAndroidPlayer == null) {
                    mAndroidPlayer = new MediaPlayer();
                } else {
                    mAndroidPlayer.stop();
                    mAndroidPlayer.reset();
                }

                try {
                    mOmniturePlaybackAnalytics.setAnalyticsInfo(rootTitle, title, url);
                    mOmniturePlaybackAnalytics.startPlaybackLoadTime();

                    FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();
                    String audioUrl = cacheManager.getCachedAudioPath(url);

                    // The cache manager returns either a remote address or a local file path, and
                    // the check picks the matching setDataSource form.
                    if (audioUrl.contains("http")) {
                        mAndroidPlayer.setDataSource(audioUrl);
                    } else {
                        FileInputStream fis = new FileInputStream(audioUrl);
                        mAndroidPlayer.setDataSource(fis.getFD());
                        // The stream is closed once setDataSource has returned with its
                        // descriptor.
                        fis.close();
                    }
                    
                    mAndroidPlayer.setOnPreparedListener(mOnPreparedListener);
                    mAndroidPlayer.setOnCompletionListener(mOnCompletedAudio);
                    // Set before prepareAsync so position and duration queries return -1 until
                    // onPrepared runs.
                    mIsAndroidPlayerPreparing = true;
                    mAndroidPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing plays, so the state stays stopped and the same URL can be tried again.
                    mIsPlaying = false;
                    return;
                }
            }

            Bundle audioUpdateExtra = new Bundle();
            audioUpdateExtra.putString(AUDIO_UPDATES_TITLE_EXTRA, title);
            audioUpdateExtra.putString(AUDIO_UPDATES_ROOT_TITLE_EXTRA, rootTitle);
            
            if (poster != null) {
                audioUpdateExtra.putString(AUDIO_UPDATES_POSTER_EXTRA, poster);
            }
            
            // BUFFERING goes out right after the load begins; STARTED follows from playerStarted
            // or startAndroidPlayer.
            audioUpdateExtra.putInt(AUDIO_UPDATES_ACTION_EXTRA, AUDIO_UPDATES_ACTION_BUFFERING);
            sendUpdateBroadcast(audioUpdateExtra);

            mIsStartingAudio = true;
            mCurrentPlayingUrl = url;

            mLastStatePlayingUrl = url;
            mLastStatePlayingTag = audioTag;
            mLastStatePlayingTitle = title;
            mLastStateBlurImage = imgBlur;
            mLastRootTitle = rootTitle;
        }
    }

    /**
     * Called from onPrepared and from resumeLastPlay. A resume during preparation does nothing,
     * and onPrepared starts playback later.
     */
    private void startAndroidPlayer() {
        LiveRadioUpdate.getInstance().stopLiveRadioUpdates();
        if (!mIsAndroidPlayerPreparing) {
            if (mAndroidPlayer != null) {
                mAndroidPlayer.start();    
            }
            
            mIsStartingAudio = false;

            Bundle audioUpdateExtra = new Bundle();
            audioUpdateExtra.putString(AUDIO_UPDATES_TAG_EXTRA, mLastStatePlayingTag);
            audioUpdateExtra.putString(AUDIO_UPDATES_BLUR_EXTRA, mLastStateBlurImage);
            audioUpdateExtra.putInt(AUDIO_UPDATES_ACTION_EXTRA, AUDIO_UPDATES_ACTION_STARTED);
            sendUpdateBroadcast(audioUpdateExtra); 
        }
    }

    private void sendUpdateBroadcast(Bundle audioUpdateExtra) {
        Intent audioUpdateIntent = new Intent(AUDIO_UPDATES_ACTION);
        audioUpdateIntent.putExtras(audioUpdateExtra);
        mLocalBroadcastManager.sendBroadcast(audioUpdateIntent);
    }

    public boolean isPlayerStartingAudio() {
        return mIsStartingAudio;
    }

    /**
     * For live audio it issues the saved start again with a null pubDate, so no second listen
     * record is written. This restarts only because a live stop cleared mCurrentPlayingUrl.
     * On-demand audio continues from where it was paused.
     */
    public void resumeLastPlay() {
        mIsPlaying = true;

        if (mIsLiveStreamFlag) {
            startPlayer(mLastStatePlayingUrl, mLastStatePlayingTag, mLastStatePlayingTitle, mLastRootTitle, null, mLastStateBlurImage);
        } else {
            mOmniturePlaybackAnalytics.resume();
            startAndroidPlayer();
        }
    }

    /**
     * Frees the MediaPlayer; the next non-live startPlayer creates a new one, and the seek and
     * position methods do nothing or return -1 until then.
     */
    public void release() {
        if (mAndroidPlayer != null) {
            mAndroidPlayer.release();
        }
        
        mAndroidPlayer = null;
        mCurrentPlayingUrl = null;
    }

    /**
     * Keeps the given list itself, so later changes to it show through here; the position is the
     * index of the item now playing.
     */
    public void registerPlaylist(List<? extends IPlayerItem> sourcePlaylist, int currentlyPlayingElementPosition) {
        mPlaylist = sourcePlaylist;
        mCurrentlyPlayingIndex = currentlyPlayingElementPosition;

        findFirstElementInList();
    }

    /**
     * Finds the lowest index whose item has a URL: for URLs [null, null, "a"] it is 2. With a null
     * list, an empty list or no URLs at all, it is 0.
     */
    private void findFirstElementInList() {
        if (mPlaylist != null) {
            int playlistSize = mPlaylist.size();
            if (playlistSize > 0) {
                for (int i = 0; i < playlistSize; i++) {
                    IPlayerItem currentItem = mPlaylist.get(i);
                    String url = currentItem.getUrl();

                    if (url != null) {
                        mFirstAudioElementIndex = i;
                        return;
                    }
                }
            }
        }

        mFirstAudioElementIndex = 0;
    }

    public boolean isPlayingFirstElement() {
        return mPlaylist != null && mCurrentlyPlayingIndex == mFirstAudioElementIndex;
    }

    /**
     * Compares with the last position itself, even when that item has no URL.
     */
    public boolean isPlayingLastElement() {
        return mPlaylist != null && mCurrentlyPlayingIndex == mPlaylist.size() - 1;
    }

    /**
     * moveToNextPlaylistItem moves the index down one position, wrapping to the end. If the item
     * it returns has no URL, nothing plays and no event fires. An exception, such as from an empty
     * list, is reported as onNewItemPlayed(null).
     */
    public void playNextPlaylistItem() {
        try {
            if (mPlaylist != null) {
                IPlayerItem nextItem = moveToNextPlaylistItem();
                String url = nextItem.getUrl();
                String title = nextItem.getTitle();

                if (url != null) {
                    startPlayer(url, AUDIO_NON_LIVE_TAG, title, nextItem.getRootShowTitle(), nextItem.getPubDate(), nextItem.getImgBlur(), nextItem.getImgMedium());

                    if (mPlayerEvents != null) {
                        mPlayerEvents.onNewItemPlayed(nextItem);
                    }
                }
            }
        } catch (Exception e) {
            ListenLog.i("AudioPlayerManager", "Exception Handled", e);
            if (mPlayerEvents != null) {
                mPlayerEvents.onNewItemPlayed(null);
            }
        }
    }

    /**
     * Mirrors playNextPlaylistItem, stepping the index up through moveToPreviousPlaylistItem.
     */
    public void playPreviousPlaylistItem() {
        try {
            if (mPlaylist != null) {
                IPlayerItem previousItem = moveToPreviousPlaylistItem();
                String url = previousItem.getUrl();
                String title = previousItem.getTitle();

                if (url != null) {
                    startPlayer(url, AUDIO_NON_LIVE_TAG, title, previousItem.getRootShowTitle(), previousItem.getPubDate(), previousItem.getImgBlur(), previousItem.getImgMedium());

                    if (mPlayerEvents != null) {
                        mPlayerEvents.onNewItemPlayed(previousItem);
                    }
                }
            }
        } catch (Exception e) {
            ListenLog.i("AudioPlayerManager", "Exception Handled", e);
            if (mPlayerEvents != null) {
                mPlayerEvents.onNewItemPlayed(null);
            }
        }
    }

    /**
     * Steps the index up by one, wrapping from the end back to 0, and skips items whose URL is
     * null. The same bound and empty-list cases apply as in moveToNextPlaylistItem.
     */
    private IPlayerItem moveToPreviousPlaylistItem() {
        IPlayerItem item = null;
        int steps = 0;
        do {
            // With three items, index 2 and only item 1 having a URL: the index wraps to 0, which
            // has no URL, so steps becomes 1; it then moves to 1 and stops.
            mCurrentlyPlayingIndex++;

            if (mCurrentlyPlayingIndex >= mPlaylist.size()) {
                mCurrentlyPlayingIndex = 0;
            }

            item = mPlaylist.get(mCurrentlyPlayingIndex);
        } while (item != null && item.getUrl() == null && ++steps < mPlaylist.size());

        return item;
    }

    /**
     * Steps the index down by one, wrapping from 0 to the last position, and keeps stepping while
     * the item has no URL, at most once round the list: with no URL in it, an item without one is
     * returned and the caller plays nothing. An empty list makes get throw, which the caller
     * catches.
     */
    private IPlayerItem moveToNextPlaylistItem() {
        IPlayerItem item = null;
        int steps = 0;
        do {
            // With three items, index 0 and only item 1 having a URL: the index wraps to 2, which
            // has no URL, so steps becomes 1; it then moves to 1 and stops.
            mCurrentlyPlayingIndex--;

            if (mCurrentlyPlayingIndex < 0) {
                mCurrentlyPlayingIndex = mPlaylist.size() - 1;
            }

            item = mPlaylist.get(mCurrentlyPlayingIndex);
        } while (item != null && item.getUrl() == null && ++steps < mPlaylist.size());

        return item;
    }

    /**
     * Only acts while the MediaPlayer is playing. At 50,000 ms into a 60,000 ms track the target
     * 80,000 is capped to 60,000.
     */
    public void moveThirtySecondsForward() {
        if (mAndroidPlayer != null && mAndroidPlayer.isPlaying()) {
            int targetPosition = mAndroidPlayer.getCurrentPosition() + THIRTY_SECONDS_IN_MS;
            int duration = mAndroidPlayer.getDuration();

            mAndroidPlayer.seekTo(targetPosition < duration ? targetPosition : duration);
        }
    }

    /**
     * Only acts while playing; at 10,000 ms the target -5,000 is raised to 0.
     */
    public void moveFifteenSecondsBack() {
        if (mAndroidPlayer != null && mAndroidPlayer.isPlaying()) {
            int targetPosition = mAndroidPlayer.getCurrentPosition() - FIFTEEN_SECONDS_IN_MS;

            mAndroidPlayer.seekTo(targetPosition > 0 ? targetPosition : 0);
        }
    }

    /**
     * Returns -1 with no player or during preparation, when the duration isn't known yet.
     */
    public int getCurrentAudioDuration() {
        if (mAndroidPlayer != null && !mIsAndroidPlayerPreparing) {
            return mAndroidPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Also returns -1 when getCurrentPosition throws, for example when the player is in a state
     * that cannot report a position.
     */
    public int getCurrentAudioPosition() {
        if (mAndroidPlayer != null && !mIsAndroidPlayerPreparing) {
            try {
                return mAndroidPlayer.getCurrentPosition();
            } catch (Exception e) {
                // position unavailable; fall through to -1
            }
        }

        return -1;
    }

    /**
     * Only acts while playing, and passes the position on without bounding it to the duration.
     */
    public void seekAudioToPosition(int position) {
        if (mAndroidPlayer != null && mAndroidPlayer.isPlaying()) {
            mAndroidPlayer.seekTo(position);
        }
    }

    /**
     * Keeps the last accepted start's URL even after a stop or release.
     */
    public String getLastPlayedUrl() {
        return mLastStatePlayingUrl;
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null turns events off.
     */
    public void setPlayerEvents(IPlayerEvents playerEvents) {
        mPlayerEvents = playerEvents;
    }

    /**
     * startPlayer uses the URL, title, root show title, pub date, blur image and medium image (as
     * poster). The pub date is parsed with the pattern in startPlayer.
     */
    public interface IPlayerItem {
        public String getUrl();
        public String getTitle();
        public String getLink();
        public String getRootShowTitle();
        public String getPubDate();
        public String getImgBlur();
        public String getRootUrl();
        public String getImgMedium();
    }

    public interface IPlayerEvents {
        /**
         * Receives the item that was just started, or null when stepping through the playlist
         * threw.
         */
        public void onNewItemPlayed(IPlayerItem nextPlayableItem);
    }
}
