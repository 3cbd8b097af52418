/*
 * Shows a grid of the user's favorites. Each favorite is matched by URL against the radio and
 * podcast lists held by FenleLixDownloadManager, and each cell carries a count of episodes
 * published since it was favorited that have not been listened to. prepareFavorites rebuilds the
 * lookup maps and mGridViewContent and starts one RSS download per matched favorite. The download
 * listener turns each feed into a not-listened count, and redraws the grid once as many results
 * have come back as downloads were started. The grid adapter is created when the enter animation
 * ends, or at once without one. Edit mode and delete go through the action-bar helper, and check
 * marks are refused while downloads are pending.
 */
package com.fenlelix.fslisten.activity.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.adapter.FavoritesGridViewAdapter;
import com.fenlelix.fslisten.database.AudioListenedDAO;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FavoritesFragment extends BaseGenericFragment {
    /**
     * Suffix added to a URL to form a second key in mFavoriteIndex. The plain URL maps to the
     * favorite's position in mFavorites, and URL plus this tag maps to its position in
     * mGridViewContent.
     */
    private static final String CONTENT_SECTION_TAG = "contentTag";
    private FavoritesGridViewAdapter mAdapter;
    private ActionBarUtil mActionBarUtil;
    private boolean mEditMode;
    /**
     * key is url, value is section id
     */
    private Map<String, Integer> mFavoritesSectionId = new HashMap<>();
    /**
     * key is url, value is index
     */
    private Map<String, Integer> mFavoritesSectionIndex = new HashMap<>();
    /*
    favoriteIndex may be a radio or podcast it can be use to get favorite objects
     */
    private Map<String, Integer> mFavoriteIndex = new HashMap<>();
    private List<FavoritesDAO.Favorite> mFavorites;
    private List<FenleLixUrls.FenleLixUrlsContent> mPodcastList, mRadioList;
    /**
     * Empty-state views, always shown or hidden together.
     */
    private int[] mDescriptionIds = {R.id.favoritesContentMidTitle, R.id.favoritesDescription, R.id.favoritesStar};
    private View.OnClickListener mDoneAndEditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mEditMode = !mEditMode;
            mAdapter.setShowDeleteMark(mEditMode);
            mActionBarUtil.setInEditMode(mEditMode);
            mAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Leaves edit mode, has the adapter delete the checked items, then rebuilds everything from
     * FavoritesDAO through prepareFavorites, which also starts the RSS downloads again. If no cell
     * is left, the empty-state views appear and the edit control is hidden.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mEditMode = false;
            mActionBarUtil.setInEditMode(false);
            mAdapter.setShowDeleteMark(false);
            mAdapter.deleteItems();

            prepareFavorites();
            mAdapter.notifyDataSetChanged();

            if (mGridViewContent.size() <= 0) {
                showFavoriteDescription(true);
                mActionBarUtil.showEditModeState(false);
            }
        }
    };
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setUpGridView();
        }
    };
    private View mRootView;
    /**
     * mDownloadedRss counts listener callbacks, and mDownloadsTriggeredCount counts started
     * downloads. prepareFavorites resets both; when the first reaches the second,
     * isDownloadingFlag is cleared and the grid is redrawn.
     */
    private int mDownloadedRss;
    private int mDownloadsTriggeredCount;
    private FenleLixDownloadManager.IFenleLixDownloadListener mDownloadListener = new FenleLixDownloadManager.IFenleLixDownloadListener() {

        @Override
        public void downloaded(Object results) {
            // Counted on every callback, before any of the checks below.
            ++mDownloadedRss;
            Activity activity = getActivity();
            if (results != null && results instanceof RssModel && activity != null
                    && mFavorites != null && mFavorites.size() > 0) {

                RssModel rssModel = (RssModel) results;

                final String url = rssModel.getUrl();

                FavoritesDAO.Favorite favorite;
                try {
                    // A URL with no entry makes the Integer unboxing throw; the exception is
                    // caught and this result is dropped.
                    favorite = mFavorites.get(mFavoriteIndex.get(url));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                int totalAudiosSinceFavorited = getTotalAudiosSinceFavorited(rssModel, favorite);
                int audioListenedCount = AudioListenedDAO.getInstance()
                        .findAudioListenedStartingFrom(favorite.getId(), favorite.getFavoritedOnDate());

                // For example, 7 feed items newer than the favorited date with 3 of them listened
                // gives 4.
                int nonListenedCount = totalAudiosSinceFavorited - audioListenedCount;

                Integer gridIndex = mFavoriteIndex.get(url + CONTENT_SECTION_TAG);
                // The grid position is checked against the current list size before use.
                if (gridIndex != null && gridIndex < mGridViewContent.size()) {
                    mGridViewContent.get(gridIndex).setAudioNotListenedYet(nonListenedCount);
                }
                if (mDownloadedRss >= mDownloadsTriggeredCount) {
                    isDownloadingFlag = false;
                    // The adapter is notified on the UI thread through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    };
    private boolean isDownloadingFlag;
    private View.OnClickListener mCheckMarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // While RSS downloads are pending, check marks are refused with a toast.
            if (isDownloadingFlag) {
                Toast.makeText(getActivity(), getString(R.string.cannot_delete_atm), Toast.LENGTH_SHORT).show();
            } else {
                int index = (Integer) v.getTag();
                mAdapter.setCheckMark(index);
                mActionBarUtil.itemSelected(mAdapter.checkMarkValue(index));
            }
        }
    };

    /**
     * mGridViewContent must exist before prepareFavorites fills it. If either the podcast or the
     * radio list is null, a toast is shown and neither the favorites nor the action bar are set
     * up, so mActionBarUtil stays null.
     */
    @Override
    public View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGridViewContent = new ArrayList<FenleLixUrls.FenleLixUrlsContent>();
        mRootView = inflater.inflate(R.layout.favorites_content, null);
        mPodcastList = FenleLixDownloadManager.getInstance().getPodcastContent(null);
        mRadioList = FenleLixDownloadManager.getInstance().getRadioContent(null);

        mGridView = (GridView) mRootView.findViewById(R.id.genericGridView);

        if (mPodcastList != null && mRadioList != null) {
            prepareFavorites();
            prepareDoneAndEditButton();
            return mRootView;
        }
        Toast.makeText(getActivity(), getString(R.string.no_radior_or_podcast_info), Toast.LENGTH_LONG).show();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds only once the grid has an adapter; each rebuild restarts the RSS downloads.
        if (mAdapter != null) {
            prepareFavorites();
            mAdapter.notifyDataSetChanged();
        }

        if (mActionBarUtil != null) {
            mActionBarUtil.setActionBarTitle(getString(R.string.favoritesTitle));
        }
    }

    /**
     * Clears all state, then records each favorite's mFavorites index and looks it up first in the
     * radio list, then in the podcast list. A favorite in neither list gets an index entry but no
     * grid cell. For example, favorite A found at radio index 3 gets section index 3, section
     * RadioFragment.ID and grid position 0.
     */
    private void prepareFavorites() {
        mFavoriteIndex.clear();
        mFavoritesSectionId.clear();
        mFavoritesSectionIndex.clear();
        mGridViewContent.clear();
        mDownloadsTriggeredCount = 0;
        mFavorites = FavoritesDAO.getInstance().getFavorites();

        mDownloadedRss = 0;
        int indexCount = 0;
        for (FavoritesDAO.Favorite favorite : mFavorites) {
            String url = favorite.getUrl();
            mFavoriteIndex.put(url, indexCount++);
            // Section id 0 is radio, 1 is podcast
            if (!processFavoriteElementInList(url, RadioFragment.ID, mRadioList)) {
                processFavoriteElementInList(url, PodcastFragment.ID, mPodcastList);
            }
        }

        // This method only hides the empty-state views; the delete listener is what shows them.
        if (indexCount > 0) {
            showFavoriteDescription(false);
        }
    }

    private void prepareDoneAndEditButton() {
        Activity activity = getActivity();

        if (activity instanceof ActionBarUtil.IActionBarUtilProvider) {
            mActionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
            mActionBarUtil.showEditModeState(true);
            mActionBarUtil.setInEditMode(false);
            mActionBarUtil.setDoneAndEditListener(mDoneAndEditClickListener);
            mActionBarUtil.setDeleteListener(mDeleteClickListener);
            // Back uses the done/edit listener too, so it also toggles edit mode.
            mActionBarUtil.setBackListener(mDoneAndEditClickListener);
        }
    }

    private void showFavoriteDescription(boolean show) {
        for (int i = 0; i < mDescriptionIds.length; i++) {
            mRootView.findViewById(mDescriptionIds[i]).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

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
                // A failed load leaves animation null, so the grid is set up at once by the check
                // below.
                animation = null;
            }
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        // With no enter animation to wait for, the grid is set up at once.
        if (enter && animation == null)
            animationListener.onAnimationEnd(null);

        return animation;
    }

    @Override
    protected void setUpGridView() {
        View rootView = getView();
        if (rootView != null) {
            mGridView = (GridView) rootView.findViewById(R.id.genericGridView);
            mGridView.setOnItemClickListener(this);
            if (mGridViewContent != null) {
                mAdapter = new FavoritesGridViewAdapter(getActivity(), mGridViewContent, mCheckMarkClickListener);
                mGridView.setAdapter(mAdapter);
                if (mActionBarUtil != null)
                    mActionBarUtil.showEditModeState(mGridViewContent.size() > 0);
            }

            BaseGenericFragmentMemento previousFragmentMemento = getLastMementoState();
            if (previousFragmentMemento.getGridViewState() != null) {
                mGridView.onRestoreInstanceState(previousFragmentMemento.getGridViewState());
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mActionBarUtil != null)
            mActionBarUtil.showEditModeState(false);
        super.onDestroyView();
    }

    @SuppressLint("SimpleDateFormat")
    private int getTotalAudiosSinceFavorited(RssModel rssModel, FavoritesDAO.Favorite favorite) {
        int counter = 0;
        List<RssModel.Item> items = rssModel.getItems();
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            RssModel.Item item = items.get(i);
            String publishedDateString = item.getPubDate();
            if (publishedDateString != null) {
                long favoritedOnDate = favorite.getFavoritedOnDate();

                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                try {
                    Date pubDate = sdf.parse(publishedDateString);
                    if (pubDate.getTime() > favoritedOnDate) {
                        ++counter;
                    } else {
                        break;
                    }
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return counter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Saves the grid's scroll state before the selection is reported.
        saveGridViewState();
        FenleLixUrls.FenleLixUrlsContent fenleLixUrlsContent = mGridViewContent.get(position);
        String url = fenleLixUrlsContent.getUrl();
        try {
            // A URL missing from either map makes the unboxing throw a NullPointerException, which
            // is caught so the click does nothing.
            int selectedIndex = mFavoritesSectionIndex.get(url);
            int selectedSectionId = mFavoritesSectionId.get(url);
            mGridViewElementsListener.gridElementSelected(selectedIndex, selectedSectionId);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Only the first entry with an equal URL is used. A match stores its list index, its section
     * id and its new grid position, counts one more started download, sets the downloading flag
     * and starts its RSS download with mDownloadListener. The return value tells prepareFavorites
     * whether to try the podcast list next.
     */
    private boolean processFavoriteElementInList(String favUrl, int sectionId, List<FenleLixUrls.FenleLixUrlsContent> urlContentList) {
        boolean found = false;
        FenleLixUrls.FenleLixUrlsContent content;
        int size = urlContentList.size();
        String currentUrl;
        for (int index = 0; index < size; index++) {
            content = urlContentList.get(index);
            currentUrl = content.getUrl();
            if (favUrl.equals(currentUrl)) {
                mFavoritesSectionIndex.put(favUrl, index);
                mFavoritesSectionId.put(favUrl, sectionId);
                mGridViewContent.add(content);
                mFavoriteIndex.put(favUrl + CONTENT_SECTION_TAG, mGridViewContent.size() - 1);
                found = true;

                mDownloadsTriggeredCount++;

                isDownloadingFlag = true;
                FenleLixDownloadManager.getInstance().downloadRSS(content.getTitle(), favUrl, content.getImgBlur(),
                        content.getImgMedium(), sectionId, mDownloadListener);
                break;
            }
        }

        return found;
    }
}
