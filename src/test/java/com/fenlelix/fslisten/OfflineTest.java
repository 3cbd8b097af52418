/*
 * Robolectric tests of offline use: downloading an episode from its cloud icon, playing and
 * deleting on the Downloads screen, the Settings toggles with their alarm and links, and a boot
 * broadcast arming an alarm that downloads favorites' new episodes. Also holds the static helpers
 * that OfflineRulesTest imports. Each navigation helper clicks as a user would, then idles or
 * polls AppHost until the screen is loaded, so callers can read views right away. Cached audio is
 * found by path: filesDir/fs_offline/audio/ followed by the URL's hashCode, built the same way by
 * audio() and cached().
 */
package com.fenlelix.fslisten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.activity.content.DownloadsFragment;
import com.fenlelix.fslisten.adapter.DownloadsAdapter.DownloadItem;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.DatabaseHelper;
import com.fenlelix.fslisten.database.DownloadedDAO;
import com.fenlelix.fslisten.networking.AutomaticallyDownload;
import com.fenlelix.fslisten.networking.model.RssModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Download for offline, Downloads screen, Settings, auto-download. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Prefix of every episode URL the stub feeds carry. morning() builds on it.
     */
    static final String AUDIO = "http://audio.media.example/audio/";
    /**
     * Decimal megabyte: 100 * MB is 100,000,000 bytes.
     */
    static final long MB = 1000L * 1000;

    /**
     * Holds copies of stub data for the boot test. JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppHost.device();
        ContentDetailFragment.getLastMemento().setRssModel(null);
    }

    /**
     * Idles 300 ms after launch so Home's first screen has settled before any click.
     */
    static Home home() {
        Home home = AppHost.launch().get();
        AppHost.idle(300);
        return home;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    /**
     * Looks only inside the action bar's custom view, where the edit and delete buttons and the
     * selected count sit.
     */
    static View bar(Home home, int id) {
        return home.getSupportActionBar().getCustomView().findViewById(id);
    }

    /**
     * A ListView has child views only for visible rows. So the list is scrolled to pos, laid out,
     * and the child is found relative to the first visible row; with rows 4..9 on screen, pos 6 is
     * child 2.
     */
    static View row(AdapterView<?> list, int pos) {
        list.setSelection(pos);
        AppHost.idle(60);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static void click(AdapterView<?> list, int pos) {
        // Passes the row's view, its position and an id equal to the position, as a tap would,
        // then idles 400 ms for whatever screen the click opens.
        list.performItemClick(row(list, pos), pos, pos);
        AppHost.idle(400);
    }

    /** Drawer entry, as the user taps it. */
    static void drawer(Home home, int index) {
        // Indices used by these tests: 2 Radio, 4 Downloads, 5 Settings.
        click(find(home, R.id.left_drawer), index);
    }

    static File audio(String url) {
        // The file name is the URL's hashCode in decimal and can be negative.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs_offline/audio/" + url.hashCode());
    }

    /** Radio → The Morning Show: poster, description, Dec 11 header at 2 (episodes 3-5), Dec 10 header at 6. */
    static ListView morningShow(Home home) {
        drawer(home, 2);
        AdapterView<?> grid = find(home, R.id.genericGridView);
        // Polls until the grid has more than two cells, because cell 2 is the one clicked.
        AppHost.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2);
        click(grid, 2);
        ListView list = find(home, R.id.contentItemsView);
        AppHost.until(() -> list.getAdapter() != null);
        return list;
    }

    static int resId(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * For example, morning(11, 8) is AUDIO + "morning-20261211-08.mp3". The fixed "0" means hour
     * must be one digit, and day must be two digits.
     */
    static String morning(int day, int hour) {
        return AUDIO + "morning-202612" + day + "-0" + hour + ".mp3";
    }

    /** Two podcast episodes downloaded through the cache manager, as a download leaves them. */
    static List<RssModel.Item> seed() throws Exception {
        // The path is relative to the working directory the tests run in.
        List<RssModel.Item> items = RssModel.parse(new FileInputStream("stubs/data/rss/inside-game.xml"), 1).getItems();
        // Downloads go through the cache manager directly, before Home exists, so the Downloads
        // screen later finds both.
        FenleLixCacheManager.getInstance().downloadAudioFile(items.get(0), true);
        FenleLixCacheManager.getInstance().downloadAudioFile(items.get(1), true);
        return items;
    }

    static ListView downloads(Home home) {
        // Drawer entry 4 opens Downloads. The poll waits until its list has an adapter.
        drawer(home, 4);
        ListView list = find(home, R.id.downloadsItemsView);
        AppHost.until(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * The default preferences file holds the keys the tests check: "autoDownloadPrefKey" and
     * "audioOnlyPrefKey".
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The shadow records alarms that are set. peekNextScheduledAlarm returns null when none is
     * armed or the only one was cancelled.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static final String MORNING = "http://feeds.media.example/rss/morning.xml", INSIDE = "http://feeds.media.example/rss/inside-game.xml";

    static void favorite(String title, String url, String date) throws Exception {
        // The US locale keeps "Dec" parseable whatever the default locale. The zone letters set
        // the exact instant stored as epoch milliseconds.
        long when = new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.US).parse(date).getTime();
        // Inserts the favorites row with SQL and bound arguments rather than through FavoritesDAO,
        // so titles need no quoting.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(
                "INSERT INTO favorites (title, url, favorited_on) VALUES (?, ?, ?)", new Object[] { title, url, when });
    }

    /** A file already in the audio cache (1 byte). */
    static File cached(String url) throws Exception {
        File file = audio(url);
        // mkdirs is needed because nothing may have created the audio directory yet. The single
        // byte lets later checks tell this file from a 50040-byte download.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), new byte[] { 1 }).toFile();
    }

    @Test
    public void cloudIconDownloadsEpisodeAndRecordsIt() {
        ListView list = morningShow(home());
        // Row 3 is Dec 11's hour 3, whose URL is morning(11, 8).
        View r = row(list, 3);
        r.findViewById(R.id.cachedState).performClick();
        // Progress text appears as soon as the click is made. The poll then waits until the cloud
        // holder shows device_icon, the downloaded state.
        assertEquals(View.VISIBLE, r.findViewById(R.id.progressText).getVisibility());
        AppHost.until(() -> resId(r.findViewById(R.id.cloudHolder)) == R.drawable.device_icon);
        assertEquals(50040, audio(morning(11, 8)).length());
        // The record is written apart from the file, so its appearance is polled for too.
        AppHost.until(() -> DownloadedDAO.getInstance().getDownloads().size() == 1);
        DownloadItem d = DownloadedDAO.getInstance().getDownloads().get(0);
        assertEquals(morning(11, 8), d.getUrl());
        // The title joins the show title and the hour label. Day and month are taken from the
        // episode's date.
        assertEquals("The Morning Show, hour 3", d.getTitle());
        assertEquals("The Morning Show", d.getRootShowTitle());
        assertEquals("11", d.getDay());
        assertEquals("Dec", d.getMonth());
    }

    @Test
    public void downloadsScreenPlaysFromListAndDeletesMarkedItem() throws Exception {
        List<RssModel.Item> items = seed();
        String first = items.get(0).getUrl(), second = items.get(1).getUrl();
        Home home = home();
        ListView list = downloads(home);
        assertEquals(2, list.getCount());
        // texts gathers the list's text, and it is also used as the failure message.
        String shown = AppHost.texts(list);
        assertTrue(shown, shown.contains(items.get(0).getTitle()) && shown.contains(items.get(1).getTitle()));
        // Outside edit mode there is no header row, so position 1 is the second download. It opens
        // NowPlaying and is the last element of the player's list.
        click(list, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(NowPlaying.class.getName(), started.getComponent().getClassName());
        AudioPlayerManager player = AudioPlayerManager.getInstance(home);
        assertEquals(second, player.getLastPlayedUrl());
        assertTrue(player.isPlayingLastElement());
        // edit mode: header row + marks; mark the first download and delete it
        bar(home, R.id.actionBarDoneAndEdit).performClick();
        AppHost.idle(60);
        // Edit mode adds the Select all header row, so 2 rows become 3 and row 1 is now the first
        // download.
        assertEquals(3, list.getCount());
        row(list, 1).findViewById(R.id.deleteMarkHolder).performClick();
        assertEquals("1", ((TextView) bar(home, R.id.selectedCount)).getText().toString());
        assertEquals(View.VISIBLE, bar(home, R.id.actionBarDelete).getVisibility());
        bar(home, R.id.actionBarDelete).performClick();
        AppHost.idle(60);
        // After the delete the list shows one row with no header: edit mode has ended, so a single
        // tap re-enters it and adds the header back.
        assertEquals(1, list.getCount());
        bar(home, R.id.actionBarDoneAndEdit).performClick(); // one tap after a delete: edit mode again
        AppHost.idle(60);
        assertEquals(2, list.getCount());
        assertEquals("Select all", ((TextView) row(list, 0)).getText().toString());
        assertFalse(audio(first).exists());
        assertTrue(audio(second).exists());
        List<DownloadItem> left = DownloadedDAO.getInstance().getDownloads();
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getUrl());
        // Shown without an enter animation, the screen lists the downloads all the same.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DownloadsFragment()).commitNow();
        assertEquals(1, ((ListView) find(home, R.id.downloadsItemsView)).getCount());
    }

    @Test
    public void settingsTogglesAutoDownloadAlarmAndOpensLinks() {
        Home home = home();
        drawer(home, 5);
        ToggleButton audio = find(home, R.id.audioToggle), auto = find(home, R.id.autoDownloadToggle);
        // Defaults: Wi-Fi-only on, auto-download off, no alarm.
        assertTrue(audio.isChecked());
        assertFalse(auto.isChecked());
        assertNull(alarms().peekNextScheduledAlarm());
        auto.performClick();
        assertTrue(prefs().getBoolean("autoDownloadPrefKey", false));
        // The alarm wakes the device on elapsed realtime and repeats every 5 * 3600 * 1000 =
        // 18,000,000 ms, which is five hours. It targets AutomaticallyDownload.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(5 * 3600 * 1000L, alarm.interval);
        assertEquals(AutomaticallyDownload.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        auto.performClick();
        assertFalse(prefs().getBoolean("autoDownloadPrefKey", true));
        assertNull(alarms().peekNextScheduledAlarm());
        audio.performClick();
        // The default true means this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("audioOnlyPrefKey", true));
        String[] links = { "http://content.example/manual/listen_faq", "http://content.example/manual/privacy_policy",
                "http://content.example/manual/terms_of_use" };
        int[] ids = { R.id.faq, R.id.privacy_policy, R.id.terms_of_use };
        // getNextStartedActivity removes each intent it returns, so each loop pass sees only the
        // activity that its own click started.
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
        home.findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Feedback opens a send intent addressed through EXTRA_EMAIL.
        assertArrayEquals(new String[] { "feedback@support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void bootArmsAlarmWhichDownloadsFavoritesNewEpisodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The preference must be on before boot, or boot arms nothing, as the rules test shows.
        prefs().edit().putBoolean("autoDownloadPrefKey", true).commit();
        // The favorited_on dates mark where each show's new episodes begin. `expected` below lists
        // what they yield: Dec 11 hour 3 of the morning show, and Dec 11 and Dec 8 of Inside the
        // Game.
        favorite("The Morning Show", MORNING, "11 Dec 2026 06:30 EST");
        favorite("Inside the Game", INSIDE, "07 Dec 2026 12:00 EST");
        // The last favorite's feed can't be had: the others' episodes download all the same.
        favorite("Locker Room Talk", "http://feeds.media.example/rss/locker-room.xml", "07 Dec 2026 12:00 EST");
        // Only the thumbs index and two feeds are copied, so the locker-room feed is missing from
        // the served folder and its fetch fails.
        for (String file : new String[] { "thumbs/index.json", "rss/morning.xml", "rss/inside-game.xml" }) {
            Files.createDirectories(tmp.getRoot().toPath().resolve(file).getParent());
            Files.copy(new File("stubs/data", file).toPath(), tmp.getRoot().toPath().resolve(file));
        }
        // serve returns the folder it was serving before. The finally block puts it back so later
        // tests see the usual stub data.
        File stubData = LaunchAndHomeTest.serve(tmp.getRoot());
        try {
            // Dec 11 hour 2 is already cached as one byte, so the run must neither download it nor
            // record it.
            File cached = cached(morning(11, 7));
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            AppHost.idle(100);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertNotNull(alarm);
            // fireAlarm delivers the alarm's PendingIntent as if its time had come.
            alarms().fireAlarm(alarm);
            String[] expected = { morning(11, 8), AUDIO + "inside-game-20261211-12.mp3", AUDIO + "inside-game-20261208-12.mp3" };
            AppHost.until(() -> DownloadedDAO.getInstance().getDownloads().size() == 3);
            for (String url : expected) {
                assertEquals(50040, audio(url).length());
            }
            // Another 300 ms of idling and a recount show that no fourth download arrives late.
            AppHost.idle(300);
            assertEquals(3, DownloadedDAO.getInstance().getDownloads().size());
            assertEquals(1, cached.length());
            // The audio folder holds four files: the three downloads plus the untouched one-byte
            // file.
            assertEquals(4, cached.getParentFile().list().length);
        } finally {
            LaunchAndHomeTest.serve(stubData);
        }
    }
}
