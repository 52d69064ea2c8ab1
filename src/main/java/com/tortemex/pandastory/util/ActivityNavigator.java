/*
 * Central place for starting screens: each helper builds an intent and sends it through start,
 * which adds FLAG_ACTIVITY_NEW_TASK whenever the context is not an Activity.
 */
package com.tortemex.pandastory.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.activity.ProgramListActivity;
import com.tortemex.pandastory.analytics.UmengHelper;

/**
 * 页面跳转
 */
public class ActivityNavigator {

	/** 打开播放页 */
	public static void openPlayer(Context context) {
		start(context, new Intent(context, PlayerActivity.class));
	}

	/**
	 * 用给定的intent打开播放页，其extras（如IS_NATIVE_PLAY）会经onNewIntent送到已存在的播放页
	 */
	public static void openPlayerWithIntent(Context context, Intent intent) {
		// setClass keeps the caller's extras and flags and replaces only the target.
		intent.setClass(context, PlayerActivity.class);
		start(context, intent);
	}

	/** 打开节目列表页（已下载/下载中） */
	public static void openProgramList(Context context, int audioId, int status, boolean nativePlay) {
		Intent intent = new Intent(context, ProgramListActivity.class);
		// The extra keys are plain strings that the target activity must read with the same
		// spelling.
		intent.putExtra("PLAYING_AUDIO_ID", audioId);
		intent.putExtra("PLAYING_AUDIO_STATUS", status);
		intent.putExtra("IS_NATIVE_PLAY", nativePlay);
		start(context, intent);
	}

	/** 让播放页停止播放并关闭，退出应用 */
	public static void startPlayerAndExit() {
		Context context = MainApplication.getInstance();
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra("appExit", true);
		// CLEAR_TOP brings back an existing player and removes the activities above it; the
		// appExit extra tells it to shut down, and the analytics kill hook runs right after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		UmengHelper.onKillProcess(context);
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
