/*
 * Shows the podcast list in the grid managed by BaseGenericFragment, and reports taps to the host
 * through mGridViewElementsListener with ID 1. The content is requested from the
 * FenleLixDownloadManager singleton when the view is created. The returned list fills the grid
 * first, and the listener sets a new adapter when a FenleLixUrls result arrives. On each resume
 * the action bar title is set to the podcast title.
 */
package com.fenlelix.fslisten.activity.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.adapter.GenericGridViewAdapter;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;

/**
 * Class used as the view for the Podcasts
 */
public class PodcastFragment extends BaseGenericFragment {
    /**
     * Passed with every grid selection so the receiver can tell podcast taps from radio taps,
     * which use 0.
     */
    public static final int ID = 1;

    @Override
    public View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FenleLixDownloadManager fenleLixDownloadManager = FenleLixDownloadManager.getInstance();
        // The returned list, which may be null, is stored at once, and the listener may later
        // overwrite the same field.
        mGridViewContent = fenleLixDownloadManager.getPodcastContent(mFenleLixPodcastContentListener);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.podcast_content, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The title is set only when the host activity offers an ActionBarUtil; otherwise the bar
        // is left as it is.
        if (null != activity && activity instanceof ActionBarUtil.IActionBarUtilProvider) {
            ActionBarUtil actionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
            if (null != actionBarUtil) {
                actionBarUtil.setActionBarTitle(getString(R.string.podcastTitle));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        saveGridViewState();
        // Position is passed unchanged because, unlike the radio grid, this list has no header
        // placeholder items.
        mGridViewElementsListener.gridElementSelected(position, ID);

    }

    /**
     * Results other than FenleLixUrls are ignored. The adapter is built on the calling thread,
     * and only setAdapter is posted to the UI thread.
     */
    private FenleLixDownloadManager.IFenleLixDownloadListener mFenleLixPodcastContentListener = new FenleLixDownloadManager.IFenleLixDownloadListener() {
        @Override
        public void downloaded(Object results) {
            // Nothing is shown once the fragment has left its activity.
            if (null == results || !(results instanceof FenleLixUrls) || null == getActivity()) {
                return;
            }
            FenleLixUrls response = FenleLixUrls.class.cast(results);
            mGridViewContent = response.getPodcastContent();
            if (null != mGridViewContent) {
                final GenericGridViewAdapter adapter = new GenericGridViewAdapter(getActivity(), mGridViewContent, false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridView.setAdapter(adapter);
                    }
                });
            }

        }
    };

}
