/*
 * Shows the playback screen for either the live stream or a single episode. configureViews reads
 * the show details from the launch intent's extras and saves them through NowPlayingMemento. With
 * no extras it restores the last saved state, or shows an error and finishes when none exists. It
 * then inflates the live or mp3 control layout into the content view and wires the shared widgets.
 * The play/stop button's tag holds a Boolean meaning "the next tap starts playback", which
 * startAudio, stopAudio, the update receiver and onResume set and setPlayStopImage draws. While
 * resumed, the activity listens for local audio-update broadcasts to refresh the subtitle, the
 * button and the AudioUIController, and the volume bar maps the music stream volume onto 0..100.
 */
package com.fenlelix.fslisten.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.audio.AudioUIController;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.util.NotificationsUtil;
import com.fenlelix.fslisten.networking.util.NowPlayingMemento;
import com.fenlelix.fslisten.networking.util.ShareUtil;

public class NowPlaying extends Activity
{
  /**
   * Keys for the launch intent's extras read in configureViews; EXTRA_CONTROL_VIEW holds
   * CONTROL_VIEW_LIVE_RADIO or CONTROL_VIEW_MP3.
   */
  public static final String EXTRA_TITLE = "titleExtra";
  public static final String EXTRA_ROOT_URL = "rootURLExtra";
  public static final String EXTRA_SUBTITLE = "timeExtra";
  public static final String EXTRA_BLUR_URL = "blurUrlExtra";
  public static final String EXTRA_POSTER = "posterExtra";
  public static final String EXTRA_CONTROL_VIEW = "controlView";
  public static final String EXTRA_START_RADIO = "startRadio";
  public static final String EXTRA_SHARE_LINK = "shareLink";
  /**
   * LIVE audio contents
   */
  public static final String LIVE_RADIO_URL = "icy://prn_fenlelix_ic_app_pri.akacast.akamaistream.net/7/223/5833/v1/auth.akacast.akamaistream.net/prn_fenlelix_ic_app_pri";
  /**
   * Tag passed to startPlayer together with LIVE_RADIO_URL when the live view starts playback.
   */
  public static final String LIVE_AUDIO_TAG = "LIVE RADIO";

  public static final int CONTROL_VIEW_LIVE_RADIO = 0;
  public static final int CONTROL_VIEW_MP3 = 1;

  /**
   * Prefix joined to the blur and poster image names to build the URLs handed to the image loader
   * and the notification.
   */
  private static final String THUMBS_BASE_URL = "http://thumbs.audio-app.example/thumbs/";

  private TextView mHeaderTitle, mTitle, mSubTitle;
  private ImageView mFavorite;
  private String mRootUrl;
  private String mSubTitleString;
  private String mShowTitle = "";
  private String mPosterUrl;
  private ImageView mPlayStopHolder;
  private NetworkImageView mPoster, mBlurImage;

