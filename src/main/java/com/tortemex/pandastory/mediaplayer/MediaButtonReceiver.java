/*
 * A broadcast receiver whose onReceive ignores every intent, so media button broadcasts delivered
 * to it have no effect.
 */
package com.tortemex.pandastory.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonReceiver extends BroadcastReceiver {

	public MediaButtonReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
