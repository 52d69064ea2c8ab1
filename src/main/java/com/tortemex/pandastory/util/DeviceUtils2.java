package com.tortemex.pandastory.util;

import android.os.Build;

/**
 * API level checks.
 */
public class DeviceUtils2 {

    /**
     * NetworkInfo.DetailedState.BLOCKED exists from API 16.
     */
    public static boolean isBlockedStateSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
