/*
 * Shows two toggles backed by the default SharedPreferences and four buttons for help pages and
 * feedback. setButtonsState, run from onCreateView, loads the saved values into the toggles before
 * attaching the shared change listener, which writes each key and keeps the two toggles
 * consistent. RadioFragment also reads the Wi-Fi only key before live streaming, and the auto
 * download toggle starts or stops the alarm through AlarmUtil. Each resume reports a page view and
 * sets the action bar title.
 */
package com.fenlelix.fslisten.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.audio.AudioPlayerManager;
import com.fenlelix.fslisten.cache.FenleLixCacheManager;
import com.fenlelix.fslisten.networking.util.ActionBarUtil;
import com.fenlelix.fslisten.networking.util.AlarmUtil;
import com.fenlelix.fslisten.networking.util.ConnectivityUtil;

import java.util.Date;

/**
 * View Used to Load and Show the Settings screen.
 */
public class SettingsFragment extends Fragment {
    /**
     * Pages opened by the privacy policy and terms of use buttons. The FAQ page address is written
     * inline in the click handler, and the feedback address is the recipient of the mail intent.
     */
    private static final String PRIVACY_POLICY = "http://content.example/manual/privacy_policy";
    private static final String TERMS_OF_USE = "http://content.example/manual/terms_of_use";
    private static final String FEEDBACK_EMAIL = "feedback@support.example";

    private SharedPreferences mSharedPreferences;
    private ToggleButton mAudioToggle;
    private ToggleButton mAutoDownloadToggle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before setButtonsState, which reads the saved toggle values from it.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View settings = inflater.inflate(R.layout.settings, null);
        setButtonsState(settings);

        return settings;
    }

    @Override
    public void onResume() {
        super.onResume();
        OmnitureWrapper.trackPageView(this);
        Activity activity = getActivity();
        if (null != activity && activity instanceof ActionBarUtil.IActionBarUtilProvider) {
            ActionBarUtil actionBarUtil = ActionBarUtil.IActionBarUtilProvider.class.cast(activity).getActionBarUtil();
            if (null != actionBarUtil) {
                actionBarUtil.setActionBarTitle(getString(R.string.settingsTitle));
            }
        }

    }


    private void setButtonsState(View mainView) {
        mAudioToggle = (ToggleButton) mainView.findViewById(R.id.audioToggle);
        mAutoDownloadToggle = (ToggleButton) mainView.findViewById(R.id.autoDownloadToggle);

        // Wi-Fi only defaults to on and auto download to off when nothing has been saved.
        boolean lastAudioToggleState = mSharedPreferences.getBoolean("audioOnlyPrefKey", true);
        boolean lastAutoDownloadToggleState = mSharedPreferences.getBoolean("autoDownloadPrefKey", false);
        mAudioToggle.setChecked(lastAudioToggleState);
        mAutoDownloadToggle.setChecked(lastAutoDownloadToggleState);

        // The listeners are attached after the saved state is restored, so only the user's taps
        // run them.
        mAudioToggle.setOnCheckedChangeListener(mOnToggleChangedListener);
        mAutoDownloadToggle.setOnCheckedChangeListener(mOnToggleChangedListener);

        //Set listener FAQ Section
        mainView.findViewById(R.id.faq).setOnClickListener(mFAQSectionButtons);
        mainView.findViewById(R.id.privacy_policy).setOnClickListener(mFAQSectionButtons);
        mainView.findViewById(R.id.terms_of_use).setOnClickListener(mFAQSectionButtons);
        mainView.findViewById(R.id.feedback).setOnClickListener(mFAQSectionButtons);
    }

    /**
     * Both toggles share this listener and are told apart by view id.
     */
    private CompoundButton.OnCheckedChangeListener mOnToggleChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
            String preferenceKey = "";
            switch (buttonView.getId()) {
                case R.id.audioToggle:
                    preferenceKey = "audioOnlyPrefKey";
                    sharedPreferencesEditor.putBoolean(preferenceKey, isChecked);
                    sharedPreferencesEditor.commit();

                    // Turning off Wi-Fi only also clears auto download, which needs it. Turning it
                    // on stops playback when it is live on mobile data and the last URL is not
                    // cached.
                    if (!isChecked) {
                        // If auto download was on, setChecked(false) runs this listener again for
                        // that toggle, which stores false and stops the alarm. If it was already
                        // off, nothing fires.
                        mAutoDownloadToggle.setChecked(false);
                    } else {
                        AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getActivity());
                        FenleLixCacheManager cacheManager = FenleLixCacheManager.getInstance();
                        String lastPlayedUrl = audioPlayerManager.getLastPlayedUrl();
                        // The player is stopped only when all of these hold: a URL was played,
                        // Wi-Fi is down, the player is playing, and the audio for that URL is not
                        // in the cache.
                        if (lastPlayedUrl != null && !ConnectivityUtil.isWifiConnected() && AudioPlayerManager.getInstance(getActivity()).isPlaying() && !cacheManager.checkIfCached(lastPlayedUrl, FenleLixCacheManager.RESOURCE_TYPE_AUDIO)) {
                            AudioPlayerManager.getInstance(getActivity()).stopPlayer();
                        }
                    }

                    break;
                case R.id.autoDownloadToggle:
                    // Auto download cannot be turned on while Wi-Fi only is off. The toggle is
                    // flipped back, which runs this listener again with false, so the key is
                    // stored as false and the alarm is stopped.
                    if (isChecked && !mAudioToggle.isChecked()) {
                        mAutoDownloadToggle.setChecked(false);
                        AlarmUtil.stopAlarm(getActivity());
                    } else {
                        preferenceKey = "autoDownloadPrefKey";
                        sharedPreferencesEditor.putBoolean(preferenceKey, isChecked);
                        sharedPreferencesEditor.commit();
                        // The alarm follows the stored value: on starts it, off stops it.
                        if (isChecked) {
                            AlarmUtil.startAlarm(getActivity());
                        } else {
                            AlarmUtil.stopAlarm(getActivity());
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * lIstener used for Buttons on the FAQ Section
     */
    private View.OnClickListener mFAQSectionButtons = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each of the first three buttons opens its page with a view intent. Feedback turns
            // the same intent into a plain text send with a subject and a recipient. Its body
            // begins with blank lines for the user's message, followed by the version name and the
            // current time as month name, day, year and 12-hour time.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            switch (v.getId()) {
                case R.id.privacy_policy:
                    intent.setData(Uri.parse(PRIVACY_POLICY));
                    break;
                case R.id.terms_of_use:
                    intent.setData(Uri.parse(TERMS_OF_USE));
                    break;
                case R.id.faq:
                    intent.setData(Uri.parse("http://content.example/manual/listen_faq"));
                    break;
                case R.id.feedback:
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n" + getString(R.string.feedback_email_body, getString(R.string.versionName)) + " - " + DateFormat.format("LLL d yyyy hh:mm:ss", new Date()) + "\n\n Thank you for your Feedback");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
                    break;
            }
            startActivity(intent);
        }
    };
}
