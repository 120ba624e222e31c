package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvitro.androidreader.preferences.EditionOpeningPreference;
import com.zalvitro.androidreader.preferences.EditionViewOpeningPreference;

/**
 * Responsible for storing/retrieving SharedPreferences data.
 */
public class AppPreferences {

    private final SharedPreferences prefs;
    private EditionOpeningPreference configCache;
    private EditionViewOpeningPreference configStore;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public EditionOpeningPreference getConfigCache() {
        if (configCache == null) {
            configCache = new EditionOpeningPreference(this);
        }
        return configCache;
    }

    public EditionViewOpeningPreference getConfigStore() {
        if (configStore == null) {
            configStore = new EditionViewOpeningPreference(this);
        }
        return configStore;
    }
}
