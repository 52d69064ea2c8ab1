/*
 * Static helpers for device state: network type through NetworkUtils, a manufacturer check, a
 * click debounce, the launcher icon id and an API level check.
 */
package com.tortemex.pandastory.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.tortemex.pandastory.R;

/**
 * Device and network helpers.
 */
public class DeviceUtils {
    /**
     * Shared by every caller of isDoubleClick; 0 means there has been no click yet.
     */
    private static long lastClickTime;

    /**
     * 0 when offline, 1 for Wi-Fi, 2 for mobile, 3 for any other connected network.
     */
    public static int getNetworkType() {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }

    public static boolean isXiaomiDevice() {
        // Case-insensitive match against the manufacturer string.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True when called again within 500 ms of the previous call.
     */
    public static synchronized boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long diff = now - lastClickTime;
        // E.g. calls at 1000 and 1300 ms make the second one true, while 1000 and 1600 ms give
        // false; the time is stored even on a double click, so clicks every 400 ms all count as
        // double.
        boolean result = lastClickTime != 0 && diff >= 0 && diff < 500;
        lastClickTime = now;
        return result;
    }

    public static int getAppIconResId() {
        return R.mipmap.ic_launcher;
    }

    /**
     * NetworkInfo.DetailedState.BLOCKED exists from API 16.
     */
    public static boolean isBlockedStateSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
