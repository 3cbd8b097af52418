/*
 * Holds preference key names for the audio-only and automatic-download settings.
 */
package com.fenlelix.fslisten.networking.util;

public class PreferenceUtil
{
	// static variables - preference keys
	public static final String AUDIO_ONLY_KEY = "audioOnlyPrefKey";

	public static final String AUTOMATIC_DOWNLOAD_KEY = "autoDownloadPrefKey";
}
