/*
 * Reads the active network through the application context; every check treats a missing service
 * or no active network as not connected.
 */
package com.tortemex.pandastory.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortemex.pandastory.MainApplication;

/**
 * Connectivity checks on the active network.
 */
public class NetworkUtils {

    /**
     * Package-private so DeviceUtils can use the same lookup.
     */
    static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected mobile network counts; Wi-Fi or no network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
