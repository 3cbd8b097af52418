/*
 * Shows favorite shows as a grid of cover images, each with a count of episodes not yet listened
 * to and, in edit mode, a delete checkbox. Checkbox taps go to the listener given in the
 * constructor, with the cell position as tag. setCheckMark and checkMarkValue expose per-position
 * marks, and deleteItems removes every marked show from the favorites store by title, then clears
 * the marks. Marks are wiped whenever a cell is drawn outside edit mode.
 */
package com.fenlelix.fslisten.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;

import java.util.List;

/**
 * This is an extension of {@link android.widget.BaseAdapter} to be used when displaying
 * items on a {@link android.widget.GridView}.
 */
public class FavoritesGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<FenleLixUrls.FenleLixUrlsContent> mListItems;
    private View.OnClickListener mCheckMarkClickListener;
    private boolean mShowDeleteMark;
    /**
     * Delete marks keyed by grid position; a missing key reads as false, so only toggled positions
     * are stored.
     */
    private SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

    public FavoritesGridViewAdapter(Context context, List<FenleLixUrls.FenleLixUrlsContent> items, View.OnClickListener checkMarkClickListener) {
        this.context = context;
        this.mListItems = items;
        this.mCheckMarkClickListener = checkMarkClickListener;
    }

    /**
     * Method used to enable/disable edit mode. In the case of delete mode, it means show delete
     * marks next to every item in the list.
     */
    public void setShowDeleteMark(boolean showDeleteMark) {
        this.mShowDeleteMark = showDeleteMark;
    }

    public void setCheckMark(int position) {
        // Toggles: unset or false becomes true, and true becomes false.
        sparseBooleanArray.put(position, !sparseBooleanArray.get(position));
    }

    public boolean checkMarkValue(int position) {
        return sparseBooleanArray.get(position);
    }

    /**
     * Only keys whose value is true are acted on, since a position toggled twice stays in the
     * array as false. Items are looked up by position in the current list, so marks must match
     * that list; the list itself is not changed here.
     */
    public void deleteItems() {
        // Remove marked items from favorites db
        for(int i = 0; i < sparseBooleanArray.size(); ++i) {
            if(sparseBooleanArray.get(sparseBooleanArray.keyAt(i))) {
                FavoritesDAO.getInstance().removeFavorite(getItem(sparseBooleanArray.keyAt(i)).getTitle());
            }
        }
        // Clear the marks from this adapter
        sparseBooleanArray.clear();
    }

    @Override
    public int getCount() {
        return mListItems == null ? 0 : mListItems.size();
    }

    @Override
    public FenleLixUrls.FenleLixUrlsContent getItem(int position) {
        return mListItems == null ? null : mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View v;
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.favorite_grid_item, null);
            holder.mPoster = (NetworkImageView) v.findViewById(R.id.poster);
            holder.mNotListenedText = (TextView) v.findViewById(R.id.favoritesUnlistened);
            holder.mDeleteMark = (ToggleButton) v.findViewById(R.id.deleteMark);
            holder.mDeleteMark.setOnClickListener(mCheckMarkClickListener);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        FenleLixUrls.FenleLixUrlsContent fenleLixUrl = mListItems.get(position);


        final int audioNotListenedYet = fenleLixUrl.getAudioNotListenedYet();
        // Set the number of episodes not listened yet if this information is available.
        if (mShowDeleteMark || audioNotListenedYet <= 0) {
            holder.mNotListenedText.setVisibility(View.GONE);
        } else {
            holder.mNotListenedText.setVisibility(View.VISIBLE);
            holder.mNotListenedText.setText(Integer.toString(audioNotListenedYet));
        }

        // Reset check marks
        if (!mShowDeleteMark) {
            // Drawing any cell outside edit mode drops all marks, so leaving edit mode discards
            // selections that were not deleted.
            sparseBooleanArray.clear();
        }

        // Set edit mode view and check marks
        holder.mDeleteMark.setTag(position);
        holder.mDeleteMark.setVisibility(mShowDeleteMark ? View.VISIBLE : View.GONE);
        holder.mDeleteMark.setChecked(sparseBooleanArray.get(position));

        // Get show information
        boolean cached = FenleLixCacheManager.getInstance().checkIfCached(fenleLixUrl.getUrl(), FenleLixCacheManager.RESOURCE_TYPE_DATA);
        String coverImgUrl = "http://media.example/thumbs/" + fenleLixUrl.getImgMedium();

        holder.mPoster.setImageUrl(coverImgUrl, ImageCacheManager.getInstance().getImageLoader());

        // Make cover image transparent if no internet connection available and not cached locally
        final int alpha;
        // Alpha 100 out of 255 dims covers that are offline and uncached; 255 restores full
        // opacity on recycled cells.
        if (!ConnectivityUtil.isConnectedToInternet() && !cached) {
            alpha = 100;
            v.setClickable(true);
        } else {
            alpha = 255;
            v.setClickable(false);
        }

        // Runs later from the view's message queue; if no drawable is set by then, nothing is
        // changed.
        holder.mPoster.post(new Runnable() {
            public void run() {
                Drawable posterDrawable = holder.mPoster.getDrawable();
                if (posterDrawable != null) {
                    posterDrawable.setAlpha(alpha);
                }
            }
        });
        return v;
    }

    private class ViewHolder {
        public NetworkImageView mPoster;
        private ToggleButton mDeleteMark;
        public TextView mNotListenedText;
    }
}
