/*
 * Home hosts a navigation drawer, a content frame and a player control bar. Drawer rows and grid
 * selections replace the fragment in the content frame, and taps on the bar or its play/pause
 * button go through validateConnection, which weighs connectivity, cached audio and a Wi-Fi-only
 * preference before playing, stopping or opening NowPlaying. Three local broadcast receivers
 * registered in onCreate update the bar, show force-update messages and refresh the live radio
 * notification; onDestroy unregisters them and releases the audio player. The play/pause button's
 * tag is shared state: true means the next tap resumes, false means it stops.
 */
package com.fenlelix.fslisten.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AppEventsLogger;
import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.activity.content.BaseGenericFragment;
import com.fenlelix.fslisten.activity.content.ContentDetailFragment;
import com.fenlelix.fslisten.activity.content.DownloadsFragment;
import com.fenlelix.fslisten.activity.content.FavoritesFragment;
import com.fenlelix.fslisten.activity.content.NoInternetFragment;
import com.fenlelix.fslisten.activity.content.PodcastFragment;
import com.fenlelix.fslisten.activity.content.RadioFragment;
import com.fenlelix.fslisten.activity.content.SettingsFragment;
import com.fenlelix.fslisten.adapter.DrawerMenuAdapter;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.ImageCacheManager;
import com.fenlelix.fslisten.networking.model.VersionManager;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;
import com.fenlelix.fslisten.networking.util.ListenLog;
import com.fenlelix.fslisten.networking.util.LiveRadioUpdate;
import com.fenlelix.fslisten.networking.util.NotificationsUtil;

import java.util.List;

/**
 * Main Fragment Activity for the Application's
 * base and common UI components.
 */
