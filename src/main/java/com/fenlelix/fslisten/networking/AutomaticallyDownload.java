/*
 * Runs the automatic-download pass when its broadcast arrives. A boot intent only re-arms the
 * alarm. Any other intent, with the preference on and Wi-Fi connected, fetches the URLs JSON. Each
 * favorite found in the radio or podcast list then gets an RSS download. Each RSS callback queues
 * uncached items published after the favorite was added. Once every triggered feed has answered,
 * one background thread downloads the queued audio. The counters, maps and queue are instance
 * state shared by these callbacks, and the static flag allows one download thread at a time.
 */
package com.fenlelix.fslisten.networking;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlelix.fslisten.activity.content.PodcastFragment;
import com.fenlelix.fslisten.activity.content.RadioFragment;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.database.FavoritesDAO.Favorite;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager.IFenleLixDownloadListener;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.FenleLixUrls.FenleLixUrlsContent;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.model.RssModel.Item;
import com.fenlelix.fslisten.networking.util.AlarmUtil;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;
import com.fenlelix.fslisten.networking.util.ListenLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutomaticallyDownload extends BroadcastReceiver {

    /**
     * Maps a favorite's URL to the index assigned from mFavoriteIndex, which the RSS callback uses
     * to look up the favorite in mFavorites.
     */
    private Map<String, Integer> mFavoritesMap = new HashMap<String, Integer>();
    private int mFavoriteIndex;
    private List<FavoritesDAO.Favorite> mFavorites;
    private List<FenleLixUrls.FenleLixUrlsContent> mPodcastList;
    private List<FenleLixUrls.FenleLixUrlsContent> mRadioList;
    /**
     * Incremented once per RSS download started; the pass completes when mDownloadedRss reaches
     * this value.
     */
    private int mDownloadsTriggeredCount;
    private int mDownloadedRss;
    /**
     * Filled by the RSS callbacks and read afterwards by the download thread in doItemsDownload.
     */
    private List<Item> mDownloadItemsQueue = new ArrayList<Item>();
    private FenleLixCacheManager mCacheManager;
    /**
     * Static and volatile so that every receiver instance sees whether an audio download thread is
     * running.
     */
    private static volatile boolean downloadFlag;


    /**
     * These two maps record the section and list position of each matched favorite.
     */
    private Map<String, Integer> mFavoritesSectionId = new HashMap<String, Integer>();
    private Map<String, Integer> mFavoritesSectionIndex = new HashMap<String, Integer>();

    private IFenleLixDownloadListener mJsonDownloadListener = new IFenleLixDownloadListener() {
        @Override
        public void downloaded(Object result) {

            // A null result (failed download or forced update) ends the pass here, so no feeds or
            // audio are fetched.
            if (result == null || !(result instanceof FenleLixUrls)) {
                return;
            }

            final FenleLixUrls content = FenleLixUrls.class.cast(result);
            mPodcastList = content.getPodcastContent();
            mRadioList = content.getRadioContent();
            // Per-pass state is reset so that an earlier pass's queue and counters cannot carry
            // over.
            mFavoritesMap.clear();
            mDownloadItemsQueue.clear();
            mFavoritesSectionId.clear();
            mFavoritesSectionIndex.clear();
            mDownloadsTriggeredCount = 0;
            mDownloadedRss = 0;

            mFavorites = FavoritesDAO.getInstance().getFavorites();
            // Radio is searched first, and podcasts only when radio has no match. A favorite in
            // neither list starts nothing and is not counted. If no favorite matches, no RSS
            // callback ever fires, so doItemsDownload is not reached.
            for (Favorite favorite : mFavorites) {
                mFavoritesMap.put(favorite.getUrl(), mFavoriteIndex++);
                String url = favorite.getUrl();
                // section 0 is radio, section 1 is podcasts
                if (!processFavoriteElementInList(url, RadioFragment.ID,
                        mRadioList)) {
                    processFavoriteElementInList(url, PodcastFragment.ID,
                            mPodcastList);
                }
            }

            ListenLog.d("AutomaticDownload", "Successfully downloaded JSON file...");
        }
    };

    /**
     * Linear search by exact URL equality. Only the first match starts a download and returns
     * true. Callbacks arrive through AsyncTask on the main thread after this loop returns, so the
     * count is complete before any of them compares against it.
     */
    private boolean processFavoriteElementInList(String url, int section,
            List<FenleLixUrlsContent> list) {

        for (int i = 0, size = list.size(); i < size; i++) {
            FenleLixUrlsContent item = list.get(i);
            String favUrl = item.getUrl();

            if (url.equals(favUrl)) {
                mFavoritesSectionIndex.put(url, i);
                mFavoritesSectionId.put(url, section);
                mDownloadsTriggeredCount++;
                FenleLixDownloadManager.getInstance().downloadRSS(item.getTitle(), url,
                        item.getImgBlur(), item.getImgMedium(), section, mDownloadListener);

                return true;
            }
        }

        return false;
    }

    private IFenleLixDownloadListener mDownloadListener = new IFenleLixDownloadListener() {

        @SuppressLint("SimpleDateFormat")
        @Override
        public void downloaded(Object result) {

            // Counted before the validity check so that failed or empty feeds still move the pass
            // toward completion.
            mDownloadedRss++;

            if (result == null || !(result instanceof RssModel) || mFavorites == null
                    || mFavorites.size() <= 0) {
                // A failed feed that answers last still starts the queued downloads.
                if (mDownloadedRss >= mDownloadsTriggeredCount) {
                    doItemsDownload();
                }
                return;
            }

            RssModel model = (RssModel) result;

            Favorite favorite;
            int favPosition;
            try {
                String url = model.getUrl();
                // A URL missing from the map yields null, and unboxing it throws; the catch then
                // returns early.
                favPosition = mFavoritesMap.get(url);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            favorite = mFavorites.get(favPosition);

            long favoriteTime = favorite.getFavoritedOnDate();

            // process this model
            List<Item> items = model.getItems();
            long pubDateTime = 0;
            // Stops at the first item not newer than the favoriting time, so items after it are
            // never looked at. An item whose date cannot be parsed is skipped without stopping the
            // loop.
            for (Item item : items) {
                String pubDate = item.getPubDate();
                // RFC 822-style pattern with Locale.US, so English day and month names parse
                // whatever the device locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                Date parsedPubDate = null;
                try {
                    parsedPubDate = sdf.parse(pubDate);
                    pubDateTime = parsedPubDate.getTime();
                    // Example: with favoriteTime 1000, an item at 2000 is queued if it is not
                    // cached, and an item at 500 ends the loop.
                    if (pubDateTime > favoriteTime) {
                        String itemUrl = item.getUrl();
                        // if item is not cached, please enqueue it in a download
                        // queue so that we can look at favorite items holistically
                        if (!mCacheManager.checkIfCached(itemUrl,
                                FenleLixCacheManager.RESOURCE_TYPE_AUDIO)) {

                            mDownloadItemsQueue.add(item);
                            ListenLog.d("AutomaticDownload", "Added: " + item.getTitle());
                        }
                    } else {
                        // no more items to be processed for this favorite
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // if this is the last favorite processed, we need to trigger download
            if (mDownloadedRss >= mDownloadsTriggeredCount) {
                doItemsDownload();
            }
        }
    };

    private void doItemsDownload() {

        // While a thread is already running, this call returns and leaves the queue to that
        // thread.
        if (downloadFlag) {
            return;
        }
        else {
            downloadFlag = true;
        }
        
        // Audio downloads run off the main thread, where these callbacks are delivered.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Connectivity is checked for each item, so items reached while offline are
                    // skipped and the loop continues.
                    for (Item item : mDownloadItemsQueue) {

                        // let's check one more time if internet connection is there!

                        if (ConnectivityUtil.isConnectedToInternet()) {

                            ListenLog.d("AutomaticDownload", "Downloading: " + item.getTitle());
                            mCacheManager.downloadAudioFile(item, true);
                        }
                    }
                }
                finally {
                    // Cleared in finally so that a failed download does not block later passes.
                    downloadFlag = false;
                }
            }
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // At boot the alarm is rescheduled and nothing is downloaded.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                AlarmUtil.startAlarm(context);
                return;
            }

            // check if automatically download option is enabled
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false, so nothing runs until the preference is enabled.
            boolean lastAutoDownloadToggleState = preferences.getBoolean("autoDownloadPrefKey",
                    false);
            if (!lastAutoDownloadToggleState) {
                return;
            }

            if (!ConnectivityUtil.isWifiConnected()) {
                return;
            }

            ListenLog.d("AutomaticDownload", "Alarm triggered!");

            // Set before the JSON request because the RSS callback and the download thread use
            // this field.
            mCacheManager = FenleLixCacheManager.getInstance();
            // The returned false, when a JSON download is already in flight, is ignored, and this
            // pass then gets no callback.
            FenleLixDownloadManager.getInstance().startProcessingUrlsJsonFile(
                    mJsonDownloadListener);
        }
        catch (Exception e) {
            // Any exception is logged here so that it does not escape onReceive.
            ListenLog.e("AutomaticDownload", "Exception during automatic download", e);
        }
    }

}
