/*
 * Shows the episode list of one podcast or radio channel, chosen through the id and position
 * arguments, over a blurred background image. The fragment loads the channel's RSS through
 * FenleLixDownloadManager, or reuses the model kept in a static memento, and fills the list from
 * the download listener. Tapping a row checks connectivity and the audio cache, may ask before
 * streaming over mobile data, then starts playback and opens NowPlaying. Taps on views inside rows
 * expand descriptions, cache audio for one item or a group, or toggle the channel as a favorite.
 * The memento keeps the RSS model and scroll position across re-creation until onDestroy resets
 * it.
 */
package com.fenlelix.fslisten.activity.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.activity.NowPlaying;
import com.fenlelix.fslisten.adapter.ContentDetailRowAdapter;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.CachedStateImageView;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.database.FavoritesDAO;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.model.RssModel;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;
import com.fenlelix.fslisten.networking.util.ListenLog;
import com.fenlelix.fslisten.networking.util.ShareUtil;

import java.io.File;
import java.util.List;

public class ContentDetailFragment extends Fragment {

	/**
	 * Static, so the state is shared by every instance of this fragment and outlives any single
	 * view; onDestroy resets it.
	 */
	private static ContentDetailFragmentMemento fragmentMemento = new ContentDetailFragmentMemento();
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_POSITION = "position";
	public static final int ID = 2;
	/**
	 * Required free space per audio file, compared in validateFreeSpace against storage measured
	 * in units of 1,000,000 bytes.
	 */
	private static final int MINIMUM_SPACE_PER_AUDIO_IN_MB = 150;
	private NetworkImageView mBlurBackground;
	private ListView mListView;
	private ProgressBar mProgressBar;
	private int mId;
	// Support actionBar
	private ActionBarUtil mActionBarUtil;
	private FenleLixUrls.FenleLixUrlsContent mRootItem;

