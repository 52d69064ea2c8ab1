/*
 * Adapts an Android Context to the DownloadHost calls. Time comes from the wall clock, intents go
 * out as broadcasts through the context, and the active network is read from the connectivity
 * service.
 */
package com.tortemex.pandastory.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ContextDownloadHost implements DownloadHost {
    private final Context context;

    public ContextDownloadHost(Context context) {
        this.context = context;
    }

    @Override
    public long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void sendIntent(Intent intent) {
        context.sendBroadcast(intent);
    }

    @Override
    public NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService can return null when the service is unavailable, so callers treat a
        // null result the same as having no active network.
        if (manager == null) {
            return null;
        }

        return manager.getActiveNetworkInfo();
    }

}
