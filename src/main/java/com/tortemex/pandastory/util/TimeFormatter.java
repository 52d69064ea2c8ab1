package com.tortemex.pandastory.util;

import java.util.Locale;

/**
 * Formats millisecond times for display.
 */
public class TimeFormatter {

    /**
     * "mm:ss"; minutes are not wrapped at an hour.
     */
    public static String format(int ms) {
        // Negative times show as 00:00, and partial seconds are dropped: 1999 ms gives "00:01", 3
        // 723 000 ms gives "62:03".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "mm:ss" below an hour, "h:mm:ss" from an hour up.
     */
    public static String formatDuration(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3 723 000 ms is 3723 s, which gives "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
