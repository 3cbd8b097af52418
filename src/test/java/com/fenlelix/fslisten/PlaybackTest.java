/*
 * Robolectric tests of playback: an episode tap into NowPlaying and its controls, the live radio
 * header and its timed updates, Home's player bar, and the media notification. Also supplies the
 * navigation, view and reflection helpers that PlaybackRulesTest imports. The player is the
 * AudioPlayerManager singleton. mediaPlayer() reads its private mAndroidPlayer by reflection to
 * check the ShadowMediaPlayer's state and data source. Each test starts from AppHost.device() with
 * a cleared memento, and AppHost.reset() runs after each one.
 */
package com.fenlelix.fslisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.activity.Splash;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.activity.content.RadioFragment;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.database.AudioListenedDAO;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.util.LiveRadioUpdate;
import com.fenlelix.fslisten.networking.util.NotificationsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.TimerTask;

/** Playing an episode, the live radio, Home's player bar, the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Dec 11's hour 2 episode, shown at row 4 of the list.
     */
    static final String AUDIO = "http://audio.media.example/audio/morning-20261211-07.mp3";
    static final String SHOW = "The Morning Show";

    /**
     * Kept static so a test can drive Home's lifecycle after other helpers have run. Each home()
     * call replaces it.
     */
    static ActivityController<Home> homeController;

    @Before
    public void setUp() {
        AppHost.device();
        ContentDetailFragment.getLastMemento().setRssModel(null);
    }

    @After
    public void tearDown() {
        AppHost.reset(); // ends a live stream's reading thread
    }

    /** Launcher → Splash → Home, keeping Home's controller. */
    static Home home() {
        homeController = AppHost.launch();
        return homeController.get();
    }

    /** Drawer → Radio, then The Morning Show's cell; returns the episode list once loaded. */
    static ListView morningShow(Home home) {
        // Grid cell 2 is The Morning Show. The poll waits until the episode list exists and has an
        // adapter.
        radio(home);
        ((GridView) v(home, R.id.genericGridView)).performItemClick(null, 2, 2);
        AppHost.until(() -> v(home, R.id.contentItemsView) != null && ((ListView) v(home, R.id.contentItemsView)).getAdapter() != null);
        return v(home, R.id.contentItemsView);
    }

    static void radio(Home home) {
        ((ListView) v(home, R.id.left_drawer)).performItemClick(null, 2, 2);
        AppHost.until(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            GridView grid = f instanceof RadioFragment && f.getView() != null ? v(f.getView(), R.id.genericGridView) : null;
            return grid != null && grid.getAdapter() != null && grid.getOnItemClickListener() != null;
        });
    }

    /** Radio list: 0 poster, 1 description, 2 Dec 11 header, 3-5 its hours 3..1, 6 Dec 10 header, 7-9. */
    static NowPlaying tapEpisode(Home home, ListView list, int position) {
        // Follows the NowPlaying activity the tap starts, then waits until the player has left its
        // starting phase.
        list.performItemClick(null, position, position);
        NowPlaying nowPlaying = AppHost.follow(home, NowPlaying.class);
        AppHost.until(() -> !player().isPlayerStartingAudio());
        return nowPlaying;
    }

    static AudioPlayerManager player() {
        return AudioPlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static ShadowMediaPlayer mediaPlayer() {
        // mAndroidPlayer is AudioPlayerManager's private MediaPlayer.
        return shadowOf((MediaPlayer) field(player(), "mAndroidPlayer"));
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses. Reflection
     * failures become an unchecked IllegalStateException, so callers declare no checked
     * exceptions.
     */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T v(Object root, int id) {
        // Accepts an Activity or a View as root. Any other object fails with ClassCastException.
        return (T) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id));
    }

    static String text(Object root, int id) {
        return ((TextView) v(root, id)).getText().toString();
    }

    static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Idling after the click runs the work the click posted, so state can be asserted immediately.
     */
    static void click(Activity activity, int id) {
        v(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View notificationView() {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationsUtil.NOTIFICATION_ID);
        // The notification's RemoteViews are inflated into a fresh FrameLayout so their views can
        // be read. The result is null when no notification with NOTIFICATION_ID is posted.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    @Config(qualifiers = "fr") // a device not in English still reads the feed's English dates
    public void episodeTapPlaysItInNowPlayingWithMp3Controls() {
        Home home = home();
        ListView list = morningShow(home);
        // Media the device can't open plays nothing, and the episode's tap then tries it again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO), new java.io.IOException("unreadable"));
        player().startPlayer(AUDIO, AudioPlayerManager.AUDIO_NON_LIVE_TAG, "hour 2", SHOW, null, null);
        assertFalse(player().isPlaying());
        // Clearing static state removes that exception. Every source then reports a 120000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set before NowPlaying opens, so the check below can catch the volume bar's
        // sync writing a different value.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        NowPlaying np = tapEpisode(home, list, 4);
        // Opening the player syncs the volume bar without changing the volume.
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(DataSource.toDataSource(AUDIO), mediaPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer().getState());
        assertTrue(AudioListenedDAO.getInstance().isAudioListened(AUDIO));
        assertEquals("Now Playing", text(np, R.id.headerTitle));
        assertEquals(SHOW, text(np, R.id.title));
        assertEquals("The Morning Show, hour 2", text(np, R.id.subTitle));
        // The seek bar's times follow the 120 s clip.
        AppHost.until(() -> text(np, R.id.remainingTime).startsWith("-00:01:5"));
        assertTrue(text(np, R.id.playedTime).startsWith("00:00:0"));

        click(np, R.id.playStopHolder);
        assertFalse(player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer().getState());
        assertEquals(R.drawable.play_btn, imageRes(v(np, R.id.playStopHolder)));
        click(np, R.id.playStopHolder);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer().getState());

        SeekBar volume = v(np, R.id.volumeBar);
        // Progress 50 with fromUser true means half of max, by integer division, so a max of 15
        // gives 7.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 50, true); // the user's drag
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(np, R.id.favoriteBtn);
        assertTrue(FavoritesDAO.getInstance().isFavorited(SHOW));
        // The episode was recorded as listened with its publish date.
        long favoriteId = FavoritesDAO.getInstance().getFavorites().get(0).getId();
        assertEquals(1, AudioListenedDAO.getInstance().findAudioListenedStartingFrom(favoriteId, 0));

        click(np, R.id.shareIcon);
        AppHost.until(() -> shadowOf(np).peekNextStartedActivity() != null);
        // Sharing starts a chooser, and the share intent itself is inside it as EXTRA_INTENT.
        Intent share = shadowOf(np).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm listening to The Morning Show on FS Listen: http://bit.ly/"));
    }

    @Test
    public void listenLiveHeaderStartsLiveStreamAndUpdatesFollowTheCalendar() throws Exception {
        Home home = home();
        radio(home);
        // The header gets its click listener only once the live schedule is loaded.
        AppHost.until(() -> v(home, R.id.radioHeader).hasOnClickListeners());
        String liveShow = text(home, R.id.listenLiveTitle);
        assertFalse(liveShow.isEmpty());

        v(home, R.id.radioHeader).performClick();
        NowPlaying np = AppHost.follow(home, NowPlaying.class);
        assertEquals("Live Radio", text(np, R.id.headerTitle));
        assertEquals(liveShow, text(np, R.id.title));
        assertNull(v(np, R.id.durationBar));
        AppHost.until(() -> text(home, R.id.playerTag).equals("Now playing: LIVE RADIO"));
        assertEquals(NowPlaying.LIVE_RADIO_URL, player().getLastPlayedUrl());

        // The poll is scheduled (first run after a minute); run its task now.
        assertNotNull(field(LiveRadioUpdate.getInstance(), "mTimer"));
        ((TextView) v(home, R.id.playerTitle)).setText("");
        ((TextView) v(home, R.id.listenLiveTitle)).setText("");
        ((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // LiveRadioUpdate's first anonymous class, the timer task, is built by reflection with the
        // singleton as its outer instance. It is run synchronously instead of after the minute's
        // delay.
        Constructor<?> task = Class.forName(LiveRadioUpdate.class.getName() + "$1").getDeclaredConstructor(LiveRadioUpdate.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(LiveRadioUpdate.getInstance())).run();
        AppHost.until(() -> text(home, R.id.playerTitle).equals(liveShow));
        assertEquals(liveShow, text(home, R.id.listenLiveTitle));
        assertEquals(liveShow, text(notificationView(), R.id.title));

        // Playing an episode ends the live updates.
        tapEpisode(home, morningShow(home), 4);
        assertNull(field(LiveRadioUpdate.getInstance(), "mTimer"));
    }

    @Test
    public void playerBarShowsStateTogglesAndReopensNowPlaying() {
        Home home = home();
        View bar = v(home, R.id.playerControl);
        assertEquals(View.GONE, bar.getVisibility());
        // A 500 ms preparation delay keeps the bar on "Buffering..." long enough to be seen.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 500));
        morningShow(home).performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("The Morning Show, hour 2", text(home, R.id.playerTitle));
        assertEquals("Buffering...", text(home, R.id.playerTag));
        // Finishing NowPlaying returns to Home. The tag then changes once playback is under way.
        AppHost.follow(home, NowPlaying.class).finish();
        AppHost.until(() -> text(home, R.id.playerTag).equals("Now playing"));

        ImageView playStop = v(home, R.id.playStopHolder);
        playStop.performClick();
        AppHost.idle(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer().getState());
        assertEquals(R.drawable.play_btn_white, imageRes(playStop));
        playStop.performClick();
        AppHost.idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer().getState());
        assertEquals(R.drawable.pause_btn_white, imageRes(playStop));

        // Tapping the bar reopens NowPlaying for the playing episode, with a duration bar because
        // it is not live.
        bar.performClick();
        NowPlaying np = AppHost.follow(home, NowPlaying.class);
        assertEquals(SHOW, text(np, R.id.title));
        assertEquals("The Morning Show, hour 2", text(np, R.id.subTitle));
        assertNotNull(v(np, R.id.durationBar));
    }

    @Test
    public void notificationFollowsThePlayerAndGoesWithHome() throws Exception {
        Home home = home();
        NowPlaying np = tapEpisode(home, morningShow(home), 4);
        View view = notificationView();
        assertEquals(SHOW, text(view, R.id.title));
        assertEquals("The Morning Show, hour 2", text(view, R.id.showDescription));
        assertEquals(R.drawable.notificationcenter_pause_btn, imageRes(v(view, R.id.playPauseHolder)));
        // Stopping in NowPlaying turns the button to play.
        click(np, R.id.playStopHolder);
        assertEquals(R.drawable.notificationcenter_play_btn, imageRes(v(notificationView(), R.id.playPauseHolder)));
        // The notification's button resumes the player.
        v(notificationView(), R.id.playPauseHolder).performClick();
        AppHost.idle(100);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.notificationcenter_pause_btn, imageRes(v(notificationView(), R.id.playPauseHolder)));

        // The poster: the cached image once NowPlaying's loader stored it, else the default thumb.
        File poster = new File(np.getFilesDir() + "/fs_offline/images/"
                + "http://thumbs.audio-app.example/thumbs/morning_medium.png".hashCode() + ".0");
        AppHost.until(poster::exists);
        // A poster already at the icon's size is shown as it is, and is not recycled.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", poster);
        v(home, R.id.playerControl).performClick();
        AppHost.follow(home, NowPlaying.class);
        assertTrue(posterDescription(notificationView()).contains(poster.getPath()));
        assertFalse(((BitmapDrawable) ((ImageView) v(notificationView(), R.id.icon)).getDrawable()).getBitmap().isRecycled());
        assertTrue(poster.delete());
        // With the poster file deleted, the rebuilt notification falls back to the default gray
        // thumb.
        v(home, R.id.playerControl).performClick();
        AppHost.follow(home, NowPlaying.class);
        assertTrue(posterDescription(notificationView()).contains("default_gray_thumb"));

        // Taking Home through pause, stop and destroy removes the notification.
        homeController.pause().stop().destroy();
        assertNull(notificationView());
    }

    static String posterDescription(View notification) {
        // The shadow bitmap's description records where the bitmap came from, such as a file path
        // or a resource name.
        ImageView icon = v(notification, R.id.icon);
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
    }
}
