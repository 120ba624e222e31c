/*
 * Wraps the app's default SharedPreferences with typed get and put calls, and hands out one lazily
 * created EditionOpeningPreference and one EditionViewOpeningPreference. Each of those is built
 * around this same instance, so it reads and writes through it.
 */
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

    /**
     * Default preferences file for the Context passed in, shared with any other code that opens
     * the default preferences.
     */
    private final SharedPreferences prefs;
    private EditionOpeningPreference editionOpeningPreference;
    private EditionViewOpeningPreference editionViewOpeningPreference;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getString already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public EditionOpeningPreference getEditionOpeningPreference() {
        // Created on first request and reused after that, so repeated calls return the same
        // object.
        if (editionOpeningPreference == null) {
            editionOpeningPreference = new EditionOpeningPreference(this);
        }
        return editionOpeningPreference;
    }

    public EditionViewOpeningPreference getEditionViewOpeningPreference() {
        if (editionViewOpeningPreference == null) {
            editionViewOpeningPreference = new EditionViewOpeningPreference(this);
        }
        return editionViewOpeningPreference;
    }
}
