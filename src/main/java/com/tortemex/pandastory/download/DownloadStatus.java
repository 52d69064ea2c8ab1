/*
 * Groups numeric status-code checks. Codes 200–299 and 400–599 count as terminal, and only 400–599
 * counts as an error.
 */
package com.tortemex.pandastory.download;

public final class DownloadStatus {

    public static final class StatusChecks {
        public static boolean isTerminal(int statusCode) {
            // && binds tighter than ||, so this tests two separate ranges; for example, 300 and
            // 399 are neither terminal nor errors.
            return statusCode >= 200 && statusCode < 300 || statusCode >= 400 && statusCode < 600;
        }

        public static boolean isErrorStatus(final int status) {
            return status >= 400 && status < 600;
        }
    }
}
