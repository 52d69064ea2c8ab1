/*
 * Reads the channel and app key from the manifest's meta-data and starts the analytics agent with
 * them, then offers thin static wrappers that pass activity resume and pause, process kill and
 * named page start and end events straight to MobclickAgent.
 */
package com.tortemex.pandastory.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tortemex.pandastory.MainApplication;
import com.umeng.analytics.MobclickAgent;

public class UmengHelper {

	public static void initAnalytics() {
		// If the package lookup fails, the exception is swallowed and the agent is left
		// unconfigured, but the calls after the try block still run.
		try {
			Context context = MainApplication.getInstance();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String channel = appInfo.metaData.getString("UMENG_CHANNEL");
			String key = appInfo.metaData.getString("UMENG_APPKEY");
			MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, key, channel, MobclickAgent.EScenarioType.E_UM_NORMAL, false));
		} catch (PackageManager.NameNotFoundException e) {
		}
		// These two calls run whether or not configuration succeeded.
		MobclickAgent.a(true);
		MobclickAgent.b(false);
	}

	public static void onResume(Activity activity) {
		MobclickAgent.onResume(activity);
	}

	public static void onKillProcess(Context context) {
		MobclickAgent.onKillProcess(context);
	}

	public static void onPageStart(String pageCode) {
		MobclickAgent.onPageStart(pageCode);
	}

	public static void onPause(Activity activity) {
		MobclickAgent.onPause(activity);
	}

	public static void onPageEnd(String pageCode) {
		MobclickAgent.onPageEnd(pageCode);
	}

}
