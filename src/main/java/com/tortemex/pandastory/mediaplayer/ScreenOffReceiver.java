package com.tortemex.pandastory.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen-off and user-present broadcasts while the play service runs; playback goes on
 * unchanged.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

	/**
	 * Does nothing for either broadcast, so receiving one never changes playback.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
