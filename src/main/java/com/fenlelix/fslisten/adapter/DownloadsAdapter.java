/*
 * Feeds a list of downloaded episodes to a list view and supports an edit mode in which each row
 * shows a delete checkbox. In edit mode a select-all header sits at position 0 and every item row
 * moves down by one, so getCount, getItem and getView all apply the same one-position offset.
 * Checkbox taps go to the listener passed in, tagged with the row's adapter position. Header taps
 * pass through an internal listener that marks or unmarks all items before forwarding. The marks
 * live on the DownloadItem objects themselves, in the list shared with the caller.
 */
package com.fenlelix.fslisten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.audio.AudioPlayerManager;

import java.util.List;

/**
 * This is an extension of {@link android.widget.BaseAdapter} with the extra support of managing
 * downloads and marking them to be deleted.
 */
public class DownloadsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference from the constructor; getItems and getAllItems return this same list, so
     * marks set on its items are visible to the caller.
     */
    private List<DownloadItem> mItems;
    /**
     * Receives both checkbox taps, whose view tag is the adapter position, and select-all taps,
     * whose view tag is the new Boolean select-all state.
     */
    private View.OnClickListener mClickListener;
    /** Flag used to show marks to delete item. */
    private boolean mShowDeleteMark;
    /** The header button {@link android.view.View} in edit mode. */
    private TextView mSelectAll;
    /** Flag for SelectAll TextView behavior. */
    private boolean mSelectAllFlag;
    /**
     * Toggles the select-all state, applies it to every item, redraws, then forwards to
     * mClickListener with the new state as the view tag, so the forwarded listener can tell select
     * from deselect. The flag starts false, so the first tap marks all and the second unmarks all.
     */
    private View.OnClickListener mWrapperSelectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectAllFlag = !mSelectAllFlag;
            // mark/unmark every item;
            for (DownloadItem item : mItems) {
                item.setMarkForDelete(mSelectAllFlag);
            }
            DownloadsAdapter.this.notifyDataSetChanged();
            v.setTag(mSelectAllFlag);
            mClickListener.onClick(v);
            // The label then offers the opposite action: after marking all it reads deselect all.
            mSelectAll.setText(mSelectAllFlag ? R.string.downloads_fragment_deselect_all : R.string.downloads_fragment_select_all);
        }
    };

    /**
     * Plain data holder for one downloaded episode; the overridden getters let it be passed as a
     * player item, and markForDelete is the per-item edit-mode state read by getView.
     */
    public static class DownloadItem implements AudioPlayerManager.IPlayerItem {
        private String title;
        private String day;
        private String month;
        private String duration;
        private String url;
        private boolean markForDelete;
        private String pubDate;
        private String rootShowTitle;
        private String imgMedium;
        private String imgBlur;
        private String link;
        private String rootUrl;

        @Override
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public String getMonth() {
            return month;
        }

        public void setMonth(String month) {
            this.month = month;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        @Override
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isMarkForDelete() {
            return markForDelete;
        }

        public void setMarkForDelete(boolean markForDelete) {
            this.markForDelete = markForDelete;
        }

        @Override
        public String getPubDate() {
            return pubDate;
        }

        public void setPubDate(String pubDate) {
            this.pubDate = pubDate;
        }

        @Override
        public String getRootShowTitle() {
            return rootShowTitle;
        }

        public void setRootShowTitle(String rootShowTitle) {
            this.rootShowTitle = rootShowTitle;
        }

        @Override
        public String getImgBlur() {
            return imgBlur;
        }

        public void setImgBlur(String imgBlur) {
            this.imgBlur = imgBlur;
        }

        @Override
        public String getImgMedium() {
            return imgMedium;
        }

        public void setImgMedium(String imgMedium) {
            this.imgMedium = imgMedium;
        }

        @Override
        public String getRootUrl() {
            return rootUrl;
        }

        public void setRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
        }

        @Override
        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    public DownloadsAdapter(Context context, List<DownloadItem> items, View.OnClickListener clickListener) {
        this.mContext = context;
        this.mItems = items;
        this.mClickListener = clickListener;
    }

    public List<DownloadItem> getItems() {
        return mItems;
    }

    /**
     * Method used to enable/disable edit mode. In the case of delete mode, it means show delete
     * marks next to every item in the list.
     */
    public void setShowDeleteMark(boolean showDeleteMark) {
        // Switching mode resets the header's select-all state and label but leaves marks already
        // set on items untouched. Before the header is first inflated, only the flag changes, and
        // getView later builds the header with the matching label.
        this.mShowDeleteMark = showDeleteMark;
        if (mSelectAll != null) {
            // Make select all / deselect all button visible and set the appropriate text
            mSelectAll.setVisibility(showDeleteMark ? View.VISIBLE : View.GONE);
            mSelectAllFlag = false;
            mSelectAll.setText(R.string.downloads_fragment_select_all);
        }
    }

    public List<DownloadItem> getAllItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        // One extra row for the select-all header in edit mode: 5 items give 6 rows.
        return mItems.size() + (mShowDeleteMark ? 1 : 0);
    }

    @Override
    public DownloadItem getItem(int position) {
        // Subtracts the header offset in edit mode, so position 0 there has no item; valid
        // positions are then 1 to size.
        return mItems.get(mShowDeleteMark ? position - 1 : position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        ViewHolder viewHolder = null;
        // Builds a fresh header unless the recycled view is already a TextView header; the new
        // view replaces mSelectAll, so later mode changes act on the header now on screen.
        if (mShowDeleteMark && position == 0 && !(convertView instanceof TextView)) {
            // Inflate header button for edit mode (select all / deselect all)
            mSelectAll = (TextView) LayoutInflater.from(mContext).inflate(R.layout.select_all_text, parent, false);
            mSelectAll.setOnClickListener(mWrapperSelectAllClickListener);
            mSelectAll.setVisibility(mShowDeleteMark ? View.VISIBLE : View.GONE);
            mSelectAll.setText(mSelectAllFlag ? R.string.downloads_fragment_deselect_all : R.string.downloads_fragment_select_all);
        } else if (convertView == null || convertView instanceof TextView) { // Normal episode row
            row = LayoutInflater.from(mContext).inflate(R.layout.downloads_section_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.markForDeleteHolder = (ImageView) row.findViewById(R.id.deleteMarkHolder);
            viewHolder.markForDeleteHolder.setOnClickListener(mClickListener);
            viewHolder.title = (TextView) row.findViewById(R.id.title);
            viewHolder.day = (TextView) row.findViewById(R.id.day);
            viewHolder.month = (TextView) row.findViewById(R.id.month);
            viewHolder.duration = (TextView) row.findViewById(R.id.duration);
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        // Set the data to be displayed
        if (mShowDeleteMark && position == 0) {
            // The header row carries no item data and is returned as it is.
            row = mSelectAll;
        } else {
            final DownloadItem downloadItem = mItems.get(mShowDeleteMark ? position - 1 : position);
            if (mShowDeleteMark) {
                // The tag is the adapter position, one above the item index: row 3 shows
                // mItems.get(2), and its checkbox is tagged 3.
                viewHolder.markForDeleteHolder.setTag(position);
                viewHolder.markForDeleteHolder.setVisibility(View.VISIBLE);
                viewHolder.markForDeleteHolder.setImageResource(
                        downloadItem.isMarkForDelete() ?
                                R.drawable.favorites_checkbox_selected_btn :
                                R.drawable.favorites_checkbox_not_selected_btn);
            } else {
                // Hidden rather than left blank, so a row recycled from edit mode loses its
                // checkbox.
                viewHolder.markForDeleteHolder.setVisibility(View.GONE);

            }
            viewHolder.title.setText(downloadItem.getTitle());
            viewHolder.duration.setText(downloadItem.getDuration());
            viewHolder.month.setText(downloadItem.getMonth());
            viewHolder.day.setText(downloadItem.getDay());
        }
        return row;
    }

    private class ViewHolder {
        public ImageView markForDeleteHolder;
        public TextView title;
        public TextView duration;
        public TextView day;
        public TextView month;
    }
}
