package com.fenlelix.fslisten;

import android.widget.TextView;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app the way a device does (launcher intent on Splash, then Home) against
 * the stand-in servers, and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost.device();
        Home home = AppHost.launch().get();
        AppHost.idle(1500);
        // A missing custom view or actionBarTitle id ends in a NullPointerException here, not in a
        // printed blank title.
        TextView title = (TextView) home.getSupportActionBar().getCustomView()
                .findViewById(R.id.actionBarTitle);
        System.out.println("Title: " + title.getText());
        System.out.println("Screen: " + AppHost.texts(home.findViewById(R.id.content_frame)));
    }
}
