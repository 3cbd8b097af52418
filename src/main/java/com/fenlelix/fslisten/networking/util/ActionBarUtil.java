/*
 * Installs a custom action bar layout, caches its child views, and then switches their visibility
 * and text for the normal, detail and edit states. The icon, the title and the dismiss view share
 * one click listener. A running selectedCount is shown in the count view and decides whether the
 * delete icon appears.
 */
package com.fenlelix.fslisten.networking.util;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlelix.fslisten.R;

public class ActionBarUtil {
	
	private ImageView mActionBarIcon;
	private TextView mTitle;
	private ImageView mBarsAndArrow;
	private ImageView mDoneAndEdit;
	private TextView mSelectedTitle;
	private TextView mSelectedCount;
	private TextView mDismiss;
	private ImageView mDeleteIcon;
	private ImageView mShareIcon;
	private View mActionBarView;
	private int selectedCount;
	private IActionBarEvents mActionBarEvents;
	private ActionBar mActionBar;
	
	/**
	 * Does nothing when no events callback was given. In edit mode, performClick runs whatever
	 * listener setDoneAndEditListener installed, so a tap on the icon, title or dismiss view acts
	 * like a tap on the done/edit button. Outside edit mode it calls onIconClick.
	 */
	private OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mActionBarEvents != null) {
				if(mInEditMode) {
					mDoneAndEdit.performClick();
				}else {
					mActionBarEvents.onIconClick();
				}
			}
		}
	};
	/**
	 * Read by mClickListener on every click and written only by setInEditMode.
	 */
	private boolean mInEditMode;
	
	public ActionBarUtil(ActionBar actionBar, IActionBarEvents actionBarEvents) {
		mActionBar = actionBar;
		mActionBarEvents = actionBarEvents;
		init();
	}
	
	/**
	 * setCustomView must run before getCustomView, or the findViewById lookups have no view to
	 * search. setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other display flags, so
	 * only the custom view shows.
	 */
	private void init() {
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setCustomView(R.layout.custon_action_bar);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        mActionBarView = mActionBar.getCustomView();
        mActionBarIcon = (ImageView) mActionBarView.findViewById(R.id.actionBarIcon);
        mActionBarIcon.setOnClickListener(mClickListener);
        mTitle = (TextView) mActionBarView.findViewById(R.id.actionBarTitle);
        mTitle.setOnClickListener(mClickListener);
        mSelectedTitle = (TextView) mActionBarView.findViewById(R.id.selectedTitle);
        mDoneAndEdit = (ImageView) mActionBarView.findViewById(R.id.actionBarDoneAndEdit);
        mDeleteIcon = (ImageView) mActionBarView.findViewById(R.id.actionBarDelete);
        mShareIcon = (ImageView) mActionBarView.findViewById(R.id.actionBarShareIcon);
        mBarsAndArrow = (ImageView) mActionBarView.findViewById(R.id.actionBarBarsArrowHolder);
        mSelectedCount = (TextView) mActionBarView.findViewById(R.id.selectedCount);
        mDismiss = (TextView) mActionBarView.findViewById(R.id.dismiss);
        mDismiss.setOnClickListener(mClickListener);
	}

	public void setActionBarTitle(String title) {
		// A null or empty title is ignored and the previous text stays.
		if(title != null && title.length() > 0) {
			mTitle.setText(title);
		}
	}
	
	public void setActionBarTitle(int titleId) {
		mTitle.setText(titleId);
	}
	
	/**
	 * isShowing is checked first so that show or hide is called only when the state would change.
	 */
	public void showActionBar(boolean isVisible) {
		if(isVisible) {
			if(!mActionBar.isShowing())
				mActionBar.show();
		}else {
			if(mActionBar.isShowing())
				mActionBar.hide();
		}
	}

	/**
	 * With true, the share icon appears and the back arrow replaces the bars icon. With false, the
	 * share icon turns INVISIBLE, which keeps its space in the layout.
	 */
	public void showContentDetailsState(boolean canGoBack) {
		mShareIcon.setVisibility(canGoBack ? View.VISIBLE : View.INVISIBLE);
		mBarsAndArrow.setImageResource(canGoBack ? R.drawable.navbar_back_btn : R.drawable.navbar_bars_icon);
	}

	public void showContentDetailsState(String detailTitle) {
		showContentDetailsState(true);
		mTitle.setText(detailTitle);
	}
		
	public void setShareIconListener(OnClickListener shareIconListener) {
		mShareIcon.setOnClickListener(shareIconListener);		
	}
		
	public void showEditModeState(boolean canEdit) {
		mDoneAndEdit.setVisibility(canEdit? View.VISIBLE : View.GONE);	
	}

	/**
	 * Entering edit mode keeps the current count and leaving it resets the count to 0. In both
	 * cases the delete icon starts hidden until itemSelected or itemSelectedAll shows it. The icon
	 * and the bars view become INVISIBLE rather than GONE, so the layout keeps their space.
	 */
	public void setInEditMode(boolean inEditMode) {
		mInEditMode = inEditMode;
		selectedCount = inEditMode ? selectedCount : 0;
		
		mDeleteIcon.setVisibility(View.GONE);
		mDismiss.setVisibility(inEditMode ? View.VISIBLE : View.GONE);				
		mSelectedTitle.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
		
		mSelectedCount.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
		mSelectedCount.setText(String.valueOf(selectedCount));
		
		mDoneAndEdit.setVisibility(inEditMode ? View.GONE : View.VISIBLE);		
		mTitle.setVisibility(inEditMode ? View.GONE : View.VISIBLE);
		mActionBarIcon.setVisibility(inEditMode ? View.INVISIBLE : View.VISIBLE);
		mBarsAndArrow.setVisibility(inEditMode ? View.INVISIBLE : View.VISIBLE);
	}

	public void setDoneAndEditListener(OnClickListener onClickListener) {
		mDoneAndEdit.setOnClickListener(onClickListener);
	}

	public void setDeleteListener(OnClickListener onClickListener) {
		mDeleteIcon.setOnClickListener(onClickListener);
	}
	
	public void setBackListener(OnClickListener onClickListener) {
		mSelectedTitle.setOnClickListener(onClickListener);		
	}

	/**
	 * Each call adds or removes one, and the delete icon is visible whenever the count is not
	 * zero. For example, select, select, deselect leaves a count of 1 with delete visible.
	 */
	public void itemSelected(boolean isSelected) {
		selectedCount = isSelected ? selectedCount + 1 : selectedCount - 1;
		mSelectedCount.setText(String.valueOf(selectedCount));
		mDeleteIcon.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Replaces the count outright, so a size of 0 hides the delete icon.
	 */
	public void itemSelectedAll(int size) {
		selectedCount = size;
		mSelectedCount.setText(String.valueOf(size));
		mDeleteIcon.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);
	}
	
	
	public interface IActionBarEvents {
		void onIconClick();
	}
	
	public interface IActionBarUtilProvider {
		ActionBarUtil getActionBarUtil();
	}
	
}
