/*
 * Keeps one process-wide snapshot of the now-playing screen's state in a static field so it can be
 * read back later. setNowPlayingMemento fills the snapshot from a Bundle of extras, creating it on
 * the first call. updateNowPlayingMemento then overwrites fields, and it assumes the snapshot
 * already exists, so it must come after a set call. Every reader gets the same shared object
 * rather than a copy.
 */
package com.fenlelix.fslisten.networking.util;

import android.os.Bundle;

import com.fenlelix.fslisten.activity.NowPlaying;

public class NowPlayingMemento
{
	private static NowPlayingState lastNowPlayingState;

	public static void setNowPlayingMemento(Bundle infoExtras)
	{
		if (lastNowPlayingState == null)
		{
			lastNowPlayingState = new NowPlayingState();
		}

		// getString returns null for a missing key, so each field is replaced outright rather than
		// merged with earlier values.
		lastNowPlayingState.title = infoExtras.getString("titleExtra");
		lastNowPlayingState.subTitle = infoExtras.getString("timeExtra");
		lastNowPlayingState.blur = infoExtras.getString("blurUrlExtra");
		lastNowPlayingState.poster = infoExtras.getString("posterExtra");
		lastNowPlayingState.rootUrl = infoExtras.getString("rootURLExtra");
		// the live control view is shown when the control view extra is the live radio one
		lastNowPlayingState.controlViewLive = (infoExtras.getInt("controlView") == NowPlaying.CONTROL_VIEW_LIVE_RADIO);
		lastNowPlayingState.link = infoExtras.getString("shareLink");
	}

	/**
	 * Returns null until setNowPlayingMemento has run once.
	 */
	public static NowPlayingState getLastNowPlayingState()
	{
		return lastNowPlayingState;
	}

	/**
	 * Throws NullPointerException if called before setNowPlayingMemento, and it leaves
	 * controlViewLive unchanged.
	 */
	public static void updateNowPlayingMemento(String poster, String blur, String title, String subTitle, String rootUrl, String link)
	{
		lastNowPlayingState.title = title;

		// set blur if not null
		if (blur != null)
		{
			lastNowPlayingState.blur = blur;
		}

		// A null blur or poster keeps the previous value, while title, subTitle, rootUrl and link
		// are replaced even when null.
		if (poster != null)
		{
			lastNowPlayingState.poster = poster;
		}

		lastNowPlayingState.rootUrl = rootUrl;

		lastNowPlayingState.subTitle = subTitle;

		lastNowPlayingState.link = link;
	}

	// inner class holding the last state of the now playing page
	public static class NowPlayingState
	{
		private String title;

		private String subTitle;

		private boolean controlViewLive;

		private String blur;

		private String poster;

		private String rootUrl;

		private String link;

		public String getTitle()
		{
			return title;
		}

		public void setSubTitle(String subTitle)
		{
			this.subTitle = subTitle;
		}

		public String getSubTitle()
		{
			return subTitle;
		}

		public boolean isControlViewLive()
		{
			return controlViewLive;
		}

		public String getBlur()
		{
			return blur;
		}

		public String getPoster()
		{
			return poster;
		}

		public String getRootUrl()
		{
			return rootUrl;
		}

		public String getLink()
		{
			return link;
		}

		public void setLink(String link)
		{
			this.link = link;
		}
	}

}
