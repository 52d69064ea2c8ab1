/*
 * Declares what a download task needs from its environment: the current time, a way to send
 * intents, and the active network.
 */
package com.tortemex.pandastory.download;

import android.content.Intent;
import android.net.NetworkInfo;

interface DownloadHost {
    public long currentTime();
    public void sendIntent(Intent intent);
    public NetworkInfo getActiveNetwork();
}
