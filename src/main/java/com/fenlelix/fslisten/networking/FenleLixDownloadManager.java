/*
 * Singleton that runs network jobs through AsyncTask. Each public download method wraps its work
 * in a DownloaderTask. Downloader runs that task in the background and hands the result to the
 * listener on the main thread, with null meaning failure. The parsed URLs JSON is kept in
 * mFenleLixUrls, which getRadioContent and getPodcastContent either serve from memory or fetch.
 * mIsDownloadingUrlsJson prevents overlapping JSON downloads.
 */
package com.fenlelix.fslisten.networking;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.FenleLixUrls.FenleLixUrlsContent;
import com.fenlelix.fslisten.networking.model.ListenLiveModel;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.model.VersionManager;
import com.fenlelix.fslisten.networking.util.HttpUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class FenleLixDownloadManager {

    /**
     * A unit of background work; its return value is what the listener receives.
     */
    private interface DownloaderTask {
        Object processTask();
    }

    public interface IFenleLixDownloadListener {
        void downloaded(Object result);
    }

    /**
     * Runs a single DownloaderTask off the main thread and delivers its result to an optional
     * listener.
     */
    private class Downloader extends AsyncTask<DownloaderTask, Void, Object> {

        private IFenleLixDownloadListener listener;

        public Downloader(IFenleLixDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(DownloaderTask... params) {
            // Only the first task passed to execute is run.
            return params[0].processTask();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.downloaded(result);
            }
        }

    }

    /**
     * Fetched directly with HttpUtil rather than through the cache manager, and parsed by Gson
     * into ListenLiveModel.
     */
    public static final String LISTEN_LIVE_URL = "https://www.google.com/calendar/feeds/calendar%40mail.example/"
            + "private-CALENDAR_KEY_PLACEHOLDER/basic?alt=json&singleevents=true"
            + "&sortorder=ascending&futureevents=true&orderby=starttime&max-results=1";

    /**
     * Broadcast after every URLs JSON attempt, whatever its outcome.
     */
    public static final String DOWNLOAD_JSON_URL_INTENT_ACTION = "com.fenlelix.download.url.action";

    private static FenleLixDownloadManager instance;
    private FenleLixUrls mFenleLixUrls;
    private boolean mIsDownloadingUrlsJson;

    private FenleLixDownloadManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized FenleLixDownloadManager getInstance() {

        if (instance == null) {
            instance = new FenleLixDownloadManager();
        }

        return instance;
    }

    /**
     * Downloads RSS content from the URL specified
     */
    public void downloadRSS(final String title, final String url, final String blurImage,
            final String posterImage, final int rssSectionId, IFenleLixDownloadListener listener) {

        // Reads the feed through the cache manager as a data resource, parses it with the section
        // id, then attaches the caller's title, URL and images. A missing stream or any exception
        // gives the listener null.
        DownloaderTask rssDownloader = new DownloaderTask() {

            @Override
            public Object processTask() {
                RssModel rssModel = null;
                try {
                    FenleLixCacheManager manager = FenleLixCacheManager.getInstance();
                    InputStream response = manager.getResource(url, FenleLixCacheManager.RESOURCE_TYPE_DATA);
                    if (response == null) {
                        return null;
                    }

                    rssModel = RssModel.parse(response, rssSectionId);
                    rssModel.setUrl(url);
                    rssModel.setTitle(title);
                    rssModel.setImgBlur(blurImage);
                    rssModel.setImgMedium(posterImage);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    rssModel = null;
                }
                return rssModel;
            }
        };

        new Downloader(listener).execute(rssDownloader);
    }

    public void downloadListenLiveFile(IFenleLixDownloadListener listener) {

        DownloaderTask listenLiveDownLoader = new DownloaderTask() {
            @Override
            public Object processTask() {

                ListenLiveModel liveModel = null;
                try {
                    HttpResponse responseGet = HttpUtil.doGet(LISTEN_LIVE_URL);
                    // A missing response or any status other than 200 gives the listener null.
                    if (responseGet == null
                            || responseGet.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return null;
                    }
                    HttpEntity resEntityGet = responseGet.getEntity();
                    if (resEntityGet != null) {
                        Reader reader = new InputStreamReader(resEntityGet.getContent());
                        Gson gson = new Gson();
                        liveModel = gson.fromJson(reader, ListenLiveModel.class);
                        reader.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return liveModel;
            }
        };

        new Downloader(listener).execute(listenLiveDownLoader);
    }

    /**
     * Returns false without starting anything, and without calling the listener, while a JSON
     * download is in flight.
     */
    public boolean startProcessingUrlsJsonFile(IFenleLixDownloadListener listener) {

        if (mIsDownloadingUrlsJson) {
            return false;
        }

        // Set on the calling thread before the task starts, and cleared in the task's finally.
        mIsDownloadingUrlsJson = true;
        DownloaderTask urlsJsonDownloader = new DownloaderTask() {
            @Override
            public Object processTask() {

                try {

                    FenleLixCacheManager manager = FenleLixCacheManager.getInstance();
                    InputStream response = manager.getResource("https://feeds.media.example/thumbs/", FenleLixCacheManager.RESOURCE_TYPE_DATA);
                    if (response == null) {
                        return null;
                    }

                    Reader reader = new InputStreamReader(response);
                    Gson gson = new Gson();
                    mFenleLixUrls = gson.fromJson(reader, FenleLixUrls.class);
                    reader.close();

                    // When the minimum version forces an update, a local broadcast carries the
                    // message and the listener gets null, although mFenleLixUrls stays set.
                    if (mFenleLixUrls != null
                            && VersionManager.checkForceUpdate(mFenleLixUrls.getMinAppVersion())) {
                        Intent intent = new Intent("version.force.update.action");
                        intent.putExtra("messageExtra",
                                mFenleLixUrls.getMinAppVersionMessage());
                        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                .getInstance(FenleLixApplication.getInstance());
                        localBroadcastManager.sendBroadcast(intent);
                        return null;
                    }

                    return mFenleLixUrls;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs on the background thread before onPostExecute, so the flag is cleared
                    // and the global broadcast sent before the listener sees the result, on
                    // success, failure or forced update alike.
                    mIsDownloadingUrlsJson = false;
                    Intent intent = new Intent(DOWNLOAD_JSON_URL_INTENT_ACTION);
                    FenleLixApplication.getInstance().sendBroadcast(intent);
                }
                // Reached only after an exception.
                return null;
            }
        };
        new Downloader(listener).execute(urlsJsonDownloader);

        return true;
    }

    /**
     * Returns the cached radio list. Otherwise it returns null and, given a listener, asks
     * fetchContent for the data, so the listener later receives the whole FenleLixUrls object.
     */
    public List<FenleLixUrlsContent> getRadioContent(IFenleLixDownloadListener listener) {

        if (mFenleLixUrls != null) {
            List<FenleLixUrlsContent> radioContent = mFenleLixUrls.getRadioContent();
            if (radioContent != null) {
                return radioContent;
            }
        }

        if (listener != null) {
            fetchContent(listener);
        }

        return null;
    }

    /**
     * Three cases: a null listener is logged, missing data starts a JSON download unless one is
     * already running, and loaded data goes straight to the listener. While a download runs, this
     * listener is not called.
     */
    private void fetchContent(IFenleLixDownloadListener listener) {

        if (listener == null) {
            Log.e("FenleLixDownloadListener", "Listener null, nothing to do...");
        }
        else if (mFenleLixUrls == null) {
            if (!mIsDownloadingUrlsJson) {
                startProcessingUrlsJsonFile(listener);
            }
        }
        else {
            // Called synchronously on the caller's thread, not through AsyncTask.
            listener.downloaded(mFenleLixUrls);
        }
    }

    /**
     * Mirrors getRadioContent for the podcast list.
     */
    public List<FenleLixUrlsContent> getPodcastContent(IFenleLixDownloadListener listener) {

        if (mFenleLixUrls != null) {
            List<FenleLixUrlsContent> podcastContent = mFenleLixUrls.getPodcastContent();
            if (podcastContent != null) {
                return podcastContent;
            }
        }

        if (listener != null) {
            fetchContent(listener);
        }

        return null;
    }
}
