package com.fenlelix.fslisten.networking.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlelix.fslisten.FenleLixApplication;
import com.fenlelix.fslisten.R;

/**
 * Compares the installed version with the minimum the config asks for, and sends the user to the
 * store page when an update is forced.
 */
public class VersionManager {

	/**
	 * True when the installed versionName is lower than minAppVersion, compared number by number
	 * ("1.2" is lower than "1.10"); a null or empty minimum forces nothing.
	 */
	public static boolean checkForceUpdate(String minAppVersion) {
		if (minAppVersion == null || minAppVersion.trim().length() == 0) {
			return false;
		}
		// The versionName resource matches the manifest's android:versionName.
		String installed = FenleLixApplication.getInstance().getString(R.string.versionName);
		// Missing parts count as 0, so "1.2" equals "1.2.0". "1.2" against "1.10" compares 2 with
		// 10, so an update is forced.
		String[] current = installed.trim().split("\\.");
		String[] minimum = minAppVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
			int c = i < current.length ? parsePart(current[i]) : 0;
			int m = i < minimum.length ? parsePart(minimum[i]) : 0;
			if (c != m) {
				// The first part that differs decides; equal versions force nothing.
				return c < m;
			}
		}
		return false;
	}

	private static int parsePart(String part) {
		// Keeps the leading digits only: "3-beta" gives 3 and "rc1" gives 0. A part longer than
		// int allows makes parseInt throw NumberFormatException.
		String digits = part.replaceAll("[^0-9].*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Shows the message in a dialog that only its button closes; the button opens the store page
	 * and closes the activity.
	 */
	public static void showForceUpdateMessage(final Activity activity, String message) {
		// setCancelable(false) keeps back and outside taps from closing the dialog, so the button
		// is the only way out.
		new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appPackage = activity.getPackageName();
						try {
							// The market scheme opens the store app. Without one to handle it, the
							// web page of the same listing opens instead.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
						} catch (ActivityNotFoundException anfe) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
						}
						dialog.dismiss();
						// The activity is finished so the outdated app cannot be used after the
						// store opens.
						activity.finish();
					}
				}).setCancelable(false).show();
	}
}
