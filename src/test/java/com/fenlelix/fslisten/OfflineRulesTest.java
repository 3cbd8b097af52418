/*
 * Robolectric tests that drive Home through its UI to check the limits on offline audio: free
 * space and connectivity deciding whether a download click goes ahead, select-all and delete in
 * the Downloads screen's edit mode, the interlock between the Wi-Fi-only and auto-download
 * toggles, and auto-download's boot and alarm broadcasts doing nothing when they may not run.
 * Navigation and file helpers are imported statically from OfflineTest, and device setup comes
 * from AppHost. The assertions read state that the UI clicks change in singletons:
 * FenleLixCacheManager's in-progress set, DownloadedDAO's records, AudioPlayerManager, and the
 * default SharedPreferences.
 */
package com.fenlelix.fslisten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.fenlelix.fslisten.OfflineTest.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.DownloadedDAO;
import com.fenlelix.fslisten.networking.AutomaticallyDownload;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.RssModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;

/** Rules of downloads, the Downloads screen, Settings and auto-download: free space, edit mode, the settings interlock, the auto-download gates. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {

    /**
     * Resets the device and clears the RSS model on the memento returned by the static
     * ContentDetailFragment.getLastMemento(), so a feed loaded by an earlier test does not leak
     * into this one.
     */
    @Before
    public void setUp() {
        AppHost.device();
        ContentDetailFragment.getLastMemento().setRssModel(null);
    }

    /**
     * Checks that a dialog newer than `before` is showing the no_free_space text, then dismisses
     * it and returns it so the next check can compare against it. With null the first check only
     * requires that some dialog exists.
     */
    static AlertDialog refusal(AlertDialog before) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_free_space),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void freeSpaceAndConnectionGateDownloadsAndDayHeaderTakesAllItsEpisodes() throws Exception {
        // Rows follow morningShow's layout: row 2 is the Dec 11 header and row 3 is that day's
        // newest episode, hour 3, whose URL ends in -08.
        ListView list = morningShow(home());
        FenleLixCacheManager cache = FenleLixCacheManager.getInstance();
        // 100 MB: one audio (150 MB) refused
        AppHost.storage(100 * MB);
        row(list, 3).findViewById(R.id.cachedState).performClick();
        // The returned dialog becomes the reference that later refusals and the offline check are
        // compared against.
        AlertDialog last = refusal(null);
        assertFalse(cache.isCachedInProgress(morning(11, 8)));
        // 400 MB: enough for one audio, not for the header's three
        AppHost.storage(400 * MB);
        // The click goes to the header's icon, not an episode's, so the space check here covers
        // the whole day's episodes at once.
        row(list, 2).findViewById(R.id.cachedState).performClick();
        last = refusal(last);
        // h runs 6..8, the hour suffixes that morning() gives Dec 11's three episodes. None of
        // them may be queued after the refusal.
        for (int h = 6; h <= 8; h++) {
            assertFalse(cache.isCachedInProgress(morning(11, h)));
        }
        // offline: the click is ignored, no dialog
        AppHost.storage(1000 * MB);
        // network(wifi, mobile): both false means no connection at all.
        AppHost.network(false, false);
        row(list, 3).findViewById(R.id.cachedState).performClick();
        // The same dialog is still the latest, so no new dialog appeared. Storage is ample now, so
        // a refusal here could only have come from the missing connection.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(cache.isCachedInProgress(morning(11, 8)));
        // enough space and Wi-Fi: the header downloads that day's three episodes only
        AppHost.network(true, false);
        row(list, 2).findViewById(R.id.cachedState).performClick();
        // The downloads run asynchronously, so the test polls until three records exist and then
        // until no URL is still in progress. The file checks below need both conditions.
        AppHost.until(() -> DownloadedDAO.getInstance().getDownloads().size() == 3);
        AppHost.until(() -> !cache.isCachedInProgress(morning(11, 6)) && !cache.isCachedInProgress(morning(11, 7))
                && !cache.isCachedInProgress(morning(11, 8)));
        for (int h = 6; h <= 8; h++) {
            // 50040 bytes is the full length each downloaded file is expected to reach here. Dec
            // 10's files must not exist, which shows the header takes only its own day.
            assertEquals(50040, audio(morning(11, h)).length());
            assertFalse(audio(morning(10, h)).exists());
        }
        // A download the server refuses ends: no longer in progress, nothing stored or recorded.
        RssModel.Item refused = RssModel.parse(new ByteArrayInputStream(
                "<rss><channel><item><enclosure url=\"http://audio.media.example/audio/none.aac\"/></item></channel></rss>".getBytes()), 0).getItems().get(0);
        // The asserts follow the call with no wait. The refused URL must already be out of the
        // in-progress set and absent from the cache, and the record count must still be the
        // header's three.
        cache.downloadAudioFile(refused, true);
        assertFalse(cache.isCachedInProgress(refused.getUrl()));
        assertFalse(cache.checkIfCached(refused.getUrl(), 1));
        assertEquals(3, DownloadedDAO.getInstance().getDownloads().size());
    }

    @Test
    public void selectAllDeselectAllThenDeleteAllLeavesNoDownloadsText() throws Exception {
        // Two downloaded episodes exist before Home launches, so the Downloads screen opens with
        // two rows.
        List<RssModel.Item> items = seed();
        Home home = home();
        ListView list = downloads(home);
        // Edit mode puts a header row at position 0. That row's text toggles between Select all
        // and Deselect all, and it is read as `all` below.
        bar(home, R.id.actionBarDoneAndEdit).performClick();
        AppHost.idle(60);
        TextView all = (TextView) row(list, 0);
        TextView count = (TextView) bar(home, R.id.selectedCount);
        // Select all marks both downloads. A second click undoes all three effects: the count, the
        // label and the delete button.
        all.performClick();
        assertEquals("2", count.getText().toString());
        assertEquals("Deselect all", all.getText().toString());
        assertEquals(View.VISIBLE, bar(home, R.id.actionBarDelete).getVisibility());
        all.performClick();
        assertEquals("0", count.getText().toString());
        assertEquals("Select all", all.getText().toString());
        assertEquals(View.GONE, bar(home, R.id.actionBarDelete).getVisibility());
        // The third click selects both downloads again, so the delete removes every record and
        // file.
        all.performClick();
        bar(home, R.id.actionBarDelete).performClick();
        AppHost.idle(60);
        assertEquals(0, list.getCount());
        // downloadsContentMidTitle is the text shown when the list has nothing in it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.downloadsContentMidTitle).getVisibility());
        assertTrue(DownloadedDAO.getInstance().getDownloads().isEmpty());
        assertFalse(audio(items.get(0).getUrl()).exists() || audio(items.get(1).getUrl()).exists());
        // opening the screen again with nothing recorded: the text, no edit button
        drawer(home, 5);
        drawer(home, 4);
        AppHost.idle(300);
        assertEquals(View.VISIBLE, home.findViewById(R.id.downloadsContentMidTitle).getVisibility());
        assertEquals(View.GONE, bar(home, R.id.actionBarDoneAndEdit).getVisibility());
    }

    @Test
    public void wifiOnlyToggleGovernsAutoDownloadAndStopsUncachedMobilePlayback() throws Exception {
        // Drawer entry 5 is Settings. audioToggle writes "audioOnlyPrefKey" (Wi-Fi-only), and
        // autoDownloadToggle writes "autoDownloadPrefKey".
        Home home = home();
        drawer(home, 5);
        ToggleButton audio = find(home, R.id.audioToggle), auto = find(home, R.id.autoDownloadToggle);
        // Wi-Fi-only starts checked, so this click turns it off. That makes the next auto-download
        // click the refused case.
        audio.performClick();
        auto.performClick();
        // refused while Wi-Fi-only is off
        assertFalse(auto.isChecked());
        // The getBoolean defaults are chosen so a missing key cannot pass: false here, true in the
        // later checks that expect false.
        assertFalse(prefs().getBoolean("autoDownloadPrefKey", false));
        assertNull(alarms().peekNextScheduledAlarm());
        // Wi-Fi-only goes back on. The auto-download click is then accepted and arms the repeating
        // alarm.
        audio.performClick();
        auto.performClick();
        assertNotNull(alarms().peekNextScheduledAlarm());
        // Wi-Fi-only turned off switches auto-download off and cancels the alarm
        audio.performClick();
        assertFalse(auto.isChecked());
        assertFalse(prefs().getBoolean("autoDownloadPrefKey", true));
        assertNull(alarms().peekNextScheduledAlarm());
        // Wi-Fi-only is back on before the playback part starts.
        audio.performClick();
        // on mobile data: a cached episode keeps playing, a streamed one stops
        AppHost.network(false, true);
        AudioPlayerManager player = AudioPlayerManager.getInstance(home);
        // Hour 1 gets a one-byte file at its cache path, so the player treats that episode as
        // cached.
        cached(morning(10, 6));
        // Wi-Fi-only is switched off around each startPlayer call so playback can start on mobile
        // data. Switching it back on is the event being tested.
        audio.performClick(); // off
        player.startPlayer(morning(10, 6), "NON_LIVE_AUDIO", "hour 1", "The Morning Show", null, null);
        audio.performClick(); // on
        assertTrue(player.isPlaying());
        audio.performClick(); // off
        player.startPlayer(morning(10, 7), "NON_LIVE_AUDIO", "hour 2", "The Morning Show", null, null);
        assertTrue(player.isPlaying());
        audio.performClick(); // on
        // Hour 2 has no cached file, so it was streamed, and turning Wi-Fi-only on while on mobile
        // data stops it.
        assertFalse(player.isPlaying());
    }

    /**
     * Scans every broadcast the application shadow has recorded since the test began for
     * DOWNLOAD_JSON_URL_INTENT_ACTION, the step that shows an auto-download run went past its
     * gates.
     */
    static boolean configFetched() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> FenleLixDownloadManager.DOWNLOAD_JSON_URL_INTENT_ACTION.equals(i.getAction()));
    }

    @Test
    public void autoDownloadDoesNothingWithPreferenceOffOrWithoutWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A favorite gives auto-download something it could fetch, so a run that slipped past a
        // gate would leave traces the asserts below catch.
        favorite("The Morning Show", MORNING, "01 Dec 2026 00:00 EST");
        // An explicit intent for the AutomaticallyDownload component, the same target the armed
        // alarm's PendingIntent carries (see the Settings test), sent directly as the alarm going
        // off.
        Intent tick = new Intent(app, AutomaticallyDownload.class);
        // preference off: boot arms nothing, an alarm broadcast fetches nothing
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(tick);
        // Idling a full second lets any asynchronous work run, so the negative checks are not
        // passing just because the work is late.
        AppHost.idle(1000);
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(configFetched());
        // preference on, mobile data only
        prefs().edit().putBoolean("autoDownloadPrefKey", true).commit();
        // The preference is on, but Wi-Fi is off and only mobile data is up.
        AppHost.network(false, true);
        app.sendBroadcast(tick);
        AppHost.idle(1000);
        assertFalse(configFetched());
        // The audio directory itself must not exist, which shows nothing at all was written.
        assertFalse(audio(morning(11, 8)).getParentFile().exists());
        assertTrue(DownloadedDAO.getInstance().getDownloads().isEmpty());
    }
}
