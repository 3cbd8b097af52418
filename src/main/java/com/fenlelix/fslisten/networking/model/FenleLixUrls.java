/*
 * Gson-mapped model of a JSON document holding a minimum app version with its message and two
 * lists of content entries, one under "shows" and one under "podcasts". Gson fills the annotated
 * fields by reflection. The outer class offers only getters, while each nested entry also has
 * setters so callers can change it after parsing.
 */
package com.fenlelix.fslisten.networking.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FenleLixUrls {

	@SerializedName("minAppVersion")
	private String mMinAppVersion;
	
	@SerializedName("minAppVersionMessage")
	private String mMinAppVersionMsg;
	
	/**
	 * Filled from the "shows" key but returned by getRadioContent; it stays null if the JSON has
	 * no such key.
	 */
	@SerializedName("shows")
	private List<FenleLixUrlsContent> mRadioItems;

	@SerializedName("podcasts")
	private List<FenleLixUrlsContent> mPodcastItems;
	
	
	public String getMinAppVersion() {
		return mMinAppVersion;
	}

	public String getMinAppVersionMessage() {
		return mMinAppVersionMsg;
	}

	public List<FenleLixUrlsContent> getRadioContent() {
		return mRadioItems;
	}

	public List<FenleLixUrlsContent> getPodcastContent() {
		return mPodcastItems;
	}

	public static class FenleLixUrlsContent {
		
		/**
		 * This field has no SerializedName, so Gson maps it only from a key spelled exactly like
		 * the field. Otherwise it stays 0 until setAudioNotListenedYet is called.
		 */
		private int mAudioNotListenedYet;
		
		public int getAudioNotListenedYet() {
			return mAudioNotListenedYet;
		}

	    public void setAudioNotListenedYet(int audioNotListenedYet) {
	        this.mAudioNotListenedYet = audioNotListenedYet;
	    }
		
		@SerializedName("title")
		private String mTitle;

		@SerializedName("url")
		private String mUrl;

		@SerializedName("img_small")
		private String mImgSmall;
		
		@SerializedName("img_medium")
		private String mImgMedium;
		
		@SerializedName("img_blur")
		private String mImgBlur;
		
		@SerializedName("itunesUrl")
		private String mItunesUrl;

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		public String getImgSmall() {
			return mImgSmall;
		}

		public void setImgSmall(String imgSmall) {
			this.mImgSmall = imgSmall;
		}

		public String getImgMedium() {
			return mImgMedium;
		}

		public void setImgMedium(String imgMedium) {
			this.mImgMedium = imgMedium;
		}

		public String getImgBlur() {
			return mImgBlur;
		}

		public void setImgBlur(String imgBlur) {
			this.mImgBlur = imgBlur;
		}

		public String getItunesUrl() {
			return mItunesUrl;
		}

		public void setItunesUrl(String itunesUrl) {
			mItunesUrl = itunesUrl;
		}
	}

}
