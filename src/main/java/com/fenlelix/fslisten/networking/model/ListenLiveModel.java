/*
 * Gson model of a feed whose "entry" list holds entries with a title and a content object, each
 * carrying its text under the "$t" key. LiveRadioUpdate reads only the first entry.
 */
package com.fenlelix.fslisten.networking.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListenLiveModel {
	
	@SerializedName("feed")
	private Feed feed;

	public Feed getFeed() {
		return feed;
	}
	
	public static class Feed {
		
		@SerializedName("entry")
		private List<Entry> entries;

		public List<Entry> getEntries() {
			return entries;
		}
		
		public static class Entry {

			@SerializedName("content")
			private Content content;
			
			@SerializedName("title")
			private Content title;

			public Content getContent() {
				return content;
			}

			public Content getTitle() {
				return title;
			}

			public static class Content {
				
				@SerializedName("$t")
				private String text;

				public String getText() {
					return text;
				}
			}
		}
	}
}
