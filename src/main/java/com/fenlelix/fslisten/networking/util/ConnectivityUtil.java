/*
 * Reports whether Wi-Fi or mobile data is connected. It uses a ConnectivityManager taken from the
 * application instance on first use and cached in a static field that all three methods share.
 */
package com.fenlelix.fslisten.networking.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlelix.fslisten.FenleLixApplication;

public class ConnectivityUtil {
    private static ConnectivityManager connManager;

	public static final boolean isConnectedToInternet() {
		if (connManager == null) {
			connManager = (ConnectivityManager) FenleLixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Returns true if either of the two network types is connected; no other network type is
		// checked.
		return isWifiConnected() || isMobileDataConnected();		
	}

	public static final boolean isMobileDataConnected() {
	    if (connManager == null) {
            connManager = (ConnectivityManager) FenleLixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
	    
	    NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // getNetworkInfo returns null when the device has no network of that type, and null counts
	    // as not connected.
	    return (mobileInfo != null && mobileInfo.isConnected());
	}
	
	public static final boolean isWifiConnected() {
	    if (connManager == null) {
            connManager = (ConnectivityManager) FenleLixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
	    
	    NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return (wifiInfo != null && wifiInfo.isConnected());
	}
}
