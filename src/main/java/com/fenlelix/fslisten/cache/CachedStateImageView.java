/*
 * A layout that swaps its cloud icon for a progress bar and percentage text while the audio of its
 * tagged item downloads, polling the shared cache manager every 50 ms. setImageResource looks up
 * the child views, so it must run before setBeingCached, which uses them. setBeingCached(true)
 * reads the URL from the tag, which must be an RssModel.Item. Polling ends once the manager has no
 * progress for that URL, and the device icon is then shown.
 */
package com.fenlelix.fslisten.cache;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.networking.model.RssModel;

public class CachedStateImageView extends RelativeLayout {
	
	private static final int REFRESH_SPEED = 50; // In MS, how often the download progress text is refreshed
	private FenleLixCacheManager fenleLixCacheManager = FenleLixCacheManager.getInstance();
	private ImageView mCloudHolder;
	private TextView mProgressText;
	private boolean mIsBeingCached;
	private ProgressBar mProgressBar;
	private String url;
	
	public CachedStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBeingCached(boolean isBeingCached) {
		mIsBeingCached = isBeingCached;
		mCloudHolder.setVisibility(isBeingCached ? View.GONE : View.VISIBLE);
		int visibility = isBeingCached ? View.VISIBLE : View.GONE;
		mProgressText.setVisibility(visibility);
        mProgressBar.setVisibility(visibility);
		if(isBeingCached) {
			url = ((RssModel.Item) getTag()).getUrl();
			updateProgressText();
		}
	}
	
	public void setImageResource(int resId) {
		// Child views are looked up lazily on the first call and kept after that.
		if(mCloudHolder == null) mCloudHolder = (ImageView) findViewById(R.id.cloudHolder);
		if(mProgressText == null) mProgressText = (TextView) findViewById(R.id.progressText);
		if(mProgressBar == null)  mProgressBar = (ProgressBar) findViewById(R.id.progress);
		
		mCloudHolder.setVisibility(View.VISIBLE);
		mProgressText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
		mCloudHolder.setImageResource(resId);
	}

	public void updateProgressText() {
		post(new Runnable() {
			@Override
			public void run() {
				String progress = fenleLixCacheManager.getCachedProgressFromURL(url);
				// Progress becomes null once the manager drops the URL. The device icon is set
				// only while still caching, so after setBeingCached(false) the loop simply stops.
				if(progress == null || progress.equals("null") || !mIsBeingCached) {
					if(mIsBeingCached)
						setImageResource(R.drawable.device_icon);
					
				} else {
					mProgressText.setText(progress);
					postDelayed(this, REFRESH_SPEED);
				}
			}
		});
	}
	
	
}
