/*
 * Shows a grid of cover images loaded over the network and dims covers whose data is neither
 * cached nor reachable. For radio content, the first two cells become invisible spacers as tall as
 * the radio header, so real covers start below it. Layout params for both kinds of cell are built
 * once in the constructor and swapped on recycled views.
 */
package com.fenlelix.fslisten.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;

import java.util.List;

/**
 * This is an extension of {@link android.widget.BaseAdapter} to be used when displaying
 * items on a {@link android.widget.GridView}.
 */
public class GenericGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<FenleLixUrls.FenleLixUrlsContent> mListItems;
    private boolean mIsRadioContent;
    private int mRadioFragmentHeaderHeight;
    private AbsListView.LayoutParams mNormalLayout;
    private AbsListView.LayoutParams mMockLayoutParams;

    public GenericGridViewAdapter(Context context, List<FenleLixUrls.FenleLixUrlsContent> listItems,
                                  boolean isRadioContent) {
        this.mContext = context;
        this.mListItems = listItems;
        this.mIsRadioContent = isRadioContent;
        // Dimension resources come back in pixels and are truncated to int for the spacer height.
        mRadioFragmentHeaderHeight = (int) mContext.getResources().getDimension(R.dimen.radio_fragment_header_height);

        mNormalLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMockLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRadioFragmentHeaderHeight);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            v = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
            viewHolder.mPoster = (NetworkImageView) v.findViewById(R.id.poster);
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        // Spacer cells return before any item is read, so list entries at indexes 0 and 1 never
        // show a cover; with 6 items, covers come from indexes 2 to 5.
        if(mIsRadioContent) {
            // The first 2 cells are invisible placeholders with the height of the radio header.

            if(position == 0 || position ==1) {
                v.setVisibility(View.INVISIBLE);
                v.setLayoutParams(mMockLayoutParams);
                return v;
            } else {
                // A recycled view may be a former spacer, so visibility and full-size layout
                // params are restored here.
                if(v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
                v.setLayoutParams(mNormalLayout);
            }
        }

        FenleLixUrls.FenleLixUrlsContent fenleLixUrl = mListItems.get(position);

        // Offline and uncached gives alpha 100, otherwise 255, which is fully opaque.
        boolean cached = FenleLixCacheManager.getInstance().checkIfCached(fenleLixUrl.getUrl(), FenleLixCacheManager.RESOURCE_TYPE_DATA);

        String coverImgUrl = "http://media.example/thumbs/" + fenleLixUrl.getImgMedium();

        viewHolder.mPoster.setImageUrl(coverImgUrl, ImageCacheManager.getInstance().getImageLoader());

        // Make cover image transparent if no internet connection available and not cached locally
        final int alpha;
        if (!ConnectivityUtil.isConnectedToInternet() && !cached) {
            alpha = 100;
            v.setClickable(true);
        } else {
            alpha = 255;
            v.setClickable(false);
        }

        // Posted so it runs after this call returns; if no drawable is present by then, no alpha
        // is applied.
        viewHolder.mPoster.post(new Runnable() {
            public void run() {
                Drawable posterDrawable = viewHolder.mPoster.getDrawable();
                if (posterDrawable != null) {
                    posterDrawable.setAlpha(alpha);
                }
            }
        });

        return v;
    }

    private class ViewHolder {
        public NetworkImageView mPoster;
    }
}
