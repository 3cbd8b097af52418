/*
 * Robolectric tests of the rules around playback: previous and next stopping at the playlist's
 * ends and skipping day headers, the skip buttons clamped to the clip, the mobile-data prompt
 * while Wi-Fi-only is on, and cached audio playing from its file offline. Helpers, AUDIO and setup
 * come from PlaybackTest by static import. player() is the AudioPlayerManager singleton, and
 * mediaPlayer() is the shadow of its MediaPlayer, so assertions read the state that UI clicks
 * leave behind. AUDIO is Dec 11's hour 2, list row 4.
 */
package com.fenlelix.fslisten;

import static com.fenlelix.fslisten.PlaybackTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.activity.content.NoInternetFragment;
import com.fenlelix.fslisten.audio.AudioUIController;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.model.RssModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** Rules under playback: playlist ends, seek clamps, the Wi-Fi-only prompt, cached audio offline. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Before
    public void setUp() {
        // Reuses PlaybackTest's setup on a throwaway instance: AppHost.device() and a cleared
        // memento.
        new PlaybackTest().setUp();
    }

    /** Whether NowPlaying's previous and next buttons are enabled (clickable, normal image). */
    static void buttons(NowPlaying np, boolean previous, boolean next) {
        ImageView p = v(np, R.id.previous), n = v(np, R.id.next);
        assertEquals(previous, p.isClickable());
        assertEquals(previous ? R.drawable.audio_track_previous_btn : R.drawable.audio_track_previous_btn_disabled, imageRes(p));
        assertEquals(next, n.isClickable());
        assertEquals(next ? R.drawable.audio_track_next_btn : R.drawable.audio_track_next_btn_disabled, imageRes(n));
    }

    /**
     * Day and "-hh.mp3" complete it: DEC + "11-06.mp3" is Dec 11's hour 1.
     */
    static final String DEC = "http://audio.media.example/audio/morning-202612";

    @Test
    public void previousAndNextStopAtThePlaylistEndsAndSkipHeaders() {
        Home home = home();
        ListView list = morningShow(home);
        // Row 9 is the last row, Dec 10's oldest episode.
        NowPlaying np = tapEpisode(home, list, 9);
        // Oldest episode: previous disabled.
        assertTrue(player().isPlayingLastElement());
        buttons(np, false, true);

        // Next moves toward newer rows: 9 to 8 to 7, then past header row 6 to row 5. That makes
        // three clicks.
        for (int i = 0; i < 3; i++) {
            click(np, R.id.next);
        }
        // Past the Dec 10 header to Dec 11's hour 1.
        assertEquals(DataSource.toDataSource(DEC + "11-06.mp3"), mediaPlayer().getDataSource());
        assertEquals("The Morning Show, hour 1", text(np, R.id.subTitle));
        buttons(np, true, true);

        // Two more clicks reach row 3, the newest, Dec 11's hour 3.
        click(np, R.id.next);
        click(np, R.id.next);
        // Newest episode: next disabled.
        assertTrue(player().isPlayingFirstElement());
        assertEquals(DataSource.toDataSource(DEC + "11-08.mp3"), mediaPlayer().getDataSource());
        buttons(np, true, false);

        // Previous returns to row 4, hour 2, which is AUDIO.
        click(np, R.id.previous);
        assertEquals(DataSource.toDataSource(AUDIO), mediaPlayer().getDataSource());
        buttons(np, true, true);

        // A list with nothing playable: next plays nothing, and the clip's times keep moving.
        player().registerPlaylist(Arrays.asList(new RssModel.Item(), new RssModel.Item()), 0);
        click(np, R.id.next);
        String remaining = text(np, R.id.remainingTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(remaining, text(np, R.id.remainingTime));

        // A controller made without the show's URL hides the favorite button until an item brings one.
        new AudioUIController(np, np.getWindow().getDecorView(), SHOW, null, null);
        assertEquals(View.INVISIBLE, v(np, R.id.favoriteBtn).getVisibility());
        // With index 1 current, next moves to index 0, row 5's episode.
        player().registerPlaylist(Arrays.asList((RssModel.Item) list.getItemAtPosition(5), new RssModel.Item()), 1);
        click(np, R.id.next);
        assertEquals(View.VISIBLE, v(np, R.id.favoriteBtn).getVisibility());
    }

    @Test
    public void skipButtonsClampToTheClip() {
        Home home = home();
        NowPlaying np = tapEpisode(home, morningShow(home), 4);
        // At the start, 15 s back clamps to 0. Then +30 s reaches 30000 and -15 s returns to
        // 15000.
        assertEquals(0, skip(np, R.id.fifteenBack));
        assertEquals(30000, skip(np, R.id.thirtyForward));
        assertEquals(15000, skip(np, R.id.fifteenBack));
        // Drag the seek bar to 95 %, then +30 s stops at the 120 s duration.
        SeekBar bar = v(np, R.id.durationBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 95 of the clip's 120000 ms is 114000 ms. The assert allows 1 ms of rounding.
        bar.setProgress(95);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(114000, player().getCurrentAudioPosition(), 1);
        // 114000 + 30000 = 144000, which clamps to the 120000 ms end.
        assertEquals(120000, skip(np, R.id.thirtyForward));
    }

    /** Taps a skip button; returns where it sought the player to. */
    static int skip(NowPlaying np, int id) {
        v(np, id).performClick();
        // The pending seek is read before the looper runs, while the seek is still queued on the
        // shadow player.
        int to = mediaPlayer().getPendingSeek();
        shadowOf(Looper.getMainLooper()).idle();
        return to;
    }

    @Test
    public void wifiOnlyPromptOnMobileData() {
        Home home = home();
        ListView list = morningShow(home);
        AppHost.network(false, true);

        // The view is null, and row 4 is hour 2. Wi-Fi-only starts on, so the tap raises the
        // prompt.
        list.performItemClick(null, 4, 4);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(player().getLastPlayedUrl());
        // Cancel leaves the setting stored as it was.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("audioOnlyPrefKey", true));

        list.performItemClick(null, 4, 4);
        // Accepting turns Wi-Fi-only off and lets the tap go on to NowPlaying.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("audioOnlyPrefKey", true));
        AppHost.follow(home, NowPlaying.class);
        // Waits for playback to be running, not just starting, before reading the data source.
        AppHost.until(() -> player().isPlaying() && !player().isPlayerStartingAudio());
        assertEquals(DataSource.toDataSource(AUDIO), mediaPlayer().getDataSource());

        // Home's player bar asks too once the setting is back on; cancel leaves the player alone.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("audioOnlyPrefKey", true).commit();
        v(home, R.id.playStopHolder).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(player().isPlaying());
    }

    static void answer(int button) {
        // Checks that the latest dialog is showing with the mobile-data title, clicks the given
        // button, runs the main looper, and confirms the dialog has closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Stream over mobile data?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineCachedAudioPlaysFromTheFile() {
        Home home = home();
        ListView list = morningShow(home);
        // Row 4's episode is put into the cache before the connection goes down.
        FenleLixCacheManager.getInstance().downloadAudioFile((RssModel.Item) list.getItemAtPosition(4), true);
        AppHost.network(false, false);

        NowPlaying np = tapEpisode(home, list, 4);
        assertTrue(player().isPlaying());
        // The data source is not the URL, so the player opened the cached file. The played URL is
        // still recorded as the episode's.
        assertNotEquals(DataSource.toDataSource(AUDIO), mediaPlayer().getDataSource());
        assertEquals(AUDIO, player().getLastPlayedUrl());
        // Home's player bar toggles it offline too.
        v(home, R.id.playStopHolder).performClick();
        AppHost.idle(100);
        assertFalse(player().isPlaying());
        v(home, R.id.playStopHolder).performClick();
        AppHost.idle(100);
        assertTrue(player().isPlaying());

        // An episode not cached opens the no-internet screen instead.
        list.performItemClick(null, 5, 5);
        AppHost.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NoInternetFragment);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(AUDIO, player().getLastPlayedUrl());
    }
}
