/*
 * Lists the downloaded audio items, lets the user mark and delete them through the action bar's
 * edit controls, and starts playback of a tapped item. The view is built in onCreateView, but the
 * list is only read from DownloadedDAO once the enter animation ends, or at once when there is
 * none, so mAdapter stays null until then. The action bar's done/edit listener toggles edit mode,
 * and onClick toggles single marks and handles the delete button. Delete removes every marked item
 * from the database, the audio cache and the list. Tapping a row starts the player, opens
 * NowPlaying and registers the whole list as the playlist.
 */
package com.fenlelix.fslisten.activity.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.adapter.DownloadsAdapter;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.DownloadedDAO;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Flips edit mode and updates the adapter's mark visibility and the action bar to match.
     * Leaving edit mode also clears every item's delete mark, so a later delete only removes items
     * marked after edit mode is entered again.
     */
    private View.OnClickListener mDoneAndEditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mEditMode = !mEditMode;
            if (!mEditMode) {
                for (DownloadsAdapter.DownloadItem item : mAdapter.getItems()) {
                    item.setMarkForDelete(false);
                }
                mAdapter.setShowDeleteMark(false);
                mActionBarUtil.setInEditMode(false);
            } else {
                mAdapter.setShowDeleteMark(true);
                mActionBarUtil.setInEditMode(true);
            }

            mAdapter.notifyDataSetChanged();

        }
    };
    private DownloadedDAO mDownloadedDao;
    private DownloadsAdapter mAdapter;
    private ListView mListView;
    /**
     * True while delete marks are shown; flipped by the done/edit listener and reset to false
     * after a delete.
     */
    private boolean mEditMode;
    private FenleLixCacheManager mFenleLixCacheManager;
    private TextView mNoDownloadsText;
    private ActionBarUtil mActionBarUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.downloads_content, null);
        mListView = (ListView) rootView.findViewById(R.id.downloadsItemsView);
        mListView.setOnItemClickListener(this);

        mNoDownloadsText = (TextView) rootView.findViewById(R.id.downloadsContentMidTitle);

        mDownloadedDao = DownloadedDAO.getInstance();
        mFenleLixCacheManager = FenleLixCacheManager.getInstance();

        // Needs getActivity(), so it runs here while the fragment is attached to its activity.
        prepareDoneAndEditButton();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        OmnitureWrapper.trackPageView(this);

        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof ActionBarUtil.IActionBarUtilProvider) {
                ActionBarUtil actionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
                if (actionBarUtil != null) {
                    actionBarUtil.setActionBarTitle(getString(R.string.downloadsTitle));
                }
            }
        }

    }

    /**
     * mActionBarUtil is only set when the host activity implements IActionBarUtilProvider. The
     * edit control is shown in its non-edit state, and the action bar's delete button is routed to
     * this fragment's onClick.
     */
    private void prepareDoneAndEditButton() {
        Activity activity = getActivity();

        if (activity instanceof ActionBarUtil.IActionBarUtilProvider) {
            mActionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
            mActionBarUtil.showEditModeState(true);
            mActionBarUtil.setInEditMode(false);
            mActionBarUtil.setDoneAndEditListener(mDoneAndEditClickListener);
            mActionBarUtil.setDeleteListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the edit control so it is not left showing once this list is gone.
        mActionBarUtil.showEditModeState(false);
        super.onDestroyView();
    }

    /**
     * A loaded enter animation gets animationListener, so the downloads are read only after the
     * transition finishes. If loading throws, the default from super is used instead.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        if (enter && nextAnim != 0) {
            try {
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                animation.setAnimationListener(animationListener);
            }
            catch (Exception e) {
                e.printStackTrace();
                animation = super.onCreateAnimation(transit, enter, nextAnim);
            }
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        // With no enter animation to wait for, the downloads are loaded at once.
        if (enter && animation == null)
            animationListener.onAnimationEnd(null);
        return animation;
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // An empty result shows the no-downloads text and hides the edit control, and leaves
            // mAdapter unset. Otherwise the adapter gets this fragment as its click listener,
            // which is how delete-mark and select-all clicks reach onClick.
            final List<DownloadsAdapter.DownloadItem> items = mDownloadedDao.getDownloads();

            if (items.size() <= 0) {
                mNoDownloadsText.setVisibility(View.VISIBLE);
                mActionBarUtil.showEditModeState(false);
            } else {
                mAdapter = new DownloadsAdapter(getActivity(), items, DownloadsFragment.this);
                mListView.setAdapter(mAdapter);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // For deleteMarkHolder the view's tag holds the row position as an Integer. For select_all
        // the tag is a Boolean: with 5 items, true reports 5 to itemSelectedAll and false reports
        // 0.
        switch (v.getId()) {
            case R.id.actionBarDelete:
                handleRemoveDownload();
                break;
            case R.id.deleteMarkHolder:
                int position = (Integer) v.getTag();
                DownloadsAdapter.DownloadItem item = mAdapter.getItem(position);
                item.setMarkForDelete(!item.isMarkForDelete());
                mAdapter.notifyDataSetChanged();
                mActionBarUtil.itemSelected(item.isMarkForDelete());
                break;
            case R.id.select_all:
                mActionBarUtil.itemSelectedAll(((Boolean) v.getTag()) ? (mAdapter.getItems().size()) : 0);
                break;
        }
    }

    /**
     * Marked items are collected first and removed in a second loop, because removing from a list
     * while a for-each walks it throws ConcurrentModificationException. For each marked item, its
     * URL row and its cached audio file are removed. Afterwards edit mode is closed and the edit
     * control hidden. The no-downloads text appears if nothing is left.
     */
    private void handleRemoveDownload() {
        List<DownloadsAdapter.DownloadItem> items = mAdapter.getItems();
        List<DownloadsAdapter.DownloadItem> itemsToRemove = new ArrayList<>();

        for (DownloadsAdapter.DownloadItem item : items) {
            if (item.isMarkForDelete()) {
                String url = item.getUrl();
                mDownloadedDao.removeDownload(url);
                mFenleLixCacheManager.removeCachedFile(url, FenleLixCacheManager.RESOURCE_TYPE_AUDIO);

                itemsToRemove.add(item);
            }
        }
        for (DownloadsAdapter.DownloadItem item : itemsToRemove) {
            items.remove(item);
        }
        itemsToRemove.clear();

        mAdapter.notifyDataSetChanged();
        mEditMode = false;
        mAdapter.setShowDeleteMark(false);
        mActionBarUtil.showEditModeState(false);
        mActionBarUtil.setInEditMode(false);

        if (mAdapter.getItems().size() <= 0) {
            mNoDownloadsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DownloadsAdapter.DownloadItem item = mAdapter.getItem(position);
        // The tapped position is passed on so the playlist can start at this item.
        initAudioFunctionality(item, position);
    }

    @SuppressLint("SimpleDateFormat")
    private void initAudioFunctionality(DownloadsAdapter.DownloadItem item, int position) {
        String url = item.getUrl();
        // Items without a URL are ignored.
        if (url != null) {
            String rootTitle = item.getRootShowTitle();

            // Initial player manager
            AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getActivity());
            // Playback starts before NowPlaying is opened, with "NON_LIVE_AUDIO" as the audio
            // type.
            audioPlayerManager.startPlayer(url, "NON_LIVE_AUDIO", item.getTitle(), rootTitle, item.getPubDate(), item.getImgBlur());

            // Switch to player
            Activity activity = getActivity();
            Intent intent = new Intent(activity, NowPlaying.class);
            Bundle bundle = new Bundle();
            bundle.putString("titleExtra", rootTitle);
            bundle.putString("blurUrlExtra", item.getImgBlur());
            bundle.putString("posterExtra", item.getImgMedium());
            // The "timeExtra" key is given the item's title.
            bundle.putString("timeExtra", item.getTitle());
            bundle.putString("rootURLExtra", item.getRootUrl());
            bundle.putString("shareLink", item.getLink());

            bundle.putInt("controlView", NowPlaying.CONTROL_VIEW_MP3);

            intent.putExtras(bundle);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.animation_totop_in, R.anim.animation_stand);

            // The playlist is every adapter item, with the tapped position as the current one.
            audioPlayerManager.registerPlaylist(mAdapter.getAllItems(), position);
        }
    }
}
