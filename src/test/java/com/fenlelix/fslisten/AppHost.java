/*
 * Test helper that puts the app's Robolectric sandbox in a known state and drives it like a
 * device. A test calls device() first: it starts the stub server on stubs/data, clears the listed
 * singletons through reset(), grants free storage, turns Wi-Fi on and gives media a fixed length.
 * launch() and follow() then move between activities by taking the intent the previous one
 * started. idle() and until() advance the main looper and wait in real time so the app's
 * background threads can finish.
 */
package com.fenlelix.fslisten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlelix.fslisten.activity.Home;
import com.fenlelix.fslisten.activity.Splash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the device for the app under Robolectric: the stand-in servers, free storage, the
 * network, audio, the main looper and the activities that the app starts.
 */
public final class AppHost {

    /** Singletons that outlive a test in the sandbox; each is dropped before the next test. */
    private static final String[] SINGLETONS = {
            "com.fenlelix.fslisten.networking.FenleLixDownloadManager",
            "com.fenlelix.fslisten.audio.AudioPlayerManager",
            "com.fenlelix.fslisten.cache.FenleLixCacheManager",
            "com.fenlelix.fslisten.networking.util.ConnectivityUtil",
            "com.fenlelix.fslisten.networking.util.NotificationsUtil",
            "com.fenlelix.fslisten.networking.util.LiveRadioUpdate",
            "com.fenlelix.fslisten.networking.util.NowPlayingMemento",
            "com.fenlelix.fslisten.database.DatabaseHelper",
            "com.fenlelix.fslisten.database.FavoritesDAO",
            "com.fenlelix.fslisten.database.AudioListenedDAO",
            "com.fenlelix.fslisten.database.DownloadedDAO",
            "com.fenlelix.fslisten.analytics.OmnitureLiveAnalyticsLogic",
            "com.fenlelix.fslisten.analytics.OmniturePlaybackAnalyticsLogic",
            "android.support.v4.content.LocalBroadcastManager" };

    private AppHost() {
    }

    /** A fresh device: servers up, 1 GB free, Wi-Fi on, media known, no state from other tests. */
    public static void device() {
        StubServer.start(new File("stubs/data"));
        reset();
        storage(1000L * 1000 * 1000);
        network(true, false);
        // Every media source reports a length of 120000 ms (two minutes) and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    public static void reset() {
        // The player is stopped and the database closed first, while their instances are still
        // reachable; once the fields are nulled they could no longer be reached.
        Object player = staticInstance(com.fenlelix.fslisten.audio.AudioPlayerManager.class);
        if (player != null) {
            ((com.fenlelix.fslisten.audio.AudioPlayerManager) player).stopPlayer();
        }
        Object database = staticInstance(com.fenlelix.fslisten.database.DatabaseHelper.class);
        if (database != null) {
            ((com.fenlelix.fslisten.database.DatabaseHelper) database).close();
        }
        // Stops scheduled live-radio updates so they do not run into the next test.
        com.fenlelix.fslisten.networking.util.LiveRadioUpdate.getInstance().stopLiveRadioUpdates();
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Only static, non-final reference fields are cleared. Final fields cannot be
                    // set by reflection and primitives cannot hold null; String and Object fields
                    // are left as they are.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && field.getType() != String.class && field.getType() != Object.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Exception e) {
                // Fails with the class name when a listed class is missing or one of its fields
                // cannot be set.
                throw new IllegalStateException(name, e);
            }
        }
    }

    private static Object staticInstance(Class<?> type) {
        try {
            // Reads a static field named instance, as the shown singletons use; a class without
            // one makes this throw.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void storage(long freeBytes) {
        ShadowStatFs.reset();
        // Space is given in 4096-byte blocks: 1 GB becomes 244140 free and available blocks out of
        // 244141, and any part of a block is dropped.
        ShadowStatFs.registerStats("/", (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
    }

    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = info(wifi, ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = info(mobile, ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // Wi-Fi wins when both are up; with neither, the active network is null, which means no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    private static NetworkInfo info(boolean connected, int type) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Runs the main looper for about this long, giving the app's background threads time too. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass moves the looper clock 20 ms while only about 10 ms of real time pass, so
            // posted delays run ahead of the wall clock. The loop runs once even for 0.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each 30 ms idle, so one that already holds returns
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle(30);
        }
    }

    /** Launches the app as a device does (launcher intent on Splash) and follows it to Home. */
    public static ActivityController<Home> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Waits for Splash to finish before reading the intent it started.
        until(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !Home.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected Home to be started, got " + next);
        }
        // Home is built from the intent Splash sent, so any extras Splash put on it reach Home.
        return Robolectric.buildActivity(Home.class, next).setup();
    }

    /** Starts the activity that the given one last started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts on screen under the view, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // GONE and INVISIBLE views are skipped with their whole subtree, so hidden texts never
        // appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are taken depth first, each non-empty one followed by " | ", as in "11 | Dec |
            // The Morning Show | ".
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    public static LocalBroadcastManager broadcasts() {
        // LocalBroadcastManager is among the singletons that reset clears, so each test gets a
        // fresh one here.
        return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
