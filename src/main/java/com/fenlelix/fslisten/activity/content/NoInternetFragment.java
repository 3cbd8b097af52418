/*
 * Fragment that only shows the no_internet layout and reports a page view to analytics on every
 * resume, not just the first. The view is inflated without attaching it to the container, because
 * the fragment manager adds it.
 */
package com.fenlelix.fslisten.activity.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;

/**
 * Tells the user that there is no connection.
 */
public class NoInternetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_internet, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        OmnitureWrapper.trackPageView(this);
    }
}
