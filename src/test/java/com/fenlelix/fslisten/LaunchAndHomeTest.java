/*
 * Robolectric tests drive the app from launch to the Home screen. They cover the storage check and
 * config fetch in Splash, the version gate, the fallback to a cached config when offline, the
 * navigation drawer, the no-internet screen, Volley image caching and analytics. Assertions read
 * state through app singletons, through the fragment in the content frame, and through
 * OmnitureTracking log lines gathered by logs() and events(). Reflection reaches two private
 * static fields: the data folder read by stubserver.StubServer and the Facebook SDK's session map.
 * Simulated time moves only when a test idles the main looper, so drawer slides and player
 * position polls advance step by step.
 */
package com.fenlelix.fslisten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.activity.Splash;
import com.fenlelix.fslisten.activity.content.*;
import com.fenlelix.fslisten.adapter.DrawerMenuAdapter;
import com.fenlelix.fslisten.analytics.OmnitureLiveAnalyticsLogic;
import com.fenlelix.fslisten.analytics.OmniturePlaybackAnalyticsLogic;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.VersionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Launch, home and its drawer, the no-internet screen, images, analytics. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndHomeTest {

    /**
     * Key of the fetched config in FenleLixCacheManager, always used with index 0. The offline
     * test serves its config from a thumbs/index.json file, which matches this path's last
     * segment.
     */
    static final String CONFIG_URL = "https://feeds.media.example/thumbs/";
    /**
     * Starts Splash as the launcher would, so its normal start-up path runs.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * Gives the offline test an empty data folder of its own, deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the device state AppHost.device() sets
        // up.
        AppHost.device();
    }

    /**
     * Returns only the Home activity; tests that must pause or destroy Home call AppHost.launch()
     * themselves to keep the controller.
     */
    static Home launch() {
        return AppHost.launch().get();
    }

    /** Lets the drawer's slide run to its end, as a display's frames would. */
    static void settle(DrawerLayout drawer) {
        // 40 steps of 25 ms give the slide one second of simulated time. computeScroll moves the
        // drawer's scroller each step, because no real frames are drawn here.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Points the stand-in servers at another data folder; returns the one served before. */
    static File serve(File dir) throws Exception {
        // The class is looked up by name at run time, so this test needs no compile-time reference
        // to it.
        Field data = Class.forName("stubserver.StubServer").getDeclaredField("data");
        data.setAccessible(true);
        File before = (File) data.get(null);
        data.set(null, dir);
        // The caller keeps the returned folder and passes it back in a finally block, so later
        // tests see the usual data again.
        return before;
    }

    /**
     * Builds a config body. For example, config("1.0.1", "Forced") gives minAppVersion "1.0.1",
     * the message "Update to 1.0.1", one show titled "Forced" and an empty podcasts list.
     */
    static String config(String minVersion, String show) {
        return "{\"minAppVersion\":\"" + minVersion + "\",\"minAppVersionMessage\":\"Update to " + minVersion
                + "\",\"shows\":[{\"title\":\"" + show + "\",\"url\":\"http://feeds.media.example/rss/morning.xml\"}],\"podcasts\":[]}";
    }

    @Test
    public void launchAtHundredMegabytesFetchesConfigAndOpensHome() {
        // 24415 blocks of 4096 bytes are 100,003,840 bytes. One block fewer is 99,999,744 bytes,
        // so the 100,000,000-byte limit falls between the two tests.
        AppHost.storage(24415L * 4096); // 100.003 MB: the least that launches
        Home home = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A successful launch leaves the config in the cache under CONFIG_URL.
        assertTrue(FenleLixCacheManager.getInstance().checkIfCached(CONFIG_URL, 0));
        FenleLixDownloadManager manager = FenleLixDownloadManager.getInstance();
        // The fetched config has been parsed into the download manager: its first radio show and
        // its two podcasts.
        assertEquals("The Morning Show", manager.getRadioContent(null).get(0).getTitle());
        assertEquals(2, manager.getPodcastContent(null).size());
        // Idling first lets Home put Favorites into the content frame before the check.
        AppHost.idle(300);
        assertTrue(content(home) instanceof FavoritesFragment);
    }

    @Test
    public void launchBelowHundredMegabytesShowsDialogThenCloses() {
        AppHost.storage(24414L * 4096); // 99.9997 MB
        Splash splash = Robolectric.buildActivity(Splash.class, LAUNCHER).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Not enough space", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so the positive button is the only way to leave the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        assertTrue(splash.isFinishing());
        // Splash finishes without starting Home. The config is never fetched, so the storage check
        // runs before any network request.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(FenleLixCacheManager.getInstance().checkIfCached(CONFIG_URL, 0));
    }

    @Test
    public void offlineUsesConfigCachedEarlierAndNewerMinVersionForcesUpdate() throws Exception {
        // The config lives at thumbs/index.json under the temporary root, which now becomes the
        // served folder.
        File index = new File(tmp.newFolder("thumbs"), "index.json");
        File stubData = serve(tmp.getRoot());
        try {
            // This first launch runs online and caches the "Earlier Show" config for the offline
            // launch that follows.
            Files.writeString(index.toPath(), config("1.0", "Earlier Show"));
            launch();
            // Offline (config unreachable): the copy cached by that run is used
            index.delete();
            // With the network off, the config can only come from the cache left by the launch
            // above.
            AppHost.reset();
            AppHost.network(false, false);
            launch();
            assertEquals("Earlier Show", FenleLixDownloadManager.getInstance().getRadioContent(null).get(0).getTitle());

            // Served config above 1.0: the store dialog instead of Home
            Files.writeString(index.toPath(), config("1.0.1", "Forced"));
            // The network is back and serves a minimum of 1.0.1, above the installed 1.0.
            AppHost.reset();
            AppHost.network(true, false);
            Splash splash = Robolectric.buildActivity(Splash.class, LAUNCHER).setup().get();
            // The fetch runs in the background, so the test waits for the dialog rather than
            // checking at once.
            AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update to 1.0.1", shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            // Home is never started while the update dialog is up.
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(50);
            // The positive button opens this package's store page and finishes Splash.
            assertEquals("market://details?id=com.fenlelix.fslisten", shadowOf(splash).getNextStartedActivity().getDataString());
            assertTrue(splash.isFinishing());

            // Offline with nothing cached: Home opens all the same, with no shows in Favorites
            index.delete();
            AppHost.reset();
            AppHost.network(false, false);
            // Deletes the config cached by the earlier launches. assertTrue also confirms that a
            // copy was there, so this offline launch has nothing to fall back on.
            assertTrue(FenleLixCacheManager.getInstance().removeCachedFile(CONFIG_URL, 0));
            ActivityController<Home> home = AppHost.launch();
            AppHost.idle(500);
            // Favorites shows an empty grid because no config could be loaded.
            assertEquals(0, ((GridView) home.get().findViewById(R.id.genericGridView)).getCount());
            // The config that Podcasts then fetches comes after the user moved on to Settings.
            Files.writeString(index.toPath(), config("1.0", "Later Show"));
            // AsyncTask work is queued in this list instead of run. The fetch started by Podcasts
            // (position 3) stays pending while the user moves on to Settings (position 5).
            List<Runnable> fetches = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(fetches::add);
            ListView drawer = (ListView) home.get().findViewById(R.id.left_drawer);
            drawer.performItemClick(null, 3, 3);
            AppHost.idle(500);
            drawer.performItemClick(null, 5, 5);
            AppHost.idle(500);
            // Restores the normal executor before the queued work is run by hand.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Only one task is queued, the Podcasts fetch; opening Settings adds none.
            assertEquals(1, fetches.size());
            // The late fetch still updates the download manager, yet Settings stays on screen.
            fetches.get(0).run();
            AppHost.idle(300);
            assertEquals("Later Show", FenleLixDownloadManager.getInstance().getRadioContent(null).get(0).getTitle());
            assertTrue(content(home.get()) instanceof SettingsFragment);
            // Tears Home down, since this controller came from AppHost.launch() directly.
            home.pause().stop().destroy();
        } finally {
            serve(stubData);
        }
    }

    @Test
    public void forceUpdateComparesVersionNumberByNumber() {
        // installed: 1.0
        assertFalse(VersionManager.checkForceUpdate(null));
        // A blank or null minimum never forces an update.
        assertFalse(VersionManager.checkForceUpdate(" "));
        assertFalse(VersionManager.checkForceUpdate("1.0"));
        // Missing parts count as zero, so "1.0.0" equals the installed "1.0".
        assertFalse(VersionManager.checkForceUpdate("1.0.0"));
        assertFalse(VersionManager.checkForceUpdate("0.9"));
        // Parts are compared as numbers from the left. For "0.10", the first part 0 is below 1, so
        // the trailing 10 is never reached. For "1.10", the parts 1 = 1, then 10 > 0 force the
        // update.
        assertFalse(VersionManager.checkForceUpdate("0.10"));
        assertTrue(VersionManager.checkForceUpdate("1.0.1"));
        assertTrue(VersionManager.checkForceUpdate("1.10"));
        assertTrue(VersionManager.checkForceUpdate("2"));
    }

    @Test
    public void drawerSwapsSectionsTitleAndHighlight() {
        Home home = launch();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        View bar = home.getSupportActionBar().getCustomView();
        TextView title = (TextView) bar.findViewById(R.id.actionBarTitle);
        // The action bar icon toggles the drawer: the first click opens it, the second closes it.
        bar.findViewById(R.id.actionBarIcon).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));
        bar.findViewById(R.id.actionBarIcon).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));

        // Indexed by drawer position. Position 0 is a header, so its entries are null.
        Class<?>[] screens = {null, FavoritesFragment.class, RadioFragment.class, PodcastFragment.class,
                DownloadsFragment.class, SettingsFragment.class};
        String[] titles = {null, "Favorites", "Radio", "Podcasts", "Downloads", "Settings"};
        // Visits 2 to 5 and ends on 1, so each click changes the section on screen.
        for (int position : new int[] {2, 3, 4, 5, 1}) {
            bar.findViewById(R.id.actionBarIcon).performClick();
            settle(drawer);
            list.performItemClick(null, position, position);
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(list));
            assertEquals(screens[position], content(home).getClass());
            assertEquals(titles[position], title.getText().toString());
            DrawerMenuAdapter menu = (DrawerMenuAdapter) list.getAdapter();
            // Exactly one menu item is highlighted: the one just clicked.
            for (int i = 0; i < menu.getCount(); i++) {
                assertEquals(i == position, menu.getItem(i).getSelected());
            }
        }
    }

    @Test
    public void drawerHeadersDoNothingCurrentOnlyClosesGoOpensAppOrStore() {
        Home home = launch();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        TextView title = (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        DrawerMenuAdapter menu = (DrawerMenuAdapter) list.getAdapter();
        // Waits until Favorites is in the frame, so the reference below is the fragment shown.
        AppHost.idle(300);
        Fragment favorites = content(home);
        drawer.openDrawer(list);
        settle(drawer);
        // Positions 0 and 6 are headers. Clicking them leaves the drawer open and changes nothing.
        for (int header : new int[] {0, 6}) {
            list.performItemClick(null, header, header);
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(list));
        }
        list.performItemClick(null, 1, 1); // the section on screen
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        // Choosing the current section only closes the drawer; the same fragment instance stays.
        assertSame(favorites, content(home));

        drawer.openDrawer(list);
        settle(drawer);
        // With the GO app absent, position 7 opens its store page through ACTION_VIEW.
        list.performItemClick(null, 7, 7); // GO, not installed: its store page
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenlelix.videogo", store.getDataString());
        // Leaving for GO keeps the section, the title and the highlight as they were. Position 7
        // is never marked selected.
        assertSame(favorites, content(home));
        assertEquals("Favorites", title.getText().toString());
        assertTrue(menu.getItem(1).getSelected());
        assertFalse(menu.getItem(7).getSelected());

        ComponentName go = new ComponentName("com.fenlelix.videogo", "com.anvato.videogo.MainActivity");
        // Registering the activity makes the GO package resolvable, so the next click launches it
        // directly.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(go);
        list.performItemClick(null, 7, 7); // installed: the app itself
        assertEquals(go, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void noInternetScreenFromListenLiveHeaderAndPlayerBar() {
        Home home = launch();
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // Position 2 opens Radio.
        list.performItemClick(null, 2, 2);
        settle((DrawerLayout) home.findViewById(R.id.drawer_layout));
        View radio = content(home).getView();
        TextView live = (TextView) radio.findViewById(R.id.listenLiveTitle);
        // Waits until the live header has a visible, filled-in title before going offline.
        AppHost.until(() -> live.isShown() && live.getText().length() > 0);
        AppHost.network(false, false);
        radio.findViewById(R.id.radioHeader).performClick();
        AppHost.idle(600);
        assertTrue(content(home) instanceof NoInternetFragment);
        assertTrue(AppHost.texts(content(home).getView()).contains(home.getString(R.string.no_internet)));
        assertTrue(logs("OmnitureTracking").contains(
                "Action: NoInternetFragment [Key: page.name Value: fslistenandroid:no connection:no connection]"));
        // Back returns from the no-internet screen to Radio.
        home.onBackPressed();
        AppHost.idle(600);
        assertTrue(content(home) instanceof RadioFragment);

        // the player bar appears on the first audio update; tapped offline with nothing cached
        AudioPlayerManager.getInstance(home).startPlayer(MP3, AudioPlayerManager.AUDIO_NON_LIVE_TAG, "Episode", "Show", null, null);
        AppHost.idle(100);
        View bar = home.findViewById(R.id.playerControl);
        assertTrue(bar.isShown());
        bar.performClick();
        AppHost.idle(600);
        assertTrue(content(home) instanceof NoInternetFragment);
        // Offline, the bar opens the no-internet screen instead of starting another activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void gridPosterLoadsThroughVolleyIntoDiskCache() {
        Home home = launch();
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // Position 3 opens Podcasts, whose grid posters load through Volley.
        list.performItemClick(null, 3, 3);
        settle((DrawerLayout) home.findViewById(R.id.drawer_layout));
        GridView grid = (GridView) content(home).getView().findViewById(R.id.genericGridView);
        String url = "http://media.example/thumbs/inside-game_medium.png";
        // The disk cache file is named from the URL's hashCode under fs_offline/images.
        File file = new File(home.getFilesDir(), "fs_offline/images/" + url.hashCode() + ".0");
        AppHost.until(() -> grid.getChildCount() > 0 && file.isFile());
        NetworkImageView poster = (NetworkImageView) grid.getChildAt(0).findViewById(R.id.poster);
        assertEquals(url, poster.getImageURL());
        AppHost.until(() -> poster.getDrawable() instanceof BitmapDrawable);
        ImageLoader loader = ImageCacheManager.getInstance().getImageLoader();
        assertTrue(loader.isCached(url, 0, 0));
        // The same URL counts as cached for 0x0 and 50x50, so the loader keeps a single entry
        // whatever size is requested.
        assertTrue(loader.isCached(url, 50, 50)); // one file whatever the size asked
        assertFalse(loader.isCached("http://media.example/thumbs/other.png", 0, 0));
    }

    @Test
    public void analyticsPageViewsLifecycleAndAppEvents() {
        // Home is built from the intent that Splash started, so the flow runs as in a real launch.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, LAUNCHER).setup();
        AppHost.until(splash.get()::isFinishing);
        splash.pause().stop().destroy();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        AppHost.idle(300);
        List<String> logs = logs("OmnitureTracking");
        assertTrue(logs.contains("Action: Start Screen [Key: page.name Value: fslistenandroid:launch:launch page]"));
        // Splash logs its own resume and pause, besides the launch page view.
        assertTrue(logs.containsAll(List.of("Omniture onResume: Splash", "Omniture onPause: Splash")));
        assertTrue(logs.contains("Action: FavoritesFragment [Key: page.name Value: fslistenandroid:favorites:favorites page]"));

        home.pause();
        assertTrue(logs("OmnitureTracking").contains("Omniture onPause: Home"));
        // Pausing Home deactivates the Facebook app session, and resuming activates it again. Both
        // waits loop until the state flips.
        AppHost.until(() -> !facebookAppActive());
        home.resume();
        AppHost.until(LaunchAndHomeTest::facebookAppActive);
    }

    /** The Facebook SDK's session state for the app, as activateApp / deactivateApp leave it. */
    static boolean facebookAppActive() {
        try {
            // Reads a private static map of the SDK by reflection.
            Field map = Class.forName("com.facebook.AppEventsLogger$PersistedAppSessionInfo").getDeclaredField("appSessionInfoMap");
            map.setAccessible(true);
            java.util.Map<?, ?> sessions = (java.util.Map<?, ?>) map.get(null);
            // An absent or empty map means no session has been recorded, which counts as inactive.
            if (sessions == null || sessions.isEmpty()) {
                return false;
            }
            // Only the first session entry is read.
            Object data = sessions.values().iterator().next();
            Field active = data.getClass().getDeclaredField("isAppActive");
            active.setAccessible(true);
            return active.getBoolean(data);
        } catch (Exception e) {
            // Any reflection failure stops the test instead of being read as inactive.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void playbackQuartersOnceThenCompleteAndLiveStartStop() {
        launch();
        AudioPlayerManager player = AudioPlayerManager.getInstance(RuntimeEnvironment.getApplication());
        player.startPlayer(MP3, AudioPlayerManager.AUDIO_NON_LIVE_TAG, "Episode", "Show", null, null);
        AppHost.until(() -> events("video.start") == 1);
        for (String quarter : new String[] {"25", "50", "75"}) {
            // A 120 s clip reaches its quarters at 30, 60 and 90 s, so each 30 s step should fire
            // exactly one quarter event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // of the 120 s clip
            AppHost.until(() -> events("video." + quarter + "PercentComplete") == 1);
        }
        // The extra 31 s takes the position to 121 s, past the end, which fires video.complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AppHost.until(() -> events("video.complete") == 1);
        assertNull(PlaybackTest.field(OmniturePlaybackAnalyticsLogic.getInstance(), "mTimer")); // polling ends
        // Polls after completion must not send the quarter events a second time.
        AppHost.idle(1200); // more position polls report nothing again
        for (String quarter : new String[] {"25", "50", "75"}) {
            assertEquals(1, events("video." + quarter + "PercentComplete"));
        }

        player.startPlayer(NowPlaying.LIVE_RADIO_URL, NowPlaying.LIVE_AUDIO_TAG, "Listen Live", "Listen Live", null, null);
        // A live tag and URL take the live analytics path: the start is logged as liveStart with
        // format "live radio".
        AppHost.until(() -> logs("OmnitureTracking").contains("Action: video.liveStart [Key: video.format Value: live radio]"));
        player.stopPlayer();
        String livePause = "Action: video.pause [Key: video.format Value: live radio]";
        AppHost.until(() -> logs("OmnitureTracking").contains(livePause));
        // A second pause sends nothing; a new station while playing drops the old one's times.
        OmnitureLiveAnalyticsLogic live = OmnitureLiveAnalyticsLogic.getInstance();
        // pause() on an already paused session logs nothing. After start() and a station change,
        // the next pause() also adds no second line, so the count stays 1.
        live.pause();
        live.start();
        live.setModelInfo("Other Station", "other");
        live.pause();
        assertEquals(1, logs("OmnitureTracking").stream().filter(livePause::equals).count());
    }

    static final String MP3 = "http://audio.media.example/audio/episode1.mp3";

    static List<String> logs(String tag) {
        // Message text only, in the order it was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList());
    }

    /** Count of the tracked actions of that name (one log line per key; video.show is in each). */
    static long events(String action) {
        // Each event logs one line per key. Matching on the video.show key counts each event once:
        // events("video.start") is 1 after one start.
        return logs("OmnitureTracking").stream().filter(m -> m.startsWith("Action: " + action + " [Key: video.show ")).count();
    }

    static Fragment content(Home home) {
        // The fragment now in the content frame, or null when the frame is empty.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
