/*
 * Backs a list whose first row is a poster, whose second is a collapsible description, and whose
 * later rows are feed episodes, optionally grouped under one header row per publication day. The
 * constructor builds mItems once, and getView picks a row builder from the position alone. Header
 * rows keep the mItems positions of their children as a comma-separated string, which the header
 * indicator logic reads back to count new episodes. The favorite flag and favorited-on date are
 * read at construction and decide which episodes count as new. All clicks go to the single
 * listener passed in.
 */
package com.fenlelix.fslisten.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.cache.CachedStateImageView;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.AudioListenedDAO;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls.FenleLixUrlsContent;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.model.RssModel.Item;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;
import com.fenlelix.fslisten.networking.util.ListenLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentDetailRowAdapter extends BaseAdapter {
	private Context mContext;
	private FenleLixUrlsContent mRootItem;
	private String mRootContentTitle;
	private String mRootContentDescription;
	private boolean mGroupElements;
	private OnClickListener mClickedListener;
	private AudioListenedDAO mAudioListenedDao;
	private FenleLixCacheManager fenleLixCacheManager;
	/**
	 * Episodes published at or after this time, in epoch milliseconds, count as new. It is
	 * compared against each episode's parsed pubDate.
	 */
	private long mFavoritedOnDate = 0;
	private boolean mIsFavorited = false;
	/**
	 * Measured line count of the description, 0 until mDescriptionLinesChecker has run. Only a
	 * value above 3 puts the description row into collapsed three-line mode with a more button.
	 */
	private int mOriginalNumberOfLines;
	/**
	 * Poster row last returned for position 0. While it is null, the next bind inflates a fresh
	 * one.
	 */
	private View mTransparentView;
	/**
	 * Description row last returned for position 1. mDescriptionLinesChecker reads its text view,
	 * so it must already be assigned when that runnable fires.
	 */
	private View mDescriptionView;
	private List<Item> mItems;
	/**
	 * Maps a day key to comma-separated indexes into the feed's own item list. It is filled and
	 * then discarded by setHeadersInCollection.
	 */
	Map<String,String> headersCollection = new HashMap<String, String>();

	public ContentDetailRowAdapter(Context context, FenleLixUrlsContent rootItem, RssModel rssModel, boolean groupElements, OnClickListener clickedListener) {
		super();
		mContext = context;
		mRootItem = rootItem;
		mRootContentTitle = rssModel.getTitle();
		mRootContentDescription = rssModel.getDescription();
		mGroupElements = groupElements;
		mClickedListener = clickedListener;
		mAudioListenedDao = AudioListenedDAO.getInstance();
		fenleLixCacheManager = FenleLixCacheManager.getInstance();
		FavoritesDAO favoritesDao = FavoritesDAO.getInstance();
		// The favorite flag and date are keyed by the feed title from rssModel, while the poster's
		// favorite icon is keyed by the root item's title.
		mIsFavorited = favoritesDao.isFavorited(mRootContentTitle);
		mFavoritedOnDate = favoritesDao.getFavoritedOnDate(mRootContentTitle);
		// Both branches start the list with two empty Items at positions 0 and 1. getView renders
		// these as the poster and description rows whatever they contain.
		if (groupElements) {
			setHeadersInCollection(rssModel);
		} else {
			List<Item> allItems = new ArrayList<Item>();
			Item posterSection = new Item();
			allItems.add(posterSection);
			Item description = new Item();
			allItems.add(description);
			allItems.addAll(rssModel.getItems());
			mItems = allItems;
		}
	}

	// Groups the items under one header per publication day
	private void setHeadersInCollection(RssModel rssModel) {
		List<Item> items = rssModel.getItems();
		int maxElements = items.size();
		List<String> orderElements = new ArrayList<String>();
		for (int i = 0; i < maxElements; i++) {
			Item item = items.get(i);
			String pubDate = item.getPubDate();
			if (pubDate != null && pubDate.length() > 0) {
				// The first 16 characters of "EEE, dd MMM yyyy HH:mm:ss z" are the day part; a
				// shorter date is its own key.
				String dateKey = pubDate.substring(0, Math.min(16, pubDate.length()));
				String value;
				// Example: a feed with Tue 05 Mar at indexes 0 and 2 and Mon 04 Mar at index 1
				// gives "Tue, 05 Mar 2013" mapped to "0,2" and "Mon, 04 Mar 2013" mapped to "1".
				// Items with a null or empty pubDate are skipped and are absent from the grouped
				// list.
				if (headersCollection.containsKey(dateKey)) {
					value = headersCollection.get(dateKey) + "," + i;
				} else {
					value = Integer.toString(i);
					// Each key is recorded here on first sight, so headers follow the feed's order
					// rather than the map's iteration order.
					orderElements.add(dateKey);
				}
				headersCollection.put(dateKey, value);
			}
		}
		int maxOrderedElements = orderElements.size();
		List<Item> allItems = new ArrayList<RssModel.Item>();
		
		Item posterSection = new Item();
		allItems.add(posterSection);
		Item description = new Item();
		allItems.add(description);
		for (int i = 0; i < maxOrderedElements; i++) {
			String key = orderElements.get(i);
			String indexesString = headersCollection.get(key);
			String indexes[] = indexesString.split(",");
			Item headerItem = new Item();
			// Type 1 marks a header row and type 0 an ordinary episode. getItemRow styles the row
			// by this value.
			headerItem.setItemType(1);
			headerItem.setTitle(mRootContentTitle);
			String pubDateSplit[] = key.split(" ");
			// The key is split on spaces, so "Tue, 05 Mar 2013" gives day "05" and month "Mar"; a key
			// with fewer parts leaves them empty.
			headerItem.setDay(pubDateSplit.length > 1 ? pubDateSplit[1] : "");
			headerItem.setMonth(pubDateSplit.length > 2 ? pubDateSplit[2] : "");
			allItems.add(headerItem);
			StringBuilder childIndexes = new StringBuilder();
			for (int j = 0; j < indexes.length; j++) {
				// The indexes point into the feed list, while childIndexes records positions in
				// allItems. In the example above, the first header sits at 2 and items 0 and 2
				// land at 3 and 4, giving "3,4,". The next header sits at 5 and item 1 lands at 6,
				// giving "6,".
				allItems.add(items.get(Integer.valueOf(indexes[j])));
				childIndexes.append(allItems.size() -1).append(",");
			}
			// The trailing comma is harmless, because String.split drops trailing empty strings
			// when the children are read back.
			headerItem.setHeaderChilds(childIndexes.toString());
		}
		mItems = allItems;
		headersCollection.clear();
		// After this headersCollection is null, so this grouping pass can run only once per
		// adapter.
		headersCollection = null;
		orderElements.clear();
		System.gc();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public List<Item> getAllItems() {
		return mItems;
	}

	@Override
	public Item getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, because the list never changes after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Positions 0 and 1 are always the poster and description. Every later position is a
		// header or an episode row.
		if (position == 0) {
			view = getPosterSection(convertView, parent);
		} else if (position == 1){
			view = getDescriptionView(position, convertView, parent);
		} else {
			view = getItemRow(convertView, parent, position);
		}
		return view;
	}

	private View getPosterSection(View convertView, ViewGroup parent) {
		String titleStr = mRootItem.getTitle();
		ImageView favorite;
		if (mTransparentView == null || convertView == null
				|| convertView.findViewById(R.id.contentDetailPoster) == null) {
			ImageLoader imageLoader = ImageCacheManager.getInstance()
					.getImageLoader();
			LayoutInflater inflater = LayoutInflater.from(mContext);

			mTransparentView = inflater.inflate(R.layout.cotent_poster_row,
					parent, false);
			mTransparentView.setClickable(true);

			NetworkImageView poster = (NetworkImageView) mTransparentView
					.findViewById(R.id.poster);
			poster.setVisibility(View.VISIBLE);
			// The poster URL is a fixed prefix plus the root item's medium image name. Volley's
			// ImageLoader fetches and caches the bitmap.
			poster.setImageUrl("http://media.example/thumbs/"
							+ mRootItem.getImgMedium(), imageLoader);
			TextView title = (TextView) mTransparentView
					.findViewById(R.id.title);
			title.setText(titleStr);

			favorite = (ImageView) mTransparentView
					.findViewById(R.id.favoriteBtn);
			// The click listener is attached only on inflate. A recycled poster keeps the listener
			// it already has.
			favorite.setOnClickListener(mClickedListener);
		} else {
			mTransparentView = convertView;
			NetworkImageView poster = (NetworkImageView) mTransparentView
					.findViewById(R.id.poster);
			poster.setVisibility(View.VISIBLE);

			favorite = (ImageView) mTransparentView
					.findViewById(R.id.favoriteBtn);
		}
		// The favorite icon is re-queried from FavoritesDAO on every bind, so a toggle made
		// through the listener shows on the next redraw.
		setFavoriteImage(favorite, titleStr);
		return mTransparentView;
	}

	private View getDescriptionView(int position, View convertView,	ViewGroup parent) {
		// The same reuse rule as the poster applies, with the contentDetailDescription id as the
		// marker.
		if (convertView == null
				|| convertView.findViewById(R.id.contentDetailDescription) == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			mDescriptionView = inflater.inflate(R.layout.content_detail_description, parent, false);
		} else {
			mDescriptionView = convertView;
		}
		TextView descriptionText = (TextView) mDescriptionView.findViewById(R.id.descriptionText);
		View moreButton = mDescriptionView.findViewById(R.id.descriptionMoreButton);
		// The placeholder Item at position 1 carries the expanded or collapsed flag through
		// isShowingDescription.
		Item tmpItem = mItems.get(position);
		// Text is set only while the view is empty. A recycled description row keeps its text and
		// does not schedule another measurement.
		if (descriptionText.getText() == null
				|| descriptionText.getText().length() == 0) {
			descriptionText.setText(mRootContentDescription);
			if (mOriginalNumberOfLines <= 0) {
				// The line count is available only after layout, so it is read 15 ms later through
				// mDescriptionLinesChecker. Until then mOriginalNumberOfLines stays 0, and the
				// collapsed branch below hides the more button.
				descriptionText.postDelayed(mDescriptionLinesChecker, 15);
			}
		}
		if (tmpItem.isShowingDescription()) {
			// Expanded mode lifts the limit to 99 lines and hides the more button.
			descriptionText.setMaxLines(99);
			moreButton.setVisibility(View.GONE);
		} else {
			if (mOriginalNumberOfLines > 3) {
				descriptionText.setMaxLines(3);
				descriptionText.setEllipsize(TruncateAt.END);
				moreButton.setVisibility(View.VISIBLE);
				// In collapsed mode the whole row becomes clickable, and the shared listener
				// handles expanding it.
				mDescriptionView.setOnClickListener(mClickedListener);
			} else {
				moreButton.setVisibility(View.GONE);
			}
		}
		return mDescriptionView;
	}

	private void setFavoriteImage(ImageView favorite, String title) {
		FavoritesDAO instance = FavoritesDAO.getInstance();
		boolean favorited = instance.isFavorited(title);
		favorite.setImageResource(favorited ? R.drawable.favorite_btn_selected : R.drawable.favorite_btn_idle);
	}

	private View getItemRow(View convertView, ViewGroup parent, int position) {
		ViewHolder viewHolder = null;
		View view;
		Item item = mItems.get(position);
		// An inflated row caches its child views in a ViewHolder stored as its tag, so
		// findViewById runs only once per row. A recycled view without contentDetailRow is
		// rebuilt.
		if (convertView == null
				|| (convertView != null && convertView.findViewById(R.id.contentDetailRow) == null)) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.content_detail_section_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.day = (TextView) view.findViewById(R.id.day);
			viewHolder.month = (TextView) view.findViewById(R.id.month);
			viewHolder.duration = (TextView) view.findViewById(R.id.duration);
			viewHolder.newSomeIndicator = (ImageView) view.findViewById(R.id.newSomeIndicator);
			viewHolder.info = (ImageView) view.findViewById(R.id.info);
			viewHolder.explicit = (ImageView) view.findViewById(R.id.explicit);
			viewHolder.cachedHolder = (CachedStateImageView) view.findViewById(R.id.cachedState);
			viewHolder.cachedHolder.setOnClickListener(mClickedListener);
			viewHolder.info.setOnClickListener(mClickedListener);
			viewHolder.showDescription = (TextView) view.findViewById(R.id.showDescription);
			viewHolder.footer = view.findViewById(R.id.footer);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		// This check is true for any non-null element, because mItems holds only Item objects.
		if (item instanceof Item) {
			// The item stores its current list position. The item is also what the cache and info
			// icons carry as their tags.
			item.setPosition(position);
			// Only types 0 and 1 restyle the row. Any other type keeps whatever styling the
			// recycled view had.
			if (item.getItemType() == 1) {
				transformToHeaderType(view, viewHolder, item);
			} else if (item.getItemType() == 0) {
				transformToItemType(view, viewHolder, item);
			}
			// Title and duration are set for both row types, after the type-specific styling.
			viewHolder.title.setText(item.getTitle());
			viewHolder.duration.setText(item.getDuration());
		}
		return view;
	}

	private void transformToHeaderType(View view, ViewHolder viewHolder, Item item) {
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		viewHolder.day.setText(item.getDay());
		viewHolder.day.setVisibility(View.VISIBLE);
		viewHolder.month.setText(item.getMonth());
		viewHolder.month.setVisibility(View.VISIBLE);
		viewHolder.duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// A header's cache icon shows the download-all image and carries the header item as its
		// tag, so the listener receives the header together with its list of child positions.
		viewHolder.cachedHolder.setImageResource(R.drawable.cloud_download_all_btn);
		viewHolder.cachedHolder.setBeingCached(false);
		viewHolder.cachedHolder.setTag(item);
		viewHolder.explicit.setVisibility(View.GONE);
		// Headers and episodes share one recycled layout, so each transform resets every attribute
		// the other one changes: margins, text sizes, visibility and colour.
		int newMargin = (int) mContext.getResources().getDimension(R.dimen.grid_content_left_header_margin);
		handleSomeOrAllListenedInHeader(viewHolder, item);
		MarginLayoutParams newSomeIndicatorMargins = (MarginLayoutParams) viewHolder.newSomeIndicator.getLayoutParams();
		newSomeIndicatorMargins.leftMargin = newMargin;
		viewHolder.newSomeIndicator.setLayoutParams(newSomeIndicatorMargins);
		viewHolder.info.setVisibility(View.INVISIBLE);
		viewHolder.showDescription.setVisibility(View.GONE);
		MarginLayoutParams footerMargins = (MarginLayoutParams) viewHolder.footer.getLayoutParams();
		footerMargins.leftMargin = newMargin;
		viewHolder.footer.setLayoutParams(footerMargins);
		viewHolder.title.setTextColor(Color.BLACK);
		// A clickable row handles its own touches, so the list's item-click callback does not fire
		// for headers.
		view.setClickable(true);
	}

	private void transformToItemType(View view, ViewHolder viewHolder, Item item) {
		viewHolder.day.setVisibility(View.INVISIBLE);
		viewHolder.month.setVisibility(View.INVISIBLE);
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		viewHolder.duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		viewHolder.explicit.setVisibility(item.isExplicit() ? View.VISIBLE : View.GONE);
		handleNewNotListenedItem(viewHolder, item);
		if (item.isShowingDescription()) {
			if (viewHolder.showDescription.getVisibility() != View.VISIBLE) {
				viewHolder.showDescription.setVisibility(View.VISIBLE);
			}
			viewHolder.showDescription.setText(item.getDescription());
		} else {
			viewHolder.showDescription.setVisibility(View.GONE);
		}
		// The cache icon shows the device image for downloaded audio and the cloud image
		// otherwise.
		boolean isAudioDownloaded = fenleLixCacheManager.checkIfCached(item.getUrl(),	FenleLixCacheManager.RESOURCE_TYPE_AUDIO);
		viewHolder.cachedHolder.setImageResource(isAudioDownloaded ? R.drawable.device_icon : R.drawable.cloud_download_btn);
		boolean isBeingCached = fenleLixCacheManager.isCachedInProgress(item.getUrl());
		Item taggedItem = null;
		boolean beingCached = false;
		// The tag is the item while a download is in progress or the audio is not downloaded. It
		// is null when the audio is downloaded and idle. For example, downloaded and idle gives a
		// null tag and no busy state, while downloading gives the item and a busy state.
		if (isBeingCached) {
			taggedItem = item;
			beingCached = true;
		} else {
			if (!isAudioDownloaded) {
				taggedItem = item;
			}
		}
		viewHolder.cachedHolder.setTag(taggedItem);
		viewHolder.cachedHolder.setBeingCached(beingCached);
		// A row counts as offline only when there is no connection and the audio is not cached.
		// Such a row is greyed.
		boolean isOffline = ((!ConnectivityUtil.isConnectedToInternet()) && !isAudioDownloaded);
		viewHolder.title.setTextColor(isOffline ? Color.GRAY : Color.BLACK);
		// Offline rows are made clickable so they consume their own touches and no list item click
		// reaches them. Other rows pass clicks to the list.
		view.setClickable(isOffline);
		viewHolder.info.setTag(item);
		viewHolder.info.setVisibility(View.VISIBLE);
		// Grouped episodes use the item margin under their header. Ungrouped episodes use the
		// podcast margin and show their own day and month, since no header does.
		if (mGroupElements) {
			int newMargin = (int) mContext.getResources().getDimension(R.dimen.grid_content_left_item_margin);
			MarginLayoutParams newSomeIndicatorMargins = (MarginLayoutParams) viewHolder.newSomeIndicator.getLayoutParams();
			newSomeIndicatorMargins.leftMargin = newMargin;
			viewHolder.newSomeIndicator.setLayoutParams(newSomeIndicatorMargins);
			MarginLayoutParams footerMargins = (MarginLayoutParams) viewHolder.footer.getLayoutParams();
			footerMargins.leftMargin = newMargin;
			viewHolder.footer.setLayoutParams(footerMargins);
		} else {
			int newMargin = (int) mContext.getResources().getDimension(R.dimen.grid_content_left_podcast_item_margin);
			MarginLayoutParams newSomeIndicatorMargins = (MarginLayoutParams) viewHolder.newSomeIndicator.getLayoutParams();
			newSomeIndicatorMargins.leftMargin = newMargin;
			viewHolder.newSomeIndicator.setLayoutParams(newSomeIndicatorMargins);
			MarginLayoutParams footerMargins = (MarginLayoutParams) viewHolder.footer.getLayoutParams();
			footerMargins.leftMargin = newMargin;
			viewHolder.footer.setLayoutParams(footerMargins);
			viewHolder.title.setTextColor(isOffline ? Color.GRAY : Color.BLACK);
			viewHolder.day.setVisibility(View.VISIBLE);
			viewHolder.month.setVisibility(View.VISIBLE);
			String pubDate = item.getPubDate();
			if (pubDate != null) {
				// "Tue, 05 Mar 2013 10:00:00 GMT" splits into day "05" and month "Mar". A date
				// with fewer parts throws ArrayIndexOutOfBoundsException, which is caught and
				// leaves the day and month text unchanged.
				String[] pubDateSplit = pubDate.split(" ");
				if (pubDateSplit != null) {
					try {
						viewHolder.day.setText(pubDateSplit[1]);
						viewHolder.month.setText(pubDateSplit[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void handleNewNotListenedItem(ViewHolder viewHolder, Item item) {
		// The new indicator appears only when the show is favorited, the pubDate parses, the date
		// is not before mFavoritedOnDate and the audio has not been listened to.
		if (mIsFavorited) {
			boolean isAudioListened = mAudioListenedDao.isAudioListened(item.getUrl());
			String publishedDateStr = item.getPubDate();
			long publishedDate = 0;
			// SimpleDateFormat is not thread-safe, so a fresh one is created on every call.
			// Locale.US reads the English day and month names under any device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			try {
				// A null or differently formatted pubDate throws here. The exception is caught,
				// and publishedDate stays 0.
				Date dateObj = sdf.parse(publishedDateStr);
				publishedDate = dateObj.getTime();
				if (publishedDate >= mFavoritedOnDate) {
					if (!isAudioListened) {
						viewHolder.newSomeIndicator.setVisibility(View.VISIBLE);
						viewHolder.newSomeIndicator.setImageResource(R.drawable.indicator_new_all_icon);
					} else {
						viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
					}
				} else {
					viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed parse, or a date at or before the epoch, hides the indicator whatever the
			// branches above set.
			if (publishedDate <= 0) {
				viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void handleSomeOrAllListenedInHeader(ViewHolder viewHolder, Item item) {
		String childs = item.getHeaderChilds();
		// No new: 0; some new: 1; all new: 2
		byte stateNew = 0;
		if (mIsFavorited) {
			if (childs != null) {
				byte counterNew = 0;
				// The parts are positions in mItems, as written by setHeadersInCollection.
				String[] childsSplit = childs.split(",");
				for (int i = 0; i < childsSplit.length; i++) {
					int position = Integer.valueOf(childsSplit[i]);
					Item childItem = mItems.get(position);
					boolean isAudioListened = mAudioListenedDao.isAudioListened(childItem.getUrl());
					String publishedDateStr = childItem.getPubDate();
					long publishedDate = 0;
					// A child whose date fails to parse is simply not counted as new.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
					try {
						Date dateObj = sdf.parse(publishedDateStr);
						publishedDate = dateObj.getTime();
						if (publishedDate >= mFavoritedOnDate && !isAudioListened) {
							counterNew++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// With three children, one new one gives 1 (some new) and three new ones give 2
				// (all new). A null child list keeps 0, which hides the indicator.
				if (counterNew > 0
						&& counterNew < childsSplit.length)
					stateNew = 1;
				else if (counterNew >= childsSplit.length) {
					stateNew = 2;
				}
			}
			switch (stateNew) {
			case 0:
				if (viewHolder.newSomeIndicator.getVisibility() != View.INVISIBLE) {
					viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				if (viewHolder.newSomeIndicator.getVisibility() != View.VISIBLE) {
					viewHolder.newSomeIndicator.setVisibility(View.VISIBLE);
				}
				viewHolder.newSomeIndicator.setImageResource(R.drawable.indicator_new_some_icon);
				break;
			case 2:
				if (viewHolder.newSomeIndicator.getVisibility() != View.VISIBLE) {
					viewHolder.newSomeIndicator.setVisibility(View.VISIBLE);
				}
				viewHolder.newSomeIndicator.setImageResource(R.drawable.indicator_new_all_icon);
				break;
			}
		} else {
			viewHolder.newSomeIndicator.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Child views of an episode or header row, kept as the row's tag so a recycled row reuses them
	 * without lookups.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView day;
		public TextView month;
		public TextView duration;
		public ImageView newSomeIndicator;
		public ImageView info;
		public ImageView explicit;
		public TextView showDescription;
		public CachedStateImageView cachedHolder;
		public View footer;
	}
	
	/**
	 * Posted from getDescriptionView on the UI thread. Any exception, such as a missing view, is
	 * logged rather than thrown.
	 */
	private Runnable mDescriptionLinesChecker = new Runnable() {

		@Override
		public void run() {
			try {
				TextView descriptionText = (TextView)mDescriptionView.findViewById(R.id.descriptionText);
				// getLineCount returns 0 before layout, so a run that comes too early leaves
				// mOriginalNumberOfLines at 0.
				mOriginalNumberOfLines = descriptionText.getLineCount();
				if (mOriginalNumberOfLines > 3) {
					descriptionText.setMaxLines(3);
					descriptionText.setEllipsize(TruncateAt.END);
					mDescriptionView.findViewById(R.id.descriptionMoreButton).setVisibility(View.VISIBLE);
					mDescriptionView.setOnClickListener(mClickedListener);
				}  else if (mOriginalNumberOfLines > 0) {
					// When there are three lines or fewer, maxLines is set to the measured count;
					// a count of 0 (not laid out yet) leaves the text as it is.
					descriptionText.setMaxLines(mOriginalNumberOfLines);
					mDescriptionView.findViewById(R.id.descriptionMoreButton).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				ListenLog.d("TrackingFlow", "Handled Exception in content detail row", e);
			}
		}
	};

}
