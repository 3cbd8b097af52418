/*
 * Robolectric tests that launch the app through AppHost and check its browsing screens. They cover
 * the radio and podcast grids, a show's detail list, favorites with their unlistened counts and
 * edit mode, sharing, and feed parsing into grouped or flat rows. Each test starts from a fresh
 * device in setUp. The helpers at the end click rows, wait on the looper until adapters reach an
 * expected size, and seed the database with chosen times. Feeds and short links come from the stub
 * server, so expected titles and counts follow from its data.
 */
package com.fenlelix.fslisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.adapter.ContentDetailRowAdapter;
import com.fenlelix.fslisten.database.AudioListenedDAO;
import com.fenlelix.fslisten.database.DatabaseHelper;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.util.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Radio and podcast grids, show detail, favorites, share; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private ActivityController<Home> controller;
    private Home home;

    @Before
    public void setUp() {
        // Comes first so the database, DAOs and other singletons from earlier tests are gone
        // before anything else runs.
        AppHost.device();
        // The detail fragment keeps its last feed in a static memento; drop it between tests.
        ContentDetailFragment.getLastMemento().setRssModel(null);
        ContentDetailFragment.getLastMemento().setLastPosition(0);
        ContentDetailFragment.getLastMemento().setLastViewOffset(0);
    }

    @Test
    public void radioGridShowsShowsUnderLiveHeaderAndNoInternetHeader() {
        launch();
        // Drawer row 2 opens the radio section and row 3 the podcasts, as the title checks
        // confirm.
        drawer(2);
        assertEquals("Radio", title());
        // The grid holds five entries, with the three shows at positions 2 to 4.
        GridView grid = grid(5);
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"The Morning Show", "Afternoon Drive", "Weekend Kickoff"}[i], item(grid, i + 2).getTitle());
        }
        TextView live = content().findViewById(R.id.listenLiveTitle);
        TextView time = content().findViewById(R.id.listenLiveTime);
        // The live header fills in asynchronously, so wait for it before reading which show and
        // time it names.
        AppHost.until(() -> live.getVisibility() == View.VISIBLE);
        assertTrue(live.getText().toString(), live.getText().toString().matches("The Morning Show|Afternoon Drive|Weekend Kickoff"));
        // Only the pattern is checked, as in "Mon-Fri 6am-10am ET", since the live show may be any
        // of the three.
        assertTrue(time.getText().toString(), time.getText().toString().matches("(Mon-Fri|Sat-Sun) \\d+(am|pm)-\\d+(am|pm) ET"));
        assertEquals(View.GONE, content().findViewById(R.id.radioHeaderNoInternet).getVisibility());
        // The user loses the connection and comes back to the app.
        AppHost.network(false, false);
        // Pausing and resuming makes the screen look at the network again; the 100 ms idle lets
        // the header update.
        controller.pause().resume();
        AppHost.idle(100);
        assertEquals(View.VISIBLE, content().findViewById(R.id.radioHeaderNoInternet).getVisibility());
        assertEquals(View.VISIBLE, content().findViewById(R.id.radioHeaderAccess).getVisibility());
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    public void podcastGridShowsPodcasts() {
        launch();
        drawer(3);
        assertEquals("Podcasts", title());
        // Two podcasts, with no extra entries before them.
        GridView grid = grid(2);
        assertEquals("Inside the Game", item(grid, 0).getTitle());
        assertEquals("Locker Room Talk", item(grid, 1).getTitle());
        NetworkImageView poster = cell(grid, 1).findViewById(R.id.poster);
        // The poster uses the show's medium image url.
        assertEquals("http://media.example/thumbs/locker-room_medium.png", poster.getImageURL());
    }

    @Test
    public void showDetailListsDaysTogglesInfoAndFavorite() {
        launch();
        drawer(2);
        // Position 2 is The Morning Show, the first radio show.
        click(grid(5), 2);
        ListView list = detailList();
        assertEquals("The Morning Show", title());
        ContentDetailRowAdapter adapter = (ContentDetailRowAdapter) list.getAdapter();
        assertEquals(10, adapter.getCount()); // poster, description, 2 days x (header + 3 episodes)
        String screen = AppHost.texts(content());
        assertTrue(screen, screen.contains("The Morning Show | Scores, news and guests to start the day. | "));
        // Day headers read as day, month, then show title.
        assertTrue(screen, screen.contains("11 | Dec | The Morning Show | "));
        // Row 3 is the first episode under the first day header, showing its title and duration.
        assertEquals("The Morning Show, hour 3 | 59:30 | ", AppHost.texts(cell(list, 3)));
        // Row 6 is the second day header: 2 + header + 3 episodes.
        assertEquals("10", ((TextView) cell(list, 6).findViewById(R.id.day)).getText().toString());
        // "info" shows and hides an episode's description.
        cell(list, 3).findViewById(R.id.info).performClick();
        AppHost.idle(100);
        TextView description = cell(list, 3).findViewById(R.id.showDescription);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("The Morning Show, hour 3, Friday December 11.", description.getText().toString());
        cell(list, 3).findViewById(R.id.info).performClick();
        AppHost.idle(100);
        assertEquals(View.GONE, cell(list, 3).findViewById(R.id.showDescription).getVisibility());
        // The star favorites the show, and a second tap removes it.
        cell(list, 0).findViewById(R.id.favoriteBtn).performClick();
        // The first tap stores the show with its feed url, read back through the DAO.
        assertTrue(FavoritesDAO.getInstance().isFavorited("The Morning Show"));
        assertEquals("http://feeds.media.example/rss/morning.xml", FavoritesDAO.getInstance().getFavorites().get(0).getUrl());
        cell(list, 0).findViewById(R.id.favoriteBtn).performClick();
        // The second tap deletes the row, so isFavorited turns false.
        assertFalse(FavoritesDAO.getInstance().isFavorited("The Morning Show"));
    }

    @Test
    public void shareOpensChooserWithShortLink() {
        launch();
        drawer(3);
        click(grid(2), 0);
        assertEquals(5, detailList().getAdapter().getCount()); // podcasts are flat: poster, description, 3 episodes
        home.getSupportActionBar().getCustomView().findViewById(R.id.actionBarShareIcon).performClick();
        // chooser waits until the activity starts an intent, then unwraps the ACTION_SEND from the
        // chooser.
        Intent send = chooser(home);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The short link's form is checked rather than its exact value.
        assertTrue(text, text.matches("Check out Inside the Game on FS Listen: http://bit\\.ly/fs\\w+"));
    }

    @Test
    public void shortenerFailureFallsBackToPlainLink() {
        // A bare Activity is enough, since ShareUtil only needs something to start the chooser
        // from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shortener answers status 500 for an empty link; the text keeps the link as given.
        ShareUtil.createShareChooser(activity, "Subject", R.string.share_from_content_details, "", "Show");
        Intent send = chooser(activity);
        assertEquals("Check out Show on FS Listen: ", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "fr") // a device not in English still reads the feeds' English dates
    public void favoritesCountNewUnlistenedEpisodesAndOpenDetail() throws Exception {
        // Morning Show favorited Thu 10 Dec noon: 3 episodes since, one listened (and one older one listened).
        favorite("The Morning Show", "morning", "Thu, 10 Dec 2026 12:00:00 EST");
        // Afternoon Drive is favorited on 1 Dec, before every episode in its four-episode feed, so
        // all four count unless listened.
        favorite("Afternoon Drive", "afternoon", "Tue, 01 Dec 2026 12:00:00 EST");
        listened("The Morning Show", "morning-20261211-07", "Fri, 11 Dec 2026 07:00:00 EST");
        // Played before The Morning Show was favorited, so it does not lower that show's count.
        listened("The Morning Show", "morning-20261210-07", "Thu, 10 Dec 2026 07:00:00 EST");
        // Matches the Thu 10 Dec 15:00 episode, leaving 4 - 1 = 3 unlistened.
        listened("Afternoon Drive", "afternoon-20261210-15", "Thu, 10 Dec 2026 15:00:00 EST");
        launch();
        assertEquals("Favorites", title());
        GridView grid = grid(2);
        // Counts are filled in after the favorites' feeds load, so wait for both badges.
        AppHost.until(() -> unlistened(grid, 0).getVisibility() == View.VISIBLE && unlistened(grid, 1).getVisibility() == View.VISIBLE);
        // The Morning Show comes first because favorites are listed in insertion order.
        assertEquals("2", unlistened(grid, 0).getText().toString());
        assertEquals("3", unlistened(grid, 1).getText().toString());
        // With favorites present, the empty-state description stays hidden.
        assertEquals(View.GONE, content().findViewById(R.id.favoritesDescription).getVisibility());
        click(grid, 1);
        ListView list = detailList();
        assertEquals("Afternoon Drive", title());
        // Row 3 is the newest episode, under the 11 Dec header.
        assertEquals("Afternoon Drive, hour 2", ((RssModel.Item) list.getAdapter().getItem(3)).getTitle());
        // It is newer than the favorite and not listened, so it carries the new indicator.
        assertEquals(View.VISIBLE, cell(list, 3).findViewById(R.id.newSomeIndicator).getVisibility());
    }

    @Test
    public void favoritesEditModeDeletesCheckedThenShowsEmptyState() {
        // addFavorite stamps the current time, which is enough here since no counts are checked.
        FavoritesDAO.getInstance().addFavorite("The Morning Show", "http://feeds.media.example/rss/morning.xml");
        FavoritesDAO.getInstance().addFavorite("Inside the Game", "http://feeds.media.example/rss/inside-game.xml");
        launch();
        GridView grid = grid(2);
        View bar = home.getSupportActionBar().getCustomView();
        TextView selected = bar.findViewById(R.id.selectedCount);
        // The edit button shows delete marks; the delete button is still hidden while nothing is
        // checked.
        bar.findViewById(R.id.actionBarDoneAndEdit).performClick();
        AppHost.idle(100);
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.deleteMark).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.actionBarDelete).getVisibility());
        check(grid, 0, selected, "1");
        check(grid, 1, selected, "2");
        check(grid, 0, selected, "1"); // unchecks the first again
        // Only position 1, Inside the Game, is checked now, so only it is deleted.
        bar.findViewById(R.id.actionBarDelete).performClick();
        AppHost.idle(100);
        assertEquals(1, FavoritesDAO.getInstance().getFavorites().size());
        assertFalse(FavoritesDAO.getInstance().isFavorited("Inside the Game"));
        // The grid updates in place to the remaining show.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("The Morning Show", item(grid, 0).getTitle());
        assertEquals(View.GONE, content().findViewById(R.id.favoritesDescription).getVisibility());
        // Deleting the last one shows the empty-state description and hides the edit button.
        bar.findViewById(R.id.actionBarDoneAndEdit).performClick();
        AppHost.idle(100);
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.deleteMark).getVisibility());
        check(grid, 0, selected, "1");
        bar.findViewById(R.id.actionBarDelete).performClick();
        AppHost.idle(100);
        assertEquals(0, FavoritesDAO.getInstance().getFavorites().size());
        assertEquals(View.VISIBLE, content().findViewById(R.id.favoritesDescription).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.actionBarDoneAndEdit).getVisibility());
    }

    @Test
    public void rssGroupsRadioByDayAndKeepsPodcastsFlat() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The root entry only supplies the title the adapter shows; the model is fetched through
        // the download manager.
        FenleLixUrls.FenleLixUrlsContent root = new FenleLixUrls.FenleLixUrlsContent();
        root.setTitle("Afternoon Drive");
        // Section 0 asks for radio, which the adapter groups by day when its flag is true.
        RssModel radio = rss("Afternoon Drive", "afternoon", 0);
        assertEquals("Calls and debate for the drive home.", radio.getDescription());
        assertEquals("http://media.example/shows/afternoon", radio.getLink());
        RssModel.Item first = radio.getItems().get(0);
        assertEquals("http://audio.media.example/audio/afternoon-20261211-16.mp3", first.getUrl());
        assertEquals("Fri, 11 Dec 2026 16:00:00 EST", first.getPubDate());
        assertEquals("59:30", first.getDuration());
        assertEquals("Afternoon Drive", first.getRootShowTitle());
        // Image names come from the rss helper's arguments, set on the model after parsing.
        assertEquals("afternoon_blur.png", first.getImgBlur());
        ContentDetailRowAdapter grouped = new ContentDetailRowAdapter(activity, root, radio, true, null);
        assertEquals(8, grouped.getCount()); // poster, description, 2 x (header + 2)
        RssModel.Item day = grouped.getItem(2);
        assertEquals(1, day.getItemType());
        assertEquals("11", day.getDay());
        assertEquals("Dec", day.getMonth());
        // The header lists its children's row positions, 3 and 4, each followed by a comma.
        assertEquals("3,4,", day.getHeaderChilds());
        assertEquals("10", grouped.getItem(5).getDay());
        // The second day's header sits at 5, after 2 + header + 2 episodes, with children 6 and 7.
        assertEquals("6,7,", grouped.getItem(5).getHeaderChilds());
        assertEquals("Thu, 10 Dec 2026 15:00:00 EST", grouped.getItem(7).getPubDate());
        // A date shorter than the day part is a day of its own.
        RssModel shortDate = RssModel.parse(new ByteArrayInputStream(
                "<rss><channel><item><pubDate>Fri, 11 Dec</pubDate></item></channel></rss>".getBytes()), 0);
        ContentDetailRowAdapter shortGroup = new ContentDetailRowAdapter(activity, root, shortDate, true, null);
        // Poster, description, one header and one episode; "Fri, 11 Dec" still splits into three
        // parts, giving day 11 and month Dec.
        assertEquals(4, shortGroup.getCount());
        assertEquals("11", shortGroup.getItem(2).getDay());
        assertEquals("Dec", shortGroup.getItem(2).getMonth());

        RssModel podcast = rss("Inside the Game", "inside-game", 1);
        // The explicit flags come from each item's itunes:explicit text.
        assertFalse(podcast.getItems().get(0).isExplicit());
        assertTrue(podcast.getItems().get(1).isExplicit());
        root.setTitle("Inside the Game");
        // With grouping off, every feed row stays an episode.
        ContentDetailRowAdapter flat = new ContentDetailRowAdapter(activity, root, podcast, false, null);
        assertEquals(5, flat.getCount());
        for (int i = 2; i < 5; i++) {
            assertEquals(0, flat.getItem(i).getItemType());
        }
        // Flat rows show their own day and month, here 08 Dec for row 3.
        View row = flat.getView(3, null, new ListView(activity));
        assertEquals("08", ((TextView) row.findViewById(R.id.day)).getText().toString());
        assertEquals("Dec", ((TextView) row.findViewById(R.id.month)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.day).getVisibility());
    }

    // --- helpers ---

    private void launch() {
        controller = AppHost.launch();
        home = controller.get();
        // Gives Home's first fragment and its network calls time to settle.
        AppHost.idle(500);
    }

    private void drawer(int index) {
        click((ListView) home.findViewById(R.id.left_drawer), index);
    }

    private void click(AdapterView<?> view, int position) {
        // performItemClick needs a view; cell supplies one even for a row not on screen.
        view.performItemClick(cell(view, position), position, position);
        // Each click is followed by idling so the fragment the click brings in can load.
        AppHost.idle(500);
    }

    private static View cell(AdapterView<?> view, int position) {
        // Child views are indexed from the first visible row, so the position is shifted; a row
        // off screen is built fresh from the adapter.
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        return child != null ? child : view.getAdapter().getView(position, null, view);
    }

    private View content() {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment in content_frame changes as drawer and grid clicks navigate.
        return fragment.getView();
    }

    private String title() {
        return ((TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle)).getText().toString();
    }

    private GridView grid(int count) {
        AppHost.until(() -> {
            GridView grid = content().findViewById(R.id.genericGridView);
            // Waiting on the count, not just the adapter, keeps the test from reading a grid that
            // is still loading.
            return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
        });
        return content().findViewById(R.id.genericGridView);
    }

    private static FenleLixUrls.FenleLixUrlsContent item(GridView grid, int position) {
        return (FenleLixUrls.FenleLixUrlsContent) grid.getAdapter().getItem(position);
    }

    private ListView detailList() {
        AppHost.until(() -> content().findViewById(R.id.contentItemsView) != null
                && ((ListView) content().findViewById(R.id.contentItemsView)).getAdapter() != null);
        // The extra idle lets the rows lay out after the adapter is set.
        AppHost.idle(100);
        return content().findViewById(R.id.contentItemsView);
    }

    private static TextView unlistened(GridView grid, int position) {
        return cell(grid, position).findViewById(R.id.favoritesUnlistened);
    }

    /** Taps a check mark until it counts; taps are refused while the favorites' feeds load. */
    private static void check(GridView grid, int position, TextView selected, String count) {
        String before = selected.getText().toString();
        AppHost.until(() -> {
            // Taps only while the count is unchanged, so a tap that did land is not repeated and
            // undone.
            if (selected.getText().toString().equals(before)) {
                cell(grid, position).findViewById(R.id.deleteMark).performClick();
            }
            return selected.getText().toString().equals(count);
        });
    }

    private static Intent chooser(Activity activity) {
        // peek leaves the intent queued so getNextStartedActivity below can take it.
        AppHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static long time(String date) throws Exception {
        // Locale.US so English day and month names parse whatever the device language, as in the
        // French run.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(date).getTime();
    }

    private static void favorite(String title, String feed, String date) throws Exception {
        // Inserted with SQL rather than addFavorite so favorited_on can be a chosen time instead
        // of now.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO favorites (title, url, favorited_on) VALUES (?, ?, ?)",
                new Object[] {title, "http://feeds.media.example/rss/" + feed + ".xml", time(date)});
    }

    private static void listened(String show, String audio, String date) throws Exception {
        // The url is built like the feed's episode urls, as in afternoon-20261211-16.mp3, so it
        // names an episode of the show.
        AudioListenedDAO.getInstance().addAudioListened(show, "http://audio.media.example/audio/" + audio + ".mp3", time(date));
    }

    private static RssModel rss(String title, String feed, int section) {
        // A one-element array lets the callback lambda hand its result out.
        RssModel[] result = new RssModel[1];
        FenleLixDownloadManager.getInstance().downloadRSS(title, "http://feeds.media.example/rss/" + feed + ".xml",
                feed + "_blur.png", feed + "_medium.png", section, r -> result[0] = (RssModel) r);
        // The download is asynchronous, so wait for the callback.
        AppHost.until(() -> result[0] != null);
        return result[0];
    }
}
