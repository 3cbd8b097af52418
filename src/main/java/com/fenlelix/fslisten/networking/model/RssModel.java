/*
 * Parses an RSS feed with a pull parser into a channel title, description and link, plus a list of
 * items that each keep a reference back to their model. The show title, url and images can be set
 * after parsing. Items read those values through the reference rather than copying them, so later
 * setters change what every item reports. Items also carry display state (row type, day, month,
 * header children, shown description) that list adapters fill in.
 */
package com.fenlelix.fslisten.networking.model;

import android.util.Xml;

import com.fenlelix.fslisten.audio.AudioPlayerManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an RSS 2.0 feed with iTunes tags. The show title, show url and images are set by the
 * caller after parsing, and every item reads them from its model.
 */
public class RssModel {

	private String mTitle;
	private String mDescription;
	private String mLink;
	private String mUrl;
	private String mImgBlur;
	private String mImgMedium;
	private List<Item> mItems = new ArrayList<Item>();

	/**
	 * Reads the channel and its items. sectionId is 0 for radio and 1 for podcasts; both feeds
	 * share one format.
	 */
	public static RssModel parse(InputStream inputStream, int sectionId) throws Exception {
		RssModel model = new RssModel();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, iTunes tags arrive under their prefixed names, such as
			// "itunes:duration", which is what readItemTag matches.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			Item item = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// A new item receives every tag until its end tag; tags are matched by name
					// alone, at any depth.
					if ("item".equals(name)) {
						item = new Item();
						item.mModel = model;
						model.mItems.add(item);
					} else if ("enclosure".equals(name)) {
						if (item != null) {
							// The audio url comes from the enclosure's url attribute, not from a
							// url element, so an item without an enclosure keeps a null url.
							item.mUrl = parser.getAttributeValue(null, "url");
						}
					} else if (item != null) {
						readItemTag(parser, name, item);
					} else if ("title".equals(name)) {
						model.mTitle = parser.nextText();
					} else if ("description".equals(name)) {
						model.mDescription = parser.nextText();
					} else if ("link".equals(name)) {
						model.mLink = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					item = null;
				}
				event = parser.next();
			}
		} finally {
			// The stream is closed here even when parsing throws, so callers must not reuse it.
			inputStream.close();
		}
		return model;
	}

	private static void readItemTag(XmlPullParser parser, String name, Item item) throws Exception {
		if ("title".equals(name)) {
			item.mTitle = parser.nextText();
		} else if ("description".equals(name)) {
			item.mDescription = parser.nextText();
		} else if ("link".equals(name)) {
			item.mLink = parser.nextText();
		} else if ("pubDate".equals(name)) {
			// Trimmed so that splitting the date on spaces, as in "Fri, 11 Dec 2026 16:00:00 EST",
			// yields the day and month at parts 1 and 2.
			item.mPubDate = parser.nextText().trim();
		} else if ("itunes:duration".equals(name)) {
			item.mDuration = parser.nextText();
		} else if ("itunes:explicit".equals(name)) {
			// Only "yes", in any case, counts as explicit; any other text or a missing tag leaves
			// it false.
			item.mExplicit = "yes".equalsIgnoreCase(parser.nextText().trim());
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLink() {
		return mLink;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setImgBlur(String imgBlur) {
		mImgBlur = imgBlur;
	}

	public void setImgMedium(String imgMedium) {
		mImgMedium = imgMedium;
	}

	public List<Item> getItems() {
		return mItems;
	}

	/**
	 * One row of a show: an episode (type 0) or a day header (type 1) that lists its children's
	 * positions. Rows made with new Item() have no model and no root values.
	 */
	public static class Item implements AudioPlayerManager.IPlayerItem {

		private RssModel mModel;
		private String mTitle;
		private String mDescription;
		private String mLink;
		private String mPubDate;
		private String mUrl;
		private String mDuration;
		private boolean mExplicit;
		private int mItemType;
		private String mDay;
		private String mMonth;
		/**
		 * Comma-terminated positions of the rows under a day header, such as "3,4,".
		 */
		private String mHeaderChilds;
		private boolean mShowDescription;
		private int mPosition;

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public String getPubDate() {
			return mPubDate;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getDuration() {
			return mDuration;
		}

		public boolean isExplicit() {
			return mExplicit;
		}

		@Override
		public String getRootShowTitle() {
			// Reads the model's current title, so a setTitle on the model after parsing shows here
			// too.
			return mModel == null ? null : mModel.mTitle;
		}

		@Override
		public String getRootUrl() {
			return mModel == null ? null : mModel.mUrl;
		}

		@Override
		public String getImgBlur() {
			return mModel == null ? null : mModel.mImgBlur;
		}

		@Override
		public String getImgMedium() {
			return mModel == null ? null : mModel.mImgMedium;
		}

		public int getItemType() {
			return mItemType;
		}

		public void setItemType(int itemType) {
			mItemType = itemType;
		}

		public String getDay() {
			return mDay;
		}

		public void setDay(String day) {
			mDay = day;
		}

		public String getMonth() {
			return mMonth;
		}

		public void setMonth(String month) {
			mMonth = month;
		}

		public String getHeaderChilds() {
			return mHeaderChilds;
		}

		public void setHeaderChilds(String headerChilds) {
			mHeaderChilds = headerChilds;
		}

		public boolean isShowingDescription() {
			return mShowDescription;
		}

		public void setShowDescription(boolean showDescription) {
			mShowDescription = showDescription;
		}

		public void setPosition(int position) {
			mPosition = position;
		}
	}
}
