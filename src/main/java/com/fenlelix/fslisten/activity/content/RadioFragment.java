/*
 * Shows the radio grid under a live-stream header, and starts live playback when that header is
 * tapped. When the view is created, the radio list and the live feed are requested from the
 * FenleLixDownloadManager singleton. The first listener rebuilds the grid, and the second fills
 * the header and makes it clickable. mDataInfo collects the title, image URLs, time and stream URL
 * from both the feed listener and the update broadcast, and initAudioFunctionality hands it to
 * NowPlaying. The broadcast receiver is registered in onResume and removed in onPause, and the
 * scroll listener keeps the header moving with the top grid row.
 */
package com.fenlelix.fslisten.activity.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.adapter.GenericGridViewAdapter;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.ListenLiveModel;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used as the view for the Radio
 */
public class RadioFragment extends BaseGenericFragment implements AbsListView.OnScrollListener {
    /**
     * Sent with grid selections to mark them as radio taps; podcast taps use 1.
     */
    public static final int ID = 0;
    private View mRadioHeader;
    private TextView mListenLiveTitle, mListenLiveTime;
    /**
     * Slots are 0 title, 1 blurred image, 2 medium image, 3 time text and 4 stream URL. They are
     * filled in pieces by getImagesFromSelectedResource and getTimeFromContent, and read by
     * initAudioFunctionality.
     */
    private String[] mDataInfo = new String[5];

