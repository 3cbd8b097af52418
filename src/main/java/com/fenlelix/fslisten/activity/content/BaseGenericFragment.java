/*
 * Base for fragments that show a grid of content tiles and pass taps to a host activity that
 * implements IGridViewElementSelected. Subclasses supply the layout through onCreateSubView, and
 * it must hold a GridView with id genericGridView. Subclasses also fill mGridViewContent before
 * the grid is set up. The adapter, the click listener and any saved scroll state are applied once
 * the enter animation ends, or at once when there is none. Grid state goes into one static memento
 * shared by every subclass instance, so state saved by one fragment is restored into whichever
 * grid is set up next.
 */
package com.fenlelix.fslisten.activity.content;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.adapter.GenericGridViewAdapter;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.networking.model.FenleLixUrls;
import com.fenlelix.fslisten.networking.util.ListenLog;

import java.util.List;

public abstract class BaseGenericFragment extends Fragment implements AdapterView.OnItemClickListener {

	protected static final String GRIDVIEW_LAST_POSITION_EXTRA = "gridViewLastPosition";
	
	private static BaseGenericFragmentMemento fragmentMemento = new BaseGenericFragmentMemento();
	
	/**
	 * Assigned in onCreateView and null before it, so setUpGridView and saveGridViewState must
	 * only run after the view exists.
	 */
	protected GridView mGridView;
	protected List<FenleLixUrls.FenleLixUrlsContent> mGridViewContent;
	/**
	 * Stays null when the host activity does not implement the interface, so any use of it must
	 * check for null first.
	 */
	protected IGridViewElementSelected mGridViewElementsListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof IGridViewElementSelected)
			mGridViewElementsListener = (IGridViewElementSelected) activity;

		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = onCreateSubView(inflater, container, savedInstanceState);
		// The cast requires the subclass layout to contain a GridView under this id; otherwise the
		// later grid calls fail.
		mGridView = (GridView) view.findViewById(R.id.genericGridView);
		return view;	
	}

	public abstract View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		OmnitureWrapper.trackPageView(this);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = null;
		
		// The grid is set up from the animation listener once the enter animation ends.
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
		// With no enter animation (nextAnim == 0, or loading failed) the grid is set up at once.
		if (enter && animation == null)
			animationListener.onAnimationEnd(null);
		
		return animation;
	}
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			setUpGridView();
		}
	};


	protected void setUpGridView() {
		View view = getView();
		
		// getView returns null once the fragment's view has been destroyed, for example if the
		// animation finished after the fragment left; nothing is set up then.
		if (view != null) {
			mGridView.setOnItemClickListener(this);			
			if (mGridViewContent!= null) {
				// The last argument is true only when this instance is a RadioFragment.
				GenericGridViewAdapter adapter = new GenericGridViewAdapter(getActivity(), mGridViewContent, this instanceof RadioFragment);				
				mGridView.setAdapter(adapter);
			}
			
			// The memento is static and never cleared here, so a state saved earlier is applied
			// even to a freshly created fragment.
			if (fragmentMemento.mGridViewState!= null) {
				ListenLog.e("TrackingFlow","GridView Restored!");
				mGridView.onRestoreInstanceState(fragmentMemento.mGridViewState);				
			}	
		}
	}	

	public BaseGenericFragmentMemento getLastMementoState() {
		return fragmentMemento;
	}
	
	/**
	 * Stores the grid view state so it can be restored later.
	 */	
	protected void saveGridViewState() {

		// Overwrites whatever state any other instance saved before.
		fragmentMemento.mGridViewState = mGridView.onSaveInstanceState();
	}
	
	public static class BaseGenericFragmentMemento {
		private Parcelable mGridViewState;
		
		public Parcelable getGridViewState() {
			return mGridViewState;
		}
		
		public void setGridViewState(Parcelable gridViewState) {
			this.mGridViewState = gridViewState;
		}
		
	}
	
	public interface IGridViewElementSelected {
		void gridElementSelected(int position, int fragmentId);
	}


}