	private String mTitle;
	/**
	 * Set by the share click and cleared on the next onResume, so that return skips a single
	 * page-view track.
	 */
	private boolean mCommingFromApplicationChooser;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ActionBarUtil.IActionBarUtilProvider)
			mActionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.grid_content_detail, null);

		mBlurBackground = (NetworkImageView) view.findViewById(R.id.blurredBackground);

		mListView = (ListView) view.findViewById(R.id.contentItemsView);
		mListView.setOnItemClickListener(mItemClicked);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Parsing received flags
		Bundle data = getArguments();
		// Arguments must be set, since getArguments is dereferenced directly; mId selects the
		// podcast or radio list and position indexes into it.
		mId = data.getInt(EXTRA_ID);
		int position = data.getInt(EXTRA_POSITION);

		if (mId == PodcastFragment.ID) { // Podcast
			// Get the podcast rootItem.
			List<FenleLixUrls.FenleLixUrlsContent> rootItems = FenleLixDownloadManager.getInstance().getPodcastContent(null);
			// A null list means no channel data is available; the method returns early, leaving
			// mRootItem null, so onStart and the click handlers skip their work.
			if (rootItems == null) {
				Toast.makeText(getActivity(), getString(R.string.no_radior_or_podcast_info), Toast.LENGTH_LONG).show();
				return;
			}
						
			mRootItem = rootItems.get(position);
		}
		else if (mId == RadioFragment.ID) { // Radio
			// Get the RadioRootItem.
			List<FenleLixUrls.FenleLixUrlsContent> rootItems = FenleLixDownloadManager.getInstance().getRadioContent(null);
			if (rootItems == null) {
				Toast.makeText(getActivity(), getString(R.string.no_radior_or_podcast_info), Toast.LENGTH_LONG).show();
				return;
			}
			
			mRootItem = rootItems.get(position);
		}

		mTitle = mRootItem.getTitle();
		// A model left in the memento by an earlier instance is handed straight to the listener,
		// which skips the network request and restores the saved scroll position.
		if (fragmentMemento.mRssModel == null) {
			// Get the wanted rss
			FenleLixDownloadManager.getInstance().downloadRSS(mTitle, mRootItem.getUrl(), mRootItem.getImgBlur(), mRootItem.getImgMedium(), mId, mDownloadListener);			
		}else {
			
			mDownloadListener.downloaded(fragmentMemento.mRssModel);
		}
		
		
		// Loading the background
		ImageLoader imageLoader = ImageCacheManager.getInstance().getImageLoader();
		mBlurBackground.setImageUrl("http://media.example/thumbs/" + mRootItem.getImgBlur(), imageLoader);

	}

	public String getTitle() {

		return mTitle;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both checks are needed: the host may not provide an ActionBarUtil, and mRootItem stays
		// null when the channel lists were unavailable.
		if (mActionBarUtil != null && mRootItem != null) {
			mActionBarUtil.showContentDetailsState(mRootItem.getTitle());
			mActionBarUtil.setShareIconListener(mShareClickListener);
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		
		
		// The adapter is null until the RSS has been delivered; when present, the rows are redrawn
		// from the existing data without reloading.
		ContentDetailRowAdapter adapter = ContentDetailRowAdapter.class.cast(mListView.getAdapter());
		if (adapter != null)		
			adapter.notifyDataSetChanged();

		
		Activity activity = getActivity();
		// The host is told the detail view is visible here and not visible in onPause, so the two
		// calls always come in pairs.
		if (activity instanceof IOnContentDetailState)
			IOnContentDetailState.class.cast(activity).contentDetailState(true);

		// Skips the page-view track when returning from the share chooser, once.
		if (!mCommingFromApplicationChooser)
			OmnitureWrapper.trackPageView(this);
		mCommingFromApplicationChooser = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Activity activity = getActivity();
		if (activity instanceof IOnContentDetailState)
			IOnContentDetailState.class.cast(activity).contentDetailState(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mActionBarUtil != null)
			mActionBarUtil.showContentDetailsState(false);
	}

	public int getExtraId() {

		return mId;
	}

	private View.OnClickListener mShareClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			// Sharing needs the loaded RSS model for its link, so taps before the download
			// finishes do nothing.
			if (fragmentMemento.mRssModel != null && mRootItem != null) {
				mCommingFromApplicationChooser = true;
				ShareUtil.createShareChooser(getActivity(), null, R.string.share_from_content_details, fragmentMemento.mRssModel.getLink(), mRootItem.getTitle());	
			}
			
		}
	};
	
	/**
	 * Download success.
	 */
	private FenleLixDownloadManager.IFenleLixDownloadListener mDownloadListener = new FenleLixDownloadManager.IFenleLixDownloadListener() {

		@Override
		public void downloaded(Object results) {
			
			Activity activity = getActivity();

			// The list is built only for a real RssModel while the fragment is attached and has a
			// root item; in every case the progress bar is hidden.
			if (results != null && results instanceof RssModel && activity != null && mRootItem != null) {
				RssModel rssModel = RssModel.class.cast(results);
				ContentDetailRowAdapter adapter = new ContentDetailRowAdapter(activity, mRootItem, rssModel, (mId == RadioFragment.ID), mClickedListener);				
				mListView.setAdapter(adapter);
				
				// Restores the row and pixel offset saved by saveFragmentInstanceState; after
				// onDestroy both are 0, so the list opens at the top.
				mListView.setSelectionFromTop(fragmentMemento.mLastPosition, fragmentMemento.mLastViewOffset);
				
				// Caching the model lets later instances skip the download and gives the share
				// button and NowPlaying a link.
				fragmentMemento.mRssModel = rssModel;
			}			
			
			mProgressBar.setVisibility(View.GONE);
		}
	};

	private AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
			// The cast assumes every adapter entry is an RssModel.Item; entries without a URL are
			// not playable and are ignored.
			RssModel.Item rssItem = RssModel.Item.class.cast(adapterView.getItemAtPosition(position));

			if (rssItem.getUrl() != null) {
				validateConnection(rssItem, position);
			}
			
			
		}
	};
	
	/**
	 * Notifies the activity that the detail view is shown once the enter animation ends.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			Activity activity = getActivity();
			if (activity instanceof IOnContentDetailState)
				IOnContentDetailState.class.cast(activity).contentDetailState(true);
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	private void initAudioFunctionality(RssModel.Item rssItem, int clickedPosition) {

		String source = rssItem.getUrl();
		if (source != null && mRootItem != null) {
			
			String channelTitle = mRootItem.getTitle();
			
			AudioPlayerManager playerManager = AudioPlayerManager.getInstance(getActivity());

			// Playback is started before NowPlaying opens, so the new screen finds the player
			// already running.
			playerManager.startPlayer(source, "NON_LIVE_AUDIO", rssItem.getTitle(), mRootItem.getTitle(), rssItem.getPubDate(), rssItem.getImgBlur());

			Activity activity = getActivity();

			Intent intent = new Intent(activity, NowPlaying.class);
			Bundle extras = new Bundle();
			extras.putString("titleExtra", channelTitle);
			extras.putString("blurUrlExtra", mRootItem.getImgBlur());
			extras.putString("posterExtra", mRootItem.getImgMedium());
			// The key name says time, but the item's title is what is stored under it.
			extras.putString("timeExtra", rssItem.getTitle());
			extras.putString("rootURLExtra", mRootItem.getUrl());
			extras.putInt("controlView", NowPlaying.CONTROL_VIEW_MP3);
			
			if (fragmentMemento.mRssModel != null)
				extras.putString("shareLink", fragmentMemento.mRssModel.getLink());
			
			intent.putExtras(extras);

			startActivity(intent);

			activity.overridePendingTransition(R.anim.animation_totop_in, R.anim.animation_stand);

			// The whole adapter list becomes the playlist, with the tapped position as the current
			// entry.
			playerManager.registerPlaylist(ContentDetailRowAdapter.class.cast(mListView.getAdapter()).getAllItems(),
					clickedPosition);
		}
		
		
	}

	private void validateConnection(final RssModel.Item rssItem,
			final int clickedPosition) {

		final FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();
		boolean isCached = cacheManager.checkIfCached(rssItem.getUrl(), FenleLixCacheManager.RESOURCE_TYPE_AUDIO);

		Context context = getActivity();

		// Cached audio is played even offline. With no connection and no cached file, the content
		// frame is replaced by NoInternetFragment on the back stack, so Back returns to this list.
		if (!ConnectivityUtil.isConnectedToInternet() && !isCached) {
			FragmentActivity activity = getActivity();

			NoInternetFragment fragment = new NoInternetFragment();

			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.setCustomAnimations(R.anim.animation_toleft_in, R.anim.animation_toleft_out, R.anim.animation_toright_in, R.anim.animation_toright_out);
			transaction.replace(R.id.content_frame, fragment).commit();

		}
		else {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			// The preference defaults to true, so the first uncached play on mobile data asks
			// first. Once Yes stores false, later uncached plays on mobile data skip the dialog.
			if (!ConnectivityUtil.isWifiConnected() && preferences.getBoolean("audioOnlyPrefKey", true) && !isCached) {

				new AlertDialog.Builder(context).setTitle(getString(R.string.stream_over_celular_title))
						.setMessage(getString(R.string.stream_over_celular_message))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Update the value
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = preferences.edit();
								// commit writes synchronously before playback starts, so a second
								// tap sees the new value.
								editor.putBoolean("audioOnlyPrefKey", false);
								editor.commit();

								initAudioFunctionality(rssItem, clickedPosition);

							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).setCancelable(false).show();

			}
			else {
				initAudioFunctionality(rssItem, clickedPosition);
			}

		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = null;
		
		// Unlike the base grid fragment, there is no fallback call when no animation is loaded, so
		// the listener's visible notice only comes from a loaded enter animation.
		if (enter && nextAnim != 0) {
			try {
				animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
				animation.setAnimationListener(animationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		
		return animation;
	}
	

private View.OnClickListener mClickedListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View clickedView) {
			
			switch (clickedView.getId()) {
			case R.id.contentDetailDescription:

				// Expanding description
				ContentDetailRowAdapter adapter = ContentDetailRowAdapter.class.cast(mListView.getAdapter());				
				// This always expands the entry at index 1 of the adapter's list, whichever row
				// holds the tapped description view.
				adapter.getAllItems().get(1).setShowDescription(true);
				adapter.notifyDataSetChanged();			
				break;

			case R.id.info:
				handleClickedInfo(clickedView);
				break;
				
			case R.id.cachedState:
				handleClickedCloud(clickedView);
				break;
				
			case R.id.favoriteBtn:
				handleFavorite(clickedView);
				break;
				

			default:
				break;
			}
			
		}
	};
	
	private void handleClickedInfo(View clickedView) {
		// The scroll position is saved before the rows are redrawn, so it is kept in the memento
		// for the next list rebuild.
		saveFragmentInstanceState();
		
		// The clicked view's tag must be the RssModel.Item of its row; its description flag is
		// flipped.
		RssModel.Item item = RssModel.Item.class.cast(clickedView.getTag());		
		item.setShowDescription(!item.isShowingDescription());
		
		ContentDetailRowAdapter adapter = ContentDetailRowAdapter.class.cast(mListView.getAdapter());
		adapter.notifyDataSetChanged();
	}
	
	private void handleClickedCloud(View clickedView) {

		// The space check comes first and shows its own dialog on failure; being offline then
		// returns silently without any message.
		if (!validateFreeSpace(1))
			return;		
		
		if (!ConnectivityUtil.isConnectedToInternet())
			return;
		
		if (clickedView.getTag() != null) {
			
			RssModel.Item item = RssModel.Item.class.cast(clickedView.getTag());
			
			String url = item.getUrl();
			
			// Item type 1 marks a group header whose children are cached together; any other type
			// caches only this item.
			if (item.getItemType() == 1) {
				handleCloudAllClick(item);
			}
			else {
				FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();

				if (!cacheManager.checkIfCached(url, FenleLixCacheManager.RESOURCE_TYPE_AUDIO)) {

					CachedStateImageView cachedImage = CachedStateImageView.class.cast(clickedView);

					cacheManager.downloadAudioFile(item);

					// The icon is switched to its caching state at once, without waiting for the
					// download to finish.
					cachedImage.setBeingCached(true);

				}
				else {
					// Ignoring event.
					ListenLog.e("TrackingFlow", "Ignore event!");
				}
			}
		}
		else {
			// Ignoring event.
			ListenLog.e("TrackingFlow", "Ignore event!");
		}

	}
	

	private boolean validateFreeSpace(final int numberOfAudios) {
		// The requirement scales with the file count: 1 audio needs 150 MB, and 3 need 450.
		final long requiredStorage = MINIMUM_SPACE_PER_AUDIO_IN_MB * numberOfAudios; // In MB																				
		boolean result = true;

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are divided by 1,000,000, not 1,048,576; for example, 50,000 blocks of 4,096
		// bytes give 204 MB. That passes for one audio (150) but fails for two (300).
		long availableInMB = (availableBlocks * blockSize) / 1000000;

		if (availableInMB < requiredStorage) {
			result = false;
			new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(getString(R.string.no_free_space))
					.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {

						@Override
						@SuppressLint("DefaultLocale")
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}

					}).setCancelable(false).show();
		}

		return result;
	}	
	
	private void handleFavorite(View clickedView) {
		
		if (mRootItem == null)
			return;
		
		String title = mRootItem.getTitle();
		// Favorites are keyed by the channel title, so adding and removing use the same key.
		boolean isFavorited = FavoritesDAO.getInstance().isFavorited(title);

		if (isFavorited)
			FavoritesDAO.getInstance().removeFavorite(title);
		else
			FavoritesDAO.getInstance().addFavorite(title, mRootItem.getUrl());		

		// The icon shows the state after the toggle: a channel that was favorited gets the idle
		// image.
		ImageView.class.cast(clickedView).setImageResource(!isFavorited ? R.drawable.favorite_btn_selected : R.drawable.favorite_btn_idle);
	}
	
	private void saveFragmentInstanceState() {
		fragmentMemento.mLastPosition = mListView.getFirstVisiblePosition();
		
		View view = mListView.getChildAt(0);
		// getTop of the first visible child is negative when it is partly scrolled off. For
		// example, position 5 with top -40 reopens at row 5 shifted up by 40 pixels.
		fragmentMemento.mLastViewOffset = (view != null) ? view.getTop() : 0;
		
		fragmentMemento.mItems = ContentDetailRowAdapter.class.cast(mListView.getAdapter()).getAllItems();
	}
	
	private void handleCloudAllClick(RssModel.Item item) {
		ContentDetailRowAdapter adapter = ContentDetailRowAdapter.class.cast(mListView.getAdapter());
		List<RssModel.Item> items = adapter.getAllItems();

		// The header's children are a comma-separated list of indexes into the adapter's list,
		// such as "2,3,4". Each entry must parse as an integer within the list's bounds.
		String indexes = item.getHeaderChilds();			

		if (indexes != null) {			 
			String[] idxs = indexes.split(",");				

			if (idxs != null) {

				int numOfindexes = idxs.length;

				// Space is checked once for all children together, so three indexes need 450 MB
				// before any download begins.
				if (numOfindexes >= 1 && validateFreeSpace(numOfindexes)) {

					for (int i = 0; i < idxs.length; ++i) {

						int index = Integer.valueOf(idxs[i]);
						RssModel.Item existentItem = items.get(index);

						String url = existentItem.getUrl();
						FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();

						// Children that are already cached are skipped, so tapping the header
						// again only starts downloads that are still missing.
						if (!cacheManager.checkIfCached(url, FenleLixCacheManager.RESOURCE_TYPE_AUDIO)) {
							cacheManager.downloadAudioFile(existentItem);
						}

					}
					
					// Rows are redrawn after all downloads are requested, so their views can
					// reflect the new caching state.
					adapter.notifyDataSetChanged();
				}					
			}			
		}
	}

	public interface IOnContentDetailState {
		void contentDetailState(boolean visible);
	}
	
	public static ContentDetailFragmentMemento getLastMemento() {
		return fragmentMemento;
	}

	public static class ContentDetailFragmentMemento {
		private RssModel mRssModel;
		private int mLastPosition;
		private int mLastViewOffset;
		private List<RssModel.Item> mItems;

		public RssModel getRssModel() {
			return mRssModel;
		}

		public void setRssModel(RssModel mRssModel) {
			this.mRssModel = mRssModel;
		}

		public int getLastPosition() {
			return mLastPosition;
		}

		public void setLastPosition(int mLastPosition) {
			this.mLastPosition = mLastPosition;
		}

		public int getLastViewOffset() {
			return mLastViewOffset;
		}

		public void setLastViewOffset(int mLastViewOffset) {
			this.mLastViewOffset = mLastViewOffset;
		}

		public List<RssModel.Item> getItems() {
			return mItems;
		}

		public void setItems(List<RssModel.Item> mItems) {
			this.mItems = mItems;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Resetting the memento makes the next instance download the RSS again and open the list
		// at the top.
		fragmentMemento.mRssModel = null;
		fragmentMemento.mLastPosition = 0;
		fragmentMemento.mLastViewOffset = 0;
		fragmentMemento.mItems = null;
	}
	
}