public class Home extends ActionBarActivity implements
	BaseGenericFragment.IGridViewElementSelected,
	ContentDetailFragment.IOnContentDetailState,
	ActionBarUtil.IActionBarUtilProvider,
	ActionBarUtil.IActionBarEvents {
	
	// DRAWER MENU
	private static final int FAVORITE_MENU_INDEX = 1;
	/**
	 * These are row positions in the drawer adapter's default list. A position with no case below,
	 * such as 0 or 6, falls to the default branch and does nothing, leaving the drawer open.
	 */
	private static final int RADIO_MENU_INDEX = 2;
	private static final int PODCAST_MENU_INDEX = 3;
	private static final int DOWNLOADS_MENU_INDEX = 4;
	private static final int SETTINGS_MENU_INDEX = 5;
	
	// GO INTENT
	private static final int FOXGO_MENU_INDEX = 7;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private FragmentManager mFragmentManager;
	/**
	 * Starts at favorites because onCreate shows FavoritesFragment first; a tap on the row
	 * matching this value only closes the drawer.
	 */
	private int mLastSection = FAVORITE_MENU_INDEX;
	private ImageView mPlayPauseHolder;
	private TextView mPlayerShowTitle;
	private TextView mPlayerShowTag;
	private NetworkImageView mPlayerBlurImage;
	/**
	 * Set through contentDetailState; while true, the action bar icon pops the back stack instead
	 * of toggling the drawer.
	 */
	private boolean mContentDetailShown;
	private View mPlayerControl;
	private AudioPlayerManager mAudioPlayerManager;
	private LocalBroadcastManager mLocalBroadcastManager;
	
	private ActionBarUtil mActionBarUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		mFragmentManager = this.getSupportFragmentManager();
		
		// Initialize main Action Bar Utility functionality
		ActionBar ab = getSupportActionBar();
		// Created before setUpDrawer, because later drawer taps set the title through this helper.
		mActionBarUtil = new ActionBarUtil(ab, this);
		setUpDrawer();
		
		mPlayerControl = this.findViewById(R.id.playerControl);
		mPlayerControl.setOnClickListener(mPlayerControllerListener);
		
		// Must run after setUpDrawer, since it closes the drawer through mDrawerLayout and
		// mDrawerList, which are null until then.
		startFavoritesFragment();
		
		// Audio Update Listener
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// This receiver writes to the title, tag and button views looked up further down in this
		// method.
		mLocalBroadcastManager.registerReceiver(mAudioUpdatesReceiver, new IntentFilter("com.fenlelix.audio.update.ui"));
		// Force Update Listener
		mLocalBroadcastManager.registerReceiver(mForceUpdateReceiver, new IntentFilter("version.force.update.action"));
    	// Audio Manager
        mAudioPlayerManager = AudioPlayerManager.getInstance(this);
        
        mPlayerShowTitle = (TextView)this.findViewById(R.id.playerTitle);
        mPlayerShowTag = (TextView)this.findViewById(R.id.playerTag);
        mPlayerBlurImage = (NetworkImageView)this.findViewById(R.id.playerBlurImage);
        mPlayPauseHolder = (ImageView)this.findViewById(R.id.playStopHolder);
        
        // Both this listener and the bar's listener call validateConnection, which tells them
        // apart by comparing the clicked view with mPlayPauseHolder.
        mPlayPauseHolder.setOnClickListener(mPlayPauseListener);
        
        // Radio broadcast listener
	    mLocalBroadcastManager.registerReceiver(
	    		mLiveRadioUpdates, new IntentFilter("com.fenlelix.fslisten.live.action.radio.update"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with deactivateApp in onPause so Facebook app events see each foreground session.
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		OmnitureWrapper.pause(this);
		AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	private void openNowPlaying(){
		Intent i = new Intent(Home.this, NowPlaying.class);
   		startActivity(i);
   		// The first animation applies to NowPlaying as it enters, the second to this activity.
   		overridePendingTransition(R.anim.animation_totop_in, R.anim.animation_stand);
	}
	
	/**
	 * Decides what a tap may do. Audio proceeds when the device is online or the last played URL
	 * is cached. If it is not on Wi-Fi, the Wi-Fi-only preference is on (default true) and nothing
	 * is cached, the user is asked first. Example: on mobile data with default settings and no
	 * cache, the dialog appears; on Wi-Fi the tap acts at once; offline with no cache,
	 * NoInternetFragment is shown.
	 */
	private void validateConnection(final View v){
		FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();
		// Check if there is cache
		String lastPlayedUrl = AudioPlayerManager.getInstance(Home.this).getLastPlayedUrl();
		// A cached copy lets playback go ahead offline and also skips the mobile data prompt.
		boolean isAudioCached = cacheManager.checkIfCached(lastPlayedUrl, FenleLixCacheManager.RESOURCE_TYPE_AUDIO);
		
		if (ConnectivityUtil.isConnectedToInternet() || isAudioCached){
			// Check if audio Only Wifi is enabled
			boolean wifiAudioOnly = PreferenceManager.getDefaultSharedPreferences(this).
					getBoolean("audioOnlyPrefKey", true);
			// If wifi is on, just stream normally
			if (!ConnectivityUtil.isWifiConnected() && wifiAudioOnly && !isAudioCached){
				// Ask user if he/she wants to start streaming over 3g
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(this.getString(R.string.stream_over_celular_title));
				alertDialog.setMessage(this.getString(R.string.stream_over_celular_message));
				alertDialog.setPositiveButton(this.getString(R.string.yes),
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			            		// Edit the app preferences
			                	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Home.this).edit();
			                	// Turning the preference off means later taps on mobile data skip
			                	// this dialog; commit writes it before the action below runs.
			                	edit.putBoolean("audioOnlyPrefKey", false);
			                	edit.commit();
			                	// Toggle playback or open the player
			                	if (v.equals(mPlayPauseHolder)){
			                		// Taps are ignored while the player is still starting audio,
			                		// so a second tap cannot stop or restart it mid-start.
			                		if (!mAudioPlayerManager.isPlayerStartingAudio()){
				                		// A missing tag counts as false, so a tap before any audio
				                		// update stops the player instead of resuming.
				                		boolean toStream = mPlayPauseHolder.getTag() != null ? (Boolean)mPlayPauseHolder.getTag() : false;
										if (toStream){
				                    		mAudioPlayerManager.resumeLastPlay();
				                    	}else {
				                    		mAudioPlayerManager.stopPlayer();
				                    	}
				                    	// Restore the image for the stop and play button
										setPlayStopImage(!toStream);
			                		}
			                	}else {
			                		openNowPlaying();
			                	}
			                }
			            });
				alertDialog.setNegativeButton(this.getString(R.string.cancel),
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {}
			            });
				// Not cancelable, so only Yes or Cancel closes the dialog; Cancel leaves playback
				// unchanged.
				alertDialog.setCancelable(false).show();
			}else {
				// Start audio player
				if (v.equals(mPlayPauseHolder)){
            		if (!mAudioPlayerManager.isPlayerStartingAudio()){
		                // Same toggle as the dialog's Yes branch. Example: tag true resumes the
		                // last play, then setPlayStopImage(false) shows the pause icon and stores
		                // false, so the next tap stops.
		                boolean toStream = mPlayPauseHolder.getTag() != null ? (Boolean)mPlayPauseHolder.getTag() : false;
						if (toStream){
		                	mAudioPlayerManager.resumeLastPlay();
		            	}else {
		            		mAudioPlayerManager.stopPlayer();
		            	}
		            	// Restore the image for the stop and play button
						setPlayStopImage(!toStream);
            		}
            	}else {
            		openNowPlaying();
            	}
			}		
    	}else {
    		// Added to the back stack so Back returns to the content that was showing before.
    		NoInternetFragment niFrag = new NoInternetFragment();
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.addToBackStack(null);
    		transaction.setCustomAnimations(R.anim.animation_toleft_in, R.anim.animation_toleft_out, R.anim.animation_toright_in, R.anim.animation_toright_out);
    		transaction.replace(R.id.content_frame,niFrag).commit();
    	}
	}
	
	/**
	 * A tap on the bar itself is not mPlayPauseHolder, so once the checks pass it opens
	 * NowPlaying.
	 */
	private View.OnClickListener mPlayerControllerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			validateConnection(v);
		}
	};
	
	/**
	 * The icon and the tag both follow toStream: true offers play, false offers pause.
	 */
	private void setPlayStopImage(boolean toStream){
    	// Change image
    	mPlayPauseHolder.setImageResource(toStream ?
    			R.drawable.play_btn_white : R.drawable.pause_btn_white);
    	// Set tag data
		mPlayPauseHolder.setTag(toStream);
    }
    
    /**
     * Handles the play/pause button; the toggle uses the tag stored by setPlayStopImage or by the
     * audio receiver.
     */
    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			validateConnection(v);
		}
	};
	
	/**
	 * Shows favorites with no back stack entry. The grid state is cleared so the grid opens at its
	 * start.
	 */
	private void startFavoritesFragment(){
		FavoritesFragment frag = new FavoritesFragment();
		// Start with a fresh grid position
		frag.getLastMementoState().setGridViewState(null);
		
		mFragmentManager.beginTransaction()
			.setCustomAnimations(R.anim.animation_toright_in, R.anim.animation_toright_out)
			.replace(R.id.content_frame, frag).commit();
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	private void setUpDrawer(){
		// DrawerLayout reference
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		
		// ListView Reference
		mDrawerList = (ListView)findViewById(R.id.left_drawer);
		
		// Set the adapter for the list view
		mDrawerList.setAdapter(new DrawerMenuAdapter(this,
				DrawerMenuAdapter.getDefaultElementsList(this)));
		// Row taps are handled by mDrawerItemClickedListener, which maps positions to fragments.
		mDrawerList.setOnItemClickListener(mDrawerItemClickedListener);
	}
	
	/**
	 * Maps a drawer row to a fragment and title. Position 7 hands off to another app without
	 * changing mLastSection or the highlight. Any other chosen row clears the back stack and
	 * replaces the content, so Back from it leaves the activity instead of returning to an older
	 * detail screen.
	 */
	private AdapterView.OnItemClickListener mDrawerItemClickedListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			if (mLastSection == position){
				mDrawerLayout.closeDrawer(mDrawerList);
				return;
			}
			
			// Generate Fragments based on navigation selections
			Fragment frag = null;
			int titleId = 0;
			switch (position) {
				case FAVORITE_MENU_INDEX: {
					frag = new FavoritesFragment();
					((FavoritesFragment)frag).getLastMementoState().setGridViewState(null);
					titleId = R.string.favoritesTitle;
					break;
				}
				case RADIO_MENU_INDEX: {
					frag = new RadioFragment();
					((RadioFragment)frag).getLastMementoState().setGridViewState(null);
					titleId = R.string.radioTitle;
					break;
				}
				case PODCAST_MENU_INDEX: {
					frag = new PodcastFragment();
					((PodcastFragment)frag).getLastMementoState().setGridViewState(null);
					titleId = R.string.podcastTitle;
					break;
				}
				case DOWNLOADS_MENU_INDEX:{
					frag = new DownloadsFragment();
					titleId = R.string.downloadsTitle;
					break;
				}
				case SETTINGS_MENU_INDEX: {
					frag = new SettingsFragment();
					titleId = R.string.settingsTitle;
					break;
				}
				case FOXGO_MENU_INDEX: {
					handleOpenFenleLixGo();
					mDrawerLayout.closeDrawer(mDrawerList);
					return;
				}
				default:
					return;
			}
			// Runs before the fragment swap so the drawer shows the new selection as it closes.
			handleHighlightFunctionality(position);
			if(frag != null){
				// Recorded so a second tap on this row only closes the drawer.
				mLastSection = position;
				// Set the title for the action bar
				mActionBarUtil.setActionBarTitle(titleId);
                //pop all of the back stack first
                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                
                // Set custom animations for the fragment replacement
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				// The four animations cover entering, exiting, and the reverse pair used when the
				// back stack pops.
				transaction.setCustomAnimations(R.anim.animation_toleft_in, R.anim.animation_toleft_out, R.anim.animation_toright_in, R.anim.animation_toright_out);
				transaction.replace(R.id.content_frame, frag).commit();
			}
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	};
	
	/**
	 * The lint warning comes from toLowerCase without a locale below. Launches the other app
	 * through an explicit component, and only if the package manager resolves it to the expected
	 * package. Otherwise it opens a store listing for that package.
	 */
	@SuppressLint("DefaultLocale")
	private void handleOpenFenleLixGo(){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.fenlelix.videogo","com.anvato.videogo.MainActivity"));
		String appPackage = "com.fenlelix.videogo";
		boolean actionHandled = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent,0);
		
		//First check if there is a match for the intent, if there is then open it
		if (matches.size() > 0){
			for (ResolveInfo match : matches){
				if (appPackage.equals(match.activityInfo.packageName)){
					startActivity(intent);
					actionHandled = true;
					break;
				}
			}
		}
		
		//There is not app, take the user to the app store to download it
		if(!actionHandled){
			// Lowercased so the manufacturer check below matches whatever case the device reports.
			String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : null;
			// Take the Amazon user to their store
			if (manufacturer != null && "amazon".equals(manufacturer)){
				try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackage)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.fenlelix.videogo")));
			    }
			}else {
				// Take the Play Store Users to their store
				try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
			    }
			}
		}
	}
	
	/**
	 * Only rows with an icon id of 0 or more take the highlight. For them, every row is cleared
	 * first, so exactly one stays selected, and notifyDataSetChanged redraws the list. Rows with a
	 * negative icon id leave the current highlight as it is.
	 */
	private void handleHighlightFunctionality(int position){
		// Cast the adapter to it's type
		DrawerMenuAdapter adapter =
				DrawerMenuAdapter.class.cast(mDrawerList.getAdapter());
		
		// Get the item
		DrawerMenuAdapter.DrawerMenuItem item = adapter.getItem(position);
		
		// Make it highlight operation if it needs it
		if (item.getIconId() >= 0){
			int maxItems = adapter.getCount();
			for (int index = 0; index < maxItems; index++){
				adapter.getItem(index).setSelected(false);
			}
			item.setSelected(true);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Passes the source fragment id and the grid position as arguments, and adds the detail to the
	 * back stack so Back returns to the grid.
	 */
	@Override
	public void gridElementSelected(int position, int fragmentId) {
		ContentDetailFragment frag = new ContentDetailFragment();
		Bundle args = new Bundle();
		args.putInt("id", fragmentId);
		args.putInt("position", position);
		frag.setArguments(args);
		
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.addToBackStack(null);
		transaction.setCustomAnimations(R.anim.animation_toleft_in, R.anim.animation_toleft_out, R.anim.animation_toright_in, R.anim.animation_toright_out);
		transaction.replace(R.id.content_frame, frag).commit();
	}
	
	/**
	 * Called by ContentDetailFragment so onIconClick knows whether the icon should act as Back.
	 */
	@Override
	public void contentDetailState(boolean detailFragmentLaunched) {
		mContentDetailShown = detailFragmentLaunched;
	}
	
	/**
    *
    * Audio Player broadcast listener
    */
	private BroadcastReceiver mAudioUpdatesReceiver = new BroadcastReceiver() {
	   // Mirrors the player state in the bar. Buffering shows the title and a buffering status;
	   // started shows the pause icon; stopped shows the play icon. Any update makes the bar
	   // visible.
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      Bundle extras = intent.getExtras();
	      // A missing action defaults to 0, the buffering update. STARTED means playing and STOPPED
	      // means stopped.
	      int updateAction = intent.getIntExtra("audioUpdateAction", 0);
	      
	      // Action values with no case here change nothing but can still reveal a hidden bar.
	      switch (updateAction){
	      	case AudioPlayerManager.AUDIO_UPDATES_ACTION_BUFFERING:
	      		String title = extras.getString("audioTitle");
	      		// Change title
	      		mPlayerShowTitle.setText(title);
	      		// Change status
	      		mPlayerShowTag.setText(Home.this.getString(R.string.playerControlShowBuffering));
	      	break;
	      	case AudioPlayerManager.AUDIO_UPDATES_ACTION_STARTED:
	      		String tagTitle = extras.getString("audioTag");
	      		String tag = Home.this.getString(R.string.playerControlShowTag);
	      		String blurImage = extras.getString("audioBlur");
	      		// Change status
	      		mPlayerShowTag.setText(("LIVE RADIO".equals(tagTitle)) ? tag + ": " + "LIVE RADIO" : tag);
	      		// Change play/pause image
	      		mPlayPauseHolder.setImageResource(R.drawable.pause_btn_white);
	      		// The blur view's tag keeps the last image name, so repeated started broadcasts
	      		// for the same show do not reload the image.
	      		if (blurImage != null){
	      			// Check if Blur image exists first
	      			if (!blurImage.equals(mPlayerBlurImage.getTag())){
	      				ListenLog.e("TrackingFlow", "Added new blur image in player control...");
	      				mPlayerBlurImage.setImageUrl("http://images.example/thumbs/" + blurImage, ImageCacheManager.getInstance().getImageLoader());
	      				mPlayerBlurImage.setTag(blurImage);
	      			}
	      		}
	      		// False means the next tap on the button stops playback, matching the pause icon
	      		// just set.
	      		mPlayPauseHolder.setTag(false);
	      	break;
	      	case AudioPlayerManager.AUDIO_UPDATES_ACTION_STOPPED:
	      		mPlayPauseHolder.setImageResource(R.drawable.play_btn_white);
	      		// True means the next tap resumes the last play.
	      		mPlayPauseHolder.setTag(true);
	      	break;
	      }
	      
	      // The bar starts out gone and is revealed by the first audio update of any kind.
	      if (mPlayerControl.getVisibility() == View.GONE){
	    	  showPlayerController();
	      }
	   }
	};
	
	private void showPlayerController(){
		mPlayerControl.setVisibility(View.VISIBLE);
		// The cast assumes the drawer sits in a RelativeLayout; the ABOVE rule moves the content
		// above the bar instead of under it.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mDrawerLayout.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE,R.id.playerControl);
		mDrawerLayout.setLayoutParams(params);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Broadcast Listener for force update modal management
	 */
	private BroadcastReceiver mForceUpdateReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      Bundle extras = intent.getExtras();
	      // A broadcast without extras or without a message is ignored, so no empty dialog is
	      // shown.
	      if (extras != null){
	    	  // Get message data
	    	  String message = extras.getString("messageExtra");
	    	  if (message != null){
	    		  VersionManager.showForceUpdateMessage(Home.this, message);
	    		  ListenLog.e("TrackingFlow", "Home Force Update Message: " + message);
	    	  }
	      }
	   }
	};
	
	/**
	 * Radio Live Broadcast Listener
	 */
	private BroadcastReceiver mLiveRadioUpdates = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      Bundle data = intent.getExtras();
	      // The title, poster and time from the live radio updater feed both the notification and
	      // the bar title.
	      String item = data.getString("titleExtra");
	      String imageUrl = data.getString("posterExtra");
	      String lastUpdate = data.getString("timeExtra");
	      
	      // Update Notification
	      NotificationsUtil.getInstance().sendNotification(item, lastUpdate, imageUrl);
	      
	      // change live title
	      mPlayerShowTitle.setText(item);
	   }
	};

	/**
	 * Stops live radio updates, releases the player and clears notifications. Each unregister call
	 * has its own try block, so one failure does not skip the rest.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LiveRadioUpdate.getInstance().stopLiveRadioUpdates();
		
		try {
			mLocalBroadcastManager.unregisterReceiver(mAudioUpdatesReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Release Resources on Audio Player
		mAudioPlayerManager.stopPlayer();
		mAudioPlayerManager.release();
		
		// Cancel all notifications
		NotificationsUtil.getInstance().cancelNotification();
		
		try {
			mLocalBroadcastManager.unregisterReceiver(mForceUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mLocalBroadcastManager.unregisterReceiver(mLiveRadioUpdates);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While a content detail is showing, the icon pops the back stack like Back. Otherwise it
	 * opens the drawer if closed and closes it if open.
	 */
	@Override
	public void onIconClick() {
		boolean menuOpened = mDrawerLayout.isDrawerOpen(mDrawerList);
		if (mContentDetailShown){
			mFragmentManager.popBackStack();
		} else if(!menuOpened){
	  		mDrawerLayout.openDrawer(mDrawerList);
	  	}else{
	  		mDrawerLayout.closeDrawer(mDrawerList);
	  	}
	}
	
	/**
	 * Lets fragments reach the shared action bar helper built in onCreate.
	 */
	@Override
	public ActionBarUtil getActionBarUtil() {
		return mActionBarUtil;
	}

}
