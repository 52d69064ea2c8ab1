package com.tortemex.pandastory.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortemex.pandastory.MainApplication;

/**
 * Access to the app's "pandastory" preferences.
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "pandastory";
    private static PreferenceHelper instance;

    private PreferenceHelper() {
    }

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    /**
     * Looked up on each call so a new application context is always used.
     */
    private SharedPreferences prefs() {
        return MainApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background; the in-memory map is updated at once, so a
        // getBoolean right after sees the value.
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The stored string, or null if none.
     */
    public String getString(String key) {
        return prefs().getString(key, null);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
