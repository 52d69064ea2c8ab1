/*
 * Sets up process-wide services when the app process starts and exposes them through a static
 * instance: the database manager, analytics, a registry of live activities and one Volley request
 * queue. onCreate stores the instance first, so getInstance and getContext return null before it
 * runs. Code elsewhere adds requests to the queue with a tag through addToRequestQueue and can
 * cancel all requests with that tag at once.
 */
package com.tortemex.pandastory;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tortemex.pandastory.analytics.UmengHelper;
import com.tortemex.pandastory.db.DatabaseHelper;
import com.tortemex.pandastory.db.DatabaseManager;
import com.tortemex.pandastory.util.ActivityStack;

/**
 * 应用入口：初始化数据库、统计、Activity栈和网络请求队列。
 */
public class MainApplication extends Application {

	private static MainApplication instance;

	private RequestQueue requestQueue;

	public static MainApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the initializers below, so code run from this point on can reach the app
		// through the static accessors.
		instance = this;
		DatabaseManager.initialize(new DatabaseHelper());
		UmengHelper.initAnalytics();
		// Each activity joins ActivityStack when created and leaves it when destroyed; the other
		// callbacks do nothing.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				ActivityStack.getInstance().add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				ActivityStack.getInstance().remove(activity);
			}
		});
		// Created last; addToRequestQueue uses this field without a null check, so it must not be
		// called before onCreate finishes.
		requestQueue = Volley.newRequestQueue(this);
	}

	/** 以tag标记请求并加入请求队列 */
	public <T> void addToRequestQueue(Request<T> request, Object tag) {
		request.setTag(tag);
		requestQueue.add(request);
	}

	/** 取消该tag下未完成的请求 */
	public void cancelPendingRequests(Object tag) {
		// Null only before onCreate has built the queue; cancelling then does nothing.
		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}

	/** 打开应用市场中本应用的页面供用户评分 */
	public void requestEvaluation() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}
}