  private SeekBar mVolumeBar;
  private AudioManager mAudioManager;
  private int mMaxVolume;
  /**
   * True when the live layout was inflated; it also picks the header text, what startAudio plays,
   * and whether an AudioUIController is created.
   */
  private boolean mControlViewLive;
  private String mBlurImageUrl;
  private AudioPlayerManager mAudioPlayerManager;
  /**
   * Set only from EXTRA_START_RADIO; onResume clears it after one startAudio call so later resumes
   * do not restart playback.
   */
  private boolean mStartRadioFlag;
  /**
   * Set when no state could be loaded; onResume and onPause then return early because the widgets
   * and the receiver were never set up.
   */
  private boolean mNoResourcesLoadedFlag;
  /**
   * Created only for the mp3 view and null in the live view, which is why each use is
   * null-checked.
   */
  private AudioUIController mAudioUIController;
  private String mLink;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.now_playing);

    // Fetched before configureViews because the previous/next button state there reads from it.
    mAudioPlayerManager = AudioPlayerManager.getInstance(this);
    Intent i = getIntent();
    Bundle bundle = i.getExtras();
    configureViews(bundle);
  }

  private void configureViews(Bundle bundle)
  {
    if (bundle == null || bundle.isEmpty())
    {
      // No extras were passed, restore the last saved state.
      NowPlayingMemento.NowPlayingState nowPlayingState = NowPlayingMemento.getLastNowPlayingState();
      if (nowPlayingState == null)
      {
        handleErrorMessage();
        return;
      }

      mShowTitle = nowPlayingState.getTitle();
      mRootUrl = nowPlayingState.getRootUrl();
      mSubTitleString = nowPlayingState.getSubTitle();
      mBlurImageUrl = nowPlayingState.getBlur();
      mPosterUrl = nowPlayingState.getPoster();
      mLink = nowPlayingState.getLink();
      mControlViewLive = nowPlayingState.isControlViewLive();
    }
    else
    {
      mShowTitle = bundle.getString(EXTRA_TITLE);
      mRootUrl = bundle.getString(EXTRA_ROOT_URL);
      mSubTitleString = bundle.getString(EXTRA_SUBTITLE);
      mBlurImageUrl = bundle.getString(EXTRA_BLUR_URL);
      mPosterUrl = bundle.getString(EXTRA_POSTER);
      mLink = bundle.getString(EXTRA_SHARE_LINK);
      // A missing EXTRA_CONTROL_VIEW reads as 0, which equals CONTROL_VIEW_LIVE_RADIO, so the live
      // layout is the default.
      mControlViewLive = bundle.getInt(EXTRA_CONTROL_VIEW) == CONTROL_VIEW_LIVE_RADIO;
      // Only read on this path; a screen restored from the memento never starts playback by
      // itself.
      mStartRadioFlag = bundle.getBoolean(EXTRA_START_RADIO);
      // Saves these extras so a later launch with none can restore the same screen.
      NowPlayingMemento.setNowPlayingMemento(bundle);
    }

    LinearLayout parentView = (LinearLayout) findViewById(R.id.contentView);
    LayoutInflater inflater = LayoutInflater.from(this);
    // Attaches the chosen layout to parentView, so the findViewById calls below find widgets from
    // either layout.
    inflater.inflate(mControlViewLive ? R.layout.now_playing_live_radio : R.layout.now_playing_mp3_control, parentView, true);

    // =============================================================================
    // Common stuff
    // =============================================================================
    findViewById(R.id.back).setOnClickListener(backBtnListener);
    findViewById(R.id.shareIcon).setOnClickListener(mShareClickListener);

    mBlurImage = (NetworkImageView) findViewById(R.id.blurredBackground);
    mPoster = (NetworkImageView) findViewById(R.id.poster);
    mHeaderTitle = (TextView) findViewById(R.id.headerTitle);
    mTitle = (TextView) findViewById(R.id.title);
    mSubTitle = (TextView) findViewById(R.id.subTitle);

    mVolumeBar = (SeekBar) findViewById(R.id.volumeBar);
    mVolumeBar.setOnSeekBarChangeListener(mVolumeChanged);
    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Kept for scaling between the stream's volume steps and the bar's 0..100 range in both
    // directions.
    mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    mPlayStopHolder = (ImageView) findViewById(R.id.playStopHolder);
    mPlayStopHolder.setOnClickListener(mPlayStopListener);

    mFavorite = (ImageView) findViewById(R.id.favoriteBtn);
    mFavorite.setOnClickListener(mFavoritesClickListener);

    // Set UI content
    mHeaderTitle.setText(getString(mControlViewLive ? R.string.now_playing_live_header : R.string.now_playing_mp3_header));
    mTitle.setText(mShowTitle);
    mSubTitle.setText(mSubTitleString);

    ImageLoader loader = ImageCacheManager.getInstance().getImageLoader();
    String url = THUMBS_BASE_URL + mBlurImageUrl;
    mBlurImage.setImageUrl(url, loader);

    // mPosterUrl now holds the full URL, which the notification below also receives.
    mPosterUrl = THUMBS_BASE_URL + mPosterUrl;
    mPoster.setImageUrl(mPosterUrl, loader);

    NotificationsUtil.getInstance().sendNotification(mShowTitle, mSubTitleString, mPosterUrl);

    Drawable background = mPoster.getBackground();
    // Alpha 100 of 255 draws the poster's background at about 40% opacity.
    if (background != null)
      background.setAlpha(100);

    if (!mControlViewLive)
    {
      mAudioUIController = new AudioUIController(this, parentView, mShowTitle, mRootUrl, mLink);
    }

    // Runs after mFavorite has been found, since it sets that button's image or visibility.
    initFavoriteButton(mShowTitle);

    ImageView previousBtn = (ImageView) findViewById(R.id.previous);
    ImageView nextBtn = (ImageView) findViewById(R.id.next);
    // Previous is disabled with a dimmed image while the manager reports playing the last element,
    // and next while it reports the first; either button may be absent from the inflated layout,
    // hence the null checks.
    if (mAudioPlayerManager.isPlayingLastElement())
    {
      if (previousBtn != null)
      {
        previousBtn.setClickable(false);
        previousBtn.setImageResource(R.drawable.audio_track_previous_btn_disabled);
      }
    }
    else
    {
      if (previousBtn != null)
      {
        previousBtn.setClickable(true);
        previousBtn.setImageResource(R.drawable.audio_track_previous_btn);
      }
    }

    if (mAudioPlayerManager.isPlayingFirstElement())
    {
      if (nextBtn != null)
      {
        nextBtn.setClickable(false);
        nextBtn.setImageResource(R.drawable.audio_track_next_btn_disabled);
      }
    }
    else
    {
      if (nextBtn != null)
      {
        nextBtn.setClickable(true);
        nextBtn.setImageResource(R.drawable.audio_track_next_btn);
      }
    }
  }

  /**
   * The flag is set before finish so the lifecycle callbacks that still run skip the uninitialised
   * views, and the notification is cancelled because no show was loaded.
   */
  private void handleErrorMessage()
  {
    mNoResourcesLoadedFlag = true;
    Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
    NotificationsUtil.getInstance().cancelNotification();
    finish();
  }

  private void initFavoriteButton(String title)
  {
    // Without a root URL there is nothing to store with a favorite, so the button is hidden but
    // keeps its space in the layout.
    if (mRootUrl == null)
    {
      mFavorite.setVisibility(View.INVISIBLE);
    }
    else
    {
      boolean isFavorite = FavoritesDAO.getInstance().isFavorited(title);
      mFavorite.setImageResource(isFavorite ? R.drawable.favorite_btn_selected : R.drawable.favorite_btn_idle);
    }
  }

  private View.OnClickListener mFavoritesClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      final String showTitle = mShowTitle;
      // Favorites are keyed by show title; the click toggles membership and sets the image to the
      // new state without asking the DAO again.
      boolean isFavoriteSelected = FavoritesDAO.getInstance().isFavorited(showTitle);
      if (isFavoriteSelected)
        FavoritesDAO.getInstance().removeFavorite(showTitle);
      else
        FavoritesDAO.getInstance().addFavorite(showTitle, mRootUrl);

      mFavorite.setImageResource(isFavoriteSelected ? R.drawable.favorite_btn_idle : R.drawable.favorite_btn_selected);
    }
  };

  private View.OnClickListener mShareClickListener = new View.OnClickListener()
  {

    @Override
    public void onClick(View v)
    {
      // With no episode link, the share offers the app's store listing with the live radio text;
      // otherwise it shares the episode link and title.
      if (mLink == null)
      {
        ShareUtil.createShareChooser(NowPlaying.this, null, R.string.share_from_live_radio, "http://play.google.com/store/apps/details?id=com.fenlelix.fslisten", null);
      }
      else
      {
        ShareUtil.createShareChooser(NowPlaying.this, null, R.string.share_from_episode, mLink, mShowTitle);
      }
    }
  };

  private View.OnClickListener backBtnListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      onBackPressed();
    }
  };

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // Applies the exit animation right after the activity starts finishing.
    overridePendingTransition(R.anim.animation_stand, R.anim.animation_totop_out);
  }

  private View.OnClickListener mPlayStopListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      if (mAudioPlayerManager.isPlayerStartingAudio())
      {
        // Do nothing, let the player play the content, it will notify later.
        return;
      }

      boolean play;
      // Tag true means the next tap starts playback; a missing tag counts as false, so a tap
      // before any tag is set stops playback.
      if (mPlayStopHolder.getTag() != null)
        play = ((Boolean) mPlayStopHolder.getTag()).booleanValue();
      else
        play = false;

      if (play)
      {
        startAudio();
      }
      else
      {
        stopAudio();
      }

      // Redraws from the tag that startAudio or stopAudio has just set.
      setPlayStopImage();
    }
  };

  private SeekBar.OnSeekBarChangeListener mVolumeChanged = new SeekBar.OnSeekBarChangeListener()
  {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser)
    {
      // Only a drag by the user sets the volume; the bar synced from the stream volume leaves it as
      // it is. SeekBar level is taken as 0..100; for example level 50 with a max volume of 15 gives
      // 7.5, truncated to 7.
      if (!fromUser)
        return;
      float progress = ((float) level / 100);
      progress = mMaxVolume * progress;
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) progress, 0);
    }
  };

  private BroadcastReceiver mAudioUpdatesReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The extras are read only for the track title in the buffering case.
      Bundle bundle = intent.getExtras();
      // Actions BUFFERING, STARTED and STOPPED are content changed, player initialized and player
      // released; any other value only refreshes the button.
      int action = intent.getIntExtra("audioUpdateAction", 0);
      switch (action)
      {
        // Content changed
        case AudioPlayerManager.AUDIO_UPDATES_ACTION_BUFFERING:

          // The live radio only gets the Show's title, it doesn't have subtitles
          if (!mControlViewLive)
          {
            // The new track title becomes the subtitle and is written to the memento, so a
            // restored screen shows it too.
            String showTitle = bundle.getString("audioTitle");
            mSubTitle.setText(showTitle);
            NowPlayingMemento.getLastNowPlayingState().setSubTitle(showTitle);
          }

          break;

        // Player initialized
        case AudioPlayerManager.AUDIO_UPDATES_ACTION_STARTED:
          if (mAudioUIController != null)
            mAudioUIController.init();
          break;

        // Player released
        case AudioPlayerManager.AUDIO_UPDATES_ACTION_STOPPED:
          if (mAudioUIController != null)
            mAudioUIController.stop();
          break;

        default:
          break;
      }
      // Whatever the action, the button is re-synced with the player's real state: when nothing is
      // playing, the next tap starts playback.
      mPlayStopHolder.setTag(!mAudioPlayerManager.isPlaying());
      setPlayStopImage();
    }
  };

  @Override
  protected void onResume()
  {
    super.onResume();
    if (mNoResourcesLoadedFlag)
      return;

    // Registered here and removed in onPause, so updates are only handled while the screen is in
    // front.
    LocalBroadcastManager.getInstance(this).registerReceiver(mAudioUpdatesReceiver,
        new IntentFilter("com.fenlelix.audio.update.ui"));

    if (mStartRadioFlag)
    {
      // Start playback only once, as requested by the caller.
      mStartRadioFlag = false;
      startAudio();
    }

    // Synced after the possible auto-start above, so the button reflects the player's actual
    // state.
    mPlayStopHolder.setTag(!mAudioPlayerManager.isPlaying());
    setPlayStopImage();
    // Moves the bar to the current stream volume; for example, 7 of 15 steps gives 46.
    mVolumeBar.setProgress(getCurrentVolume());

    if (mAudioUIController != null)
      mAudioUIController.init();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Analytics pausing runs before the early return, so it also happens when nothing was loaded.
    OmnitureWrapper.pause(this);
    if (mNoResourcesLoadedFlag)
      return;

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mAudioUpdatesReceiver);
    if (mAudioUIController != null)
      mAudioUIController.stop();
  }

  private boolean setPlayStopImage()
  {
    boolean play;
    if (mPlayStopHolder.getTag() != null)
      play = ((Boolean) mPlayStopHolder.getTag()).booleanValue();
    else
      play = false;

    // Tag true draws the play image, while false or a missing tag draws the pause image.
    mPlayStopHolder.setImageResource(!play ? R.drawable.pause_btn : R.drawable.play_btn);
    return play;
  }

  private void stopAudio()
  {
    // Tag true so the following tap starts playback again.
    mPlayStopHolder.setTag(true);
    mAudioPlayerManager.stopPlayer();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  private void startAudio()
  {
    if (mControlViewLive)
    {
      // The live view always plays the fixed stream, while the mp3 view asks the manager to resume
      // what it last played.
      mAudioPlayerManager.startPlayer(LIVE_RADIO_URL, LIVE_AUDIO_TAG, mShowTitle, null, null, mBlurImageUrl);
    }
    else
    {
      mAudioPlayerManager.resumeLastPlay();
    }
    // Marks the state as playing at once, so the button shows pause before the player confirms;
    // the update receiver corrects it later.
    mPlayStopHolder.setTag(false);
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Lets the system handle the key as usual and reads the new volume back after 250 ms to move
    // the bar.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    {
      // Wait for the volume to be set by the board of target device
      // and then sync the UI.
      mVolumeBar.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          mVolumeBar.setProgress(getCurrentVolume());
        }
      }, 250);
    }
    return super.onKeyDown(keyCode, event);
  }

  private int getCurrentVolume()
  {
    // Converts the stream volume to the bar's 0..100 scale, the inverse of onProgressChanged; for
    // example, 15 of 15 gives 100.
    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float progress = ((float) volume / (float) mMaxVolume) * 100;
    return (int) progress;
  }
}
