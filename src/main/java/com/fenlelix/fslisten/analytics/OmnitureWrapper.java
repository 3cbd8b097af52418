/*
 * Provides a static layer over the Analytics and Config classes of the Adobe Mobile library. It
 * defines the context-data keys and values the analytics classes use and builds context maps for
 * page views, downloads, favorites and playback. It sends those maps with Analytics.trackState or
 * Analytics.trackAction, and each send is followed by internalLog, which writes one debug line per
 * key. resume and pause turn lifecycle data collection on and off around a screen's visible time.
 * Page names follow the pattern siteId:pageType:page, for example
 * "fslistenandroid:downloads:downloads page". Playback helpers replace a null source with "no
 * source" and report content time in whole seconds, rounded up.
 */
package com.fenlelix.fslisten.analytics;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.fenlelix.fslisten.activity.Splash;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.activity.content.DownloadsFragment;
import com.fenlelix.fslisten.activity.content.FavoritesFragment;
import com.fenlelix.fslisten.activity.content.NoInternetFragment;
import com.fenlelix.fslisten.activity.content.PodcastFragment;
import com.fenlelix.fslisten.activity.content.RadioFragment;
import com.fenlelix.fslisten.activity.content.SettingsFragment;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.util.ListenLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OmnitureWrapper {

    //ADOBE TRACKING


    public static final String LOG_TAG = "OmnitureTracking";
    /**
     * Every page name built here starts with this prefix.
     */
    public static final String omnituresiteID = "fslistenandroid";

    /**
     * Context-data keys. The playback keys use the "video." prefix even though they describe
     * audio.
     */
    public static final String pageName  = "page.name";
    public static final String pageType  = "page.type";

    /**
     * Page types form the middle part of a page name and are also the value sent under page.type.
     */
    public static final String launchPageType = "launch";
    public static final String showPageType	= "show";
    public static final String favoritesPageType = "favorites";
    public static final String downloadsPageType = "downloads";
    public static final String settingsPageType	= "settings";
    public static final String podcastsPageType	= "podcasts";
    public static final String radioPageType = "radio";
    public static final String noconnectionPageType	= "no connection";

    public static final String launchHomePage = "launch page";
    public static final String homePage = "home page";
    public static final String favoritesHomePage = "favorites page";
    public static final String noconnectionHomePage = "no connection page";
    public static final String channelPage = "channel page";
    public static final String playerPage = "player page";
    public static final String downloadsHomePage = "downloads page";
    public static final String settingsHomePage = "settings page";
    public static final String listenLivePage = "listen live";

    public static final String socialName = "social.name";
    public static final String socialEmail = "social.email";
    public static final String socialContent = "social.contentShared";
    public static final String socialChat = "social.chat";
    public static final String socialShare = "social.share";

    public static final String podcastTitle = "video.title";
    public static final String audioFormat  = "video.format";
    public static final String podcastFormat = "podcast";
    public static final String liveFormat = "live radio";
    public static final String podcastSource = "video.source";
    public static final String podcastChannel = "video.show";
    public static final String podcastContentTime = "video.contentTime";
    public static final String podcastConcatTitle = "video.concatTitle";
    public static final String downloadName = "download.name";

    public static final String contentId = "content.id";
    public static final String contentTitle = "content.title";

    public static final String downloadEvent = "download";
    public static final String addFavoriteEvent = "add favorite";
    public static final String removeFavoriteEvent = "remove favorite";
    public static final String favoriteEvent = "tool.favorite";

    /**
     * Action names passed to trackAction; the live radio logic also uses loadTimeAudioAction as a
     * context-data key.
     */
    public static final String startAudioAction = "video.start";
    public static final String pauseAudioAction = "video.pause";
    public static final String resumeAudioAction = "video.resume";

    public static final String loadTimeAudioAction   = "video.playerLoadTime";

    public static final String audio25PercentCompleteAction = "video.25PercentComplete";
    public static final String audio50PercentCompleteAction = "video.50PercentComplete";
    public static final String audio75PercentCompleteAction = "video.75PercentComplete";
    public static final String audioCompleteAction   = "video.complete";

    public static final String liveRadioStartedAction = "video.liveStart";
    public static final String liveRadio1MinuteCompleteAction = "video.live1MinComplete";
    public static final String liveRadio5MinuteCompleteAction = "video.live5MinComplete";

    public static void setContext(Context context) {

        // Passes the application context rather than the given one, so an Activity passed in is
        // not the context Config receives.
        Config.setContext(context.getApplicationContext());

        ListenLog.d(LOG_TAG, "Omniture context set...");
    }

    /**
     * Needs to be called in parent's #onResume() method
     */
    public static void resume(Object obj) {

        Config.collectLifecycleData();

        // "Special" case for start screen
        if (obj instanceof Splash) {
            // Builds the page name "fslistenandroid:launch:launch page". Lifecycle data is
            // collected for every screen, but only Splash sends a page state.
            String pageName = omnituresiteID + ":" + launchPageType + ":" + launchHomePage;
            Map <String, Object> contextData = new HashMap<String, Object>();
            contextData.put(OmnitureWrapper.pageName, pageName);
            contextData.put(OmnitureWrapper.pageType, OmnitureWrapper.launchPageType);
            Analytics.trackState("Listen Live", contextData);
            internalLog("Start Screen", contextData);
        }

        // A null obj logs a placeholder instead of throwing.
        ListenLog.d(LOG_TAG, new StringBuilder("Omniture onResume: ").append(obj!=null?obj.getClass().getSimpleName():"Possible error, No class name").toString());
    }

    /**
     * Needs to be called in parent's #onPause() method
     */
    public static void pause(Object obj) {

        Config.pauseCollectingLifecycleData();

        ListenLog.d(LOG_TAG, new StringBuilder("Omniture onPause: ").append(obj!=null?obj.getClass().getSimpleName():"Possible error, No class name").toString());
    }

    /**
     * Track Fragment/Pages on view
     */
    public static void trackPageView(Fragment fragment) {

        String title = null;
        String contextName = null;

        // Fragments are matched by case-insensitive simple class name, not by instanceof, so a
        // subclass with a different name is not tracked.
        String className = fragment.getClass().getSimpleName();
        if (className.equalsIgnoreCase(DownloadsFragment.class.getSimpleName())) {
            title = omnituresiteID + ":" + downloadsPageType + ":" + downloadsHomePage;
            contextName = OmnitureWrapper.downloadsPageType;
        }
        else if (className.equalsIgnoreCase(FavoritesFragment.class.getSimpleName())) {
            title = omnituresiteID + ":" + favoritesPageType + ":" + favoritesHomePage;
            contextName = OmnitureWrapper.favoritesPageType;
        }
        else if (className.equalsIgnoreCase(PodcastFragment.class.getSimpleName())) {
            title = omnituresiteID + ":" + podcastsPageType + ":" + homePage;
            contextName = OmnitureWrapper.podcastsPageType;
        }
        else if (className.equalsIgnoreCase(RadioFragment.class.getSimpleName())) {
            title = omnituresiteID + ":" + radioPageType + ":" + homePage;
            contextName = OmnitureWrapper.radioPageType;
        }
        else if (className.equalsIgnoreCase(SettingsFragment.class.getSimpleName())) {
            title = omnituresiteID + ":" + settingsPageType + ":" + settingsHomePage;
            contextName = OmnitureWrapper.settingsPageType;
        }
        else if (className.equalsIgnoreCase(NoInternetFragment.class.getSimpleName())) {
            // The page type is used twice here, giving "fslistenandroid:no connection:no
            // connection".
            title = omnituresiteID + ":" + noconnectionPageType + ":" + noconnectionPageType;
            contextName = OmnitureWrapper.noconnectionPageType;
        }
        else if (className.equalsIgnoreCase(ContentDetailFragment.class.getSimpleName())) {
            // This cast depends on the name match above.
            ContentDetailFragment cfrag = (ContentDetailFragment) fragment;

            // Determine page name: 1 = podcasts, 0 = radio
            if (cfrag.getExtraId() == PodcastFragment.ID) {
                // For example, "fslistenandroid:podcasts:<title>:channel page", where the title
                // comes from the fragment.
                title = omnituresiteID + ":" + podcastsPageType + ":" + cfrag.getTitle() + ":" + channelPage;
                contextName = OmnitureWrapper.showPageType;
            }
            else if (cfrag.getExtraId() == RadioFragment.ID) {
                title = omnituresiteID + ":" + radioPageType + ":" + cfrag.getTitle() + ":" + listenLivePage;
                // The page type sent here is the page constant "player page", not a page-type
                // constant.
                contextName = OmnitureWrapper.playerPage;
            }
        }
        // Unmatched fragments, and detail fragments whose extra id is neither ID, send nothing.
        if (title != null && contextName != null) {
            Map<String, Object> contextData = new HashMap<String, Object>();
            contextData.put(OmnitureWrapper.pageName, title);
            contextData.put(OmnitureWrapper.pageType, contextName);
            Analytics.trackState(className, contextData);
            internalLog(className, contextData);
        }
    }

    /**
     * Track app launch
     */
    public static void launchPage() {

    }

    /**
     * Generic method to track a page state
     */
    public static void trackState(String page, Map<String, Object> contextData) {
        Analytics.trackState(page, contextData);
        internalLog(page, contextData);
    }

    /**
     * Generic method to track an action
     */
    public static void trackAction(String action, Map<String, Object> contextData) {
        Analytics.trackAction(action, contextData);
        internalLog(action, contextData);
    }

    /**
     * Tracks download action by analytics
     */
    public static void trackDownloadAction (RssModel.Item item) {

        Map<String,Object> contextData = new HashMap<String, Object>();
        // The download is named by the item's root show title.
        contextData.put(OmnitureWrapper.downloadName, item.getRootShowTitle());
        OmnitureWrapper.trackAction(OmnitureWrapper.downloadEvent, contextData);
    }

    public static void trackFavoriteAddRemoveAction(String title, String action) {
        Map<String,Object> contextData = new HashMap<String, Object>();
        // For example, action "add favorite" with title "News" gives "add favorite | News". The
        // action string is also the tracked action name.
        contextData.put(OmnitureWrapper.favoriteEvent, String.format("%s | %s", action, title));
        trackAction (action, contextData);
        internalLog(action, contextData);
    }

    public static void trackPlaybackContentTime(String action, String title, String showTitle, String source, long milisecondsOnPlayer) {

        Map<String,Object> contextData = new HashMap<String, Object>();
        // Float division, then rounding up: 1,500 ms gives 1.5, which rounds to 2 seconds.
        long contentTime = (long)Math.ceil(milisecondsOnPlayer/1000.0f);

        contextData.put(OmnitureWrapper.podcastContentTime, contentTime);
        String finalSource = source;
        if (finalSource == null) {
            finalSource = "no source";
        }

        contextData.put(OmnitureWrapper.podcastSource,  finalSource);
        contextData.put(OmnitureWrapper.podcastChannel, title);
        // String.valueOf turns a null show title into "null". For example, show "Ep 1" at 125 s
        // gives "Ep 1|02:05".
        contextData.put(OmnitureWrapper.podcastTitle,
                new StringBuilder(String.valueOf(showTitle)).append("|").append(getMMSSFromSeconds(contentTime)).toString());
        contextData.put(OmnitureWrapper.audioFormat, OmnitureWrapper.podcastFormat);
        contextData.put(OmnitureWrapper.podcastConcatTitle,
                String.format("%s | %s | %s", title, showTitle, OmnitureWrapper.podcastFormat));
        OmnitureWrapper.trackAction(action, contextData);
    }

    public static void trackPlaybackLoadTime(String action, String title, String showTitle, String source, long loadTimeMillis) {

        Map<String,Object> contextData = new HashMap<String, Object>();
        // The raw milliseconds are sent under the load-time key. The title suffix uses whole
        // seconds, truncated by integer division.
        contextData.put(OmnitureWrapper.loadTimeAudioAction, loadTimeMillis);
        String finalSource = source;
        if (finalSource == null) {
            finalSource = "no source";
        }

        contextData.put(OmnitureWrapper.podcastSource,  finalSource);
        contextData.put(OmnitureWrapper.podcastChannel, title);
        contextData.put(OmnitureWrapper.podcastTitle,
                new StringBuilder(String.valueOf(showTitle)).append("|").append(getMMSSFromSeconds(loadTimeMillis/1000)).toString());
        contextData.put(OmnitureWrapper.audioFormat, OmnitureWrapper.podcastFormat);
        contextData.put(OmnitureWrapper.podcastConcatTitle,
                String.format("%s | %s | %s", title, showTitle, OmnitureWrapper.podcastFormat));
        OmnitureWrapper.trackAction(action, contextData);
    }

    public static void trackPlaybackResume (String title, String showTitle, String source) {

        Map<String,Object> contextData = new HashMap<String, Object>();

        String finalSource = source;
        if (finalSource == null) {
            finalSource = "no source";
        }

        contextData.put(OmnitureWrapper.podcastSource,  finalSource);
        contextData.put(OmnitureWrapper.podcastChannel, title);
        // A resume carries no content time, so the title is the plain show title with no time
        // suffix.
        contextData.put(OmnitureWrapper.podcastTitle, showTitle);
        contextData.put(OmnitureWrapper.audioFormat, OmnitureWrapper.podcastFormat);
        contextData.put(OmnitureWrapper.podcastConcatTitle,
                String.format("%s | %s | %s", title, showTitle, OmnitureWrapper.podcastFormat));
        OmnitureWrapper.trackAction(OmnitureWrapper.resumeAudioAction, contextData);

    }

    private static String getMMSSFromSeconds (long seconds) {
        // Splits seconds into two zero-padded parts. 125 gives 2 minutes and 5 seconds, so
        // "02:05"; 59 gives "00:59". Minutes of 100 or more print in full.
        int minutes = (int) (seconds/60);

        if (minutes > 0) {
            seconds = seconds - (minutes*60);
        }
        return String.format("%s:%s", minutes < 10?"0"+minutes:minutes, seconds < 10?"0"+seconds:seconds);
    }

    /**
     * Internal logging
     */
    private static void internalLog(String title, Map<String, Object> contextData) {

        // A null map logs only the title, under the title as tag.
        if (contextData == null) {
            ListenLog.d(title, "No context data...");
            return;
        }

        Set<String> keys = contextData.keySet();

        for (String key: keys) {
            ListenLog.d(LOG_TAG, new StringBuilder("Action: ").append(title).append(" [Key: ").append(key).append(" Value: ").append(contextData.get(key)).append("]").toString());
        }
    }

    /**
     * Determine context data by model
     */
    public static Map<String, Object> setContextualDataWithItem(RssModel.Item item) {
        // Only builds the map; callers send it. A null item yields an empty map, and null fields
        // get placeholder text, with the URL used as the source.
        Map<String, Object> contextData = new HashMap<String, Object>();

        if (item != null) {

            String url = item.getUrl();
            String rootShowTitle = item.getRootShowTitle();
            String title = item.getTitle();

            if (url == null) {
                url = "no source";
            }
            contextData.put(OmnitureWrapper.podcastSource, url);

            if (rootShowTitle == null) {
                rootShowTitle = "no title";
            }
            contextData.put(OmnitureWrapper.podcastChannel, rootShowTitle);

            if (title == null) {
                title = "no title";
            }
            contextData.put(OmnitureWrapper.podcastTitle, title);
        }
        return contextData;
    }
}
