/*
 * Thread-safe singleton list of live activities in order of creation; every access locks the
 * instance.
 */
package com.tortemex.pandastory.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 记录当前存活的Activity，由MainApplication在Activity创建和销毁时维护。
 */
public class ActivityStack {

	private static final ActivityStack instance = new ActivityStack();

	/**
	 * Holds strong references until remove is called from onActivityDestroyed.
	 */
	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return instance;
	}

	public synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	/** 当前存活的Activity的副本，可在任意线程读取 */
	public synchronized ArrayList<Activity> getActivities() {
		// Callers get a snapshot, so they can iterate it without the lock, and later adds or
		// removes do not change it.
		return new ArrayList<Activity>(activities);
	}
}
