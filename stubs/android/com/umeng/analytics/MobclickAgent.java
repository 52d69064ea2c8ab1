// Stand-in for the Umeng analytics SDK's MobclickAgent (not available here): logs calls, sends nothing.
package com.umeng.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in analytics agent with just the members UmengHelper calls; it only logs.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/** Scenario types the helper may pass. */
	public enum EScenarioType { E_UM_NORMAL }

	/** Start-up configuration; kept only for logging. */
	public static class UMAnalyticsConfig {
		final String appKey;
		final String channel;

		/**
		 * Drops context, type and crashEnabled; Umeng's real config keeps them for start-up.
		 */
		public UMAnalyticsConfig(Context context, String appKey, String channel, EScenarioType type, boolean crashEnabled) {
			this.appKey = appKey;
			this.channel = channel;
		}
	}

	public static void startWithConfigure(UMAnalyticsConfig config) {
		Log.d(TAG, "start key=" + config.appKey + " channel=" + config.channel);
	}

	public static void a(boolean flag) { Log.d(TAG, "a(" + flag + ")"); }

	public static void b(boolean flag) { Log.d(TAG, "b(" + flag + ")"); }

	public static void onResume(Activity activity) { Log.d(TAG, "resume " + activity); }

	public static void onPause(Activity activity) { Log.d(TAG, "pause " + activity); }

	public static void onKillProcess(Context context) { Log.d(TAG, "kill process"); }

	public static void onPageStart(String page) { Log.d(TAG, "page start " + page); }

	public static void onPageEnd(String page) { Log.d(TAG, "page end " + page); }
}