    @Override
    public View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FenleLixDownloadManager fenleLixDownloadManager = FenleLixDownloadManager.getInstance();
        mGridViewContent = new ArrayList<FenleLixUrls.FenleLixUrlsContent>(); //first two items leave room for the header view
        mGridViewContent.add(new FenleLixUrls.FenleLixUrlsContent());
        mGridViewContent.add(new FenleLixUrls.FenleLixUrlsContent());
        // Whatever list the manager returns now is appended after the placeholders. A null return
        // leaves only the two placeholders until the listener rebuilds the list.
        List<FenleLixUrls.FenleLixUrlsContent> result = fenleLixDownloadManager.getRadioContent(mFenleLixRadioContentListener);
        if (result != null) {
            mGridViewContent.addAll(result);
        }
        // The live feed result arrives in mFenleLixListenLiveContentListener, which writes into
        // the header views looked up below.
        fenleLixDownloadManager.downloadListenLiveFile(mFenleLixListenLiveContentListener);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.radio_content, null);
        mRadioHeader = v.findViewById(R.id.radioHeader);
        mListenLiveTitle = (TextView) v.findViewById(R.id.listenLiveTitle);
        mListenLiveTime = (TextView) v.findViewById(R.id.listenLiveTime);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, the header switches to its no-internet look;
        // setListenLiveHeaderVisibility(true) from the feed listener is what switches it back.
        if (!ConnectivityUtil.isConnectedToInternet()) {
            setRadioHeaderNoInternet();
        }
        Activity activity = getActivity();
        if (null != activity && activity instanceof ActionBarUtil.IActionBarUtilProvider) {
            ActionBarUtil actionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
            if (null != actionBarUtil) {
                actionBarUtil.setActionBarTitle(getString(R.string.radioTitle));
            }
        }

        if (null != activity) {
            // Registered on every resume and removed in onPause, so live updates reach the header
            // only while this fragment is resumed.
            LocalBroadcastManager.getInstance(activity).registerReceiver(mLiveRadioUpdates, new IntentFilter("com.fenlelix.fslisten.live.action.radio.update"));

        }
    }


    @Override
    protected void setUpGridView() {
        super.setUpGridView();
        // The grid forwards its scrolling to onScroll, which moves the header; the radio listener
        // sets this again after swapping the adapter.
        mGridView.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        saveGridViewState();
        // Subtracting 2 removes the two header placeholders, so tapping the third cell (position = 2)
        // selects content item 0.
        mGridViewElementsListener.gridElementSelected(position - 2, ID); //used to take the margin off for the position

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * The header follows the first grid row while row 0 is on screen: if that row's top is at -40
     * px, scrollTo(0, 40) lifts the header by the same 40 px. Once the first visible item is past
     * 0 the header is hidden. Each visibility change is made only when the state differs.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = mGridView.getChildAt(0);

        if (firstChild != null && firstVisibleItem < 1) {
            int scrolly = -firstChild.getTop();
            if (mRadioHeader.getVisibility() != View.VISIBLE) {
                mRadioHeader.setVisibility(View.VISIBLE);
            }
            mRadioHeader.scrollTo(0, scrolly);
        } else if (mRadioHeader.getVisibility() != View.INVISIBLE) {
            mRadioHeader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the title in slot 0, and copies the blurred image, medium image and URL of the grid
     * item with the same title into slots 1, 2 and 4. Every item is checked, so with duplicate
     * titles the last one wins. With no match, or a null title or list, those slots keep their
     * earlier values. Returns the shared array itself.
     */
    private String[] getImagesFromSelectedResource(String title)
    {
        mDataInfo[0] = title;
        if (mGridViewContent != null && title != null) {
            FenleLixUrls.FenleLixUrlsContent content;
            int maxSize = mGridViewContent.size();
            for (int i = 0; i < maxSize; i++) {
                content = mGridViewContent.get(i);
                if (title.equals(content.getTitle())) {
                    mDataInfo[1] = content.getImgBlur();
                    mDataInfo[2] = content.getImgMedium();
                    mDataInfo[4] = content.getUrl();
                }
            }
            return mDataInfo;
        }

        return mDataInfo;
    }

    /**
     * Takes the text from the first spot where three letters, a dash, three letters, a space and a
     * digit start a run that reaches the end of the input, and stores it in slot 3. For "Live
     * Mon-Fri 6am" the result is "Mon-Fri 6am". With no match, null is stored and returned.
     */
    private String getTimeFromContent(String content) {
        String time = null;

        String timePat = "[a-zA-Z]{3}-[a-zA-Z]{3}\\s\\d.*$";
        Pattern pat = Pattern.compile(timePat);
        Matcher m = pat.matcher(content);
        while (m.find()) {
            time = m.group();
        }
        mDataInfo[3] = time;
        return time;
    }

    /**
     * Shows the no-internet text and access hint, hides the logo and the time, and turns the
     * background white. It is called from onResume only when there is no connection.
     */
    private void setRadioHeaderNoInternet() {
        View v = getView();
        v.findViewById(R.id.radioHeaderNoInternet).setVisibility(View.VISIBLE);
        v.findViewById(R.id.radioHeaderAccess).setVisibility(View.VISIBLE);
        v.findViewById(R.id.fsRadioLogo).setVisibility(View.GONE);
        v.findViewById(R.id.radioHeaderBackground).setBackgroundColor(Color.WHITE);
        mListenLiveTime.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the live title, time, play button and header together. When shown, it also
     * undoes setRadioHeaderNoInternet by hiding the offline views, showing the logo and restoring
     * the dark background. Does nothing before the view exists.
     */
    private void setListenLiveHeaderVisibility(boolean visible) {
        View v = getView();
        if (v != null) {
            mListenLiveTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
            mListenLiveTime.setVisibility(visible ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.playLive).setVisibility(visible ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.listenLiveHeader).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                v.findViewById(R.id.radioHeaderNoInternet).setVisibility(View.GONE);
                v.findViewById(R.id.radioHeaderAccess).setVisibility(View.GONE);
                v.findViewById(R.id.fsRadioLogo).setVisibility(View.VISIBLE);
                v.findViewById(R.id.radioHeaderBackground).setBackgroundColor(0xFF082047);
            }
        }
    }

    /**
     * Uses only the first entry of the feed, and only when that entry has both a title and a
     * content. In that case the header text, the mDataInfo slots and the click handler are set.
     * This class gives the header its click handler only here.
     */
    private FenleLixDownloadManager.IFenleLixDownloadListener mFenleLixListenLiveContentListener = new FenleLixDownloadManager.IFenleLixDownloadListener() {

        @Override
        public void downloaded(Object results) {
            if (null == results || !(results instanceof ListenLiveModel)) {
                return;
            }
            ListenLiveModel response = (ListenLiveModel) results;
            ListenLiveModel.Feed feed = response.getFeed();
            if (null != feed) {
                List<ListenLiveModel.Feed.Entry> entries = feed.getEntries();
                if (null != entries && entries.size() > 0) {
                    ListenLiveModel.Feed.Entry entry = entries.get(0);
                    ListenLiveModel.Feed.Entry.Content title = entry.getTitle();
                    ListenLiveModel.Feed.Entry.Content content = entry.getContent();
                    if (null != title && null != content) {
                        String titleString = title.getText();
                        mListenLiveTitle.setText(titleString);
                        getImagesFromSelectedResource(titleString);
                        // The time shown is the pattern match taken from the entry content, not
                        // the full content text.
                        mListenLiveTime.setText(getTimeFromContent(content.getText()));
                        setListenLiveHeaderVisibility(true);
                        mRadioHeader.setOnClickListener(radioHeaderClicked);
                    }
                }
            }
        }
    };


    private View.OnClickListener radioHeaderClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            validateConnection();
        }
    };

    /**
     * Offline, NoInternetFragment replaces the content frame with slide animations and a back
     * stack entry, so Back returns here. Online on mobile data with the Wi-Fi only preference on
     * (its default is true), a non-cancelable dialog asks first. Otherwise playback starts at
     * once.
     */
    private void validateConnection() {
        final Context context = getActivity();
        if (!ConnectivityUtil.isConnectedToInternet()) {
            FragmentActivity activity = getActivity();
            NoInternetFragment fragmentToAnimateIn = new NoInternetFragment();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.setCustomAnimations(R.anim.animation_toleft_in, R.anim.animation_toleft_out, R.anim.animation_toright_in, R.anim.animation_toright_out);
            transaction.replace(R.id.content_frame, fragmentToAnimateIn).commit();
        } else {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isLiveWifiOnly = p.getBoolean("audioOnlyPrefKey", true);
            if (!ConnectivityUtil
                    .isWifiConnected() && isLiveWifiOnly) {

                new AlertDialog.Builder(context).setTitle(getString(R.string.stream_over_celular_title)).setMessage(getString(R.string.stream_over_celular_message)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // Choosing yes turns the Wi-Fi only preference off for good. It is the
                        // same key that SettingsFragment's audio toggle writes, so later taps skip
                        // this dialog.
                        sharedPreferencesEditor.putBoolean("audioOnlyPrefKey", false);
                        sharedPreferencesEditor.commit();
                        initAudioFunctionality();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();

            } else {
                initAudioFunctionality();
            }
        }

    }

    /**
     * Starts NowPlaying in live radio mode with the five mDataInfo slots as extras; any slot still
     * unset is sent as null.
     */
    private void initAudioFunctionality() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, NowPlaying.class);
        Bundle b = new Bundle();
        if (mDataInfo != null) {
            b.putString("titleExtra", mDataInfo[0]);
            b.putString("blurUrlExtra", mDataInfo[1]);
            b.putString("posterExtra", mDataInfo[2]);
            b.putString("timeExtra", mDataInfo[3]);
            b.putString("rootURLExtra", mDataInfo[4]);
        }
        b.putInt("controlView", NowPlaying.CONTROL_VIEW_LIVE_RADIO);
        b.putBoolean("startRadio", true);

        intent.putExtras(b);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.animation_totop_in, R.anim.animation_stand);
    }


    /**
     * Rebuilds the list in place with the two header placeholders in front, so positions keep the
     * offset that onItemClick subtracts. The adapter is created on the calling thread, and setting
     * it together with the scroll listener is posted to the UI thread.
     */
    private FenleLixDownloadManager.IFenleLixDownloadListener mFenleLixRadioContentListener = new FenleLixDownloadManager.IFenleLixDownloadListener() {
        @Override
        public void downloaded(Object results) {
            // Nothing is shown once the fragment has left its activity.
            if (null == results || !(results instanceof FenleLixUrls) || null == getActivity()) {
                return;
            }
            FenleLixUrls response = FenleLixUrls.class.cast(results);
            mGridViewContent.clear();
            mGridViewContent.add(new FenleLixUrls.FenleLixUrlsContent());  //margin for header view
            mGridViewContent.add(new FenleLixUrls.FenleLixUrlsContent());
            mGridViewContent.addAll(response.getRadioContent());
            if (null != mGridViewContent) {
                final GenericGridViewAdapter adapter = new GenericGridViewAdapter(getActivity(), mGridViewContent, true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridView.setAdapter(adapter);
                        mGridView.setOnScrollListener(RadioFragment.this);
                    }
                });
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            try {
                // Any exception from unregistering is only printed, so pausing continues.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mLiveRadioUpdates);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the ListenLive UI with the broadcast title and time.
     */
    private BroadcastReceiver mLiveRadioUpdates = new BroadcastReceiver() {
        // Reads the title and time extras from the update. The time goes through the same pattern
        // as the feed content, so only the matched part is shown, and the title refreshes the
        // image and URL slots from the grid.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            final String title = b.getString("titleExtra");
            final String time = b.getString("timeExtra");
            mListenLiveTitle.setText(title);
            getImagesFromSelectedResource(title);
            mListenLiveTime.setText(getTimeFromContent(time));
        }
    };


}
