/*
 * Inflates the settings screen from the preferences XML, then titles the general category with a
 * localized string and lets the two opening preferences bind themselves to this fragment.
 */
package com.zalvitro.androidreader.fragments;

import air.com.yudu.ReaderAIR3118732.R;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.StringValues;

/**
 * Shows the general settings screen, whose entries are bound from the edition opening and
 * edition view opening preferences.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragmentCompat {

    private void initPreferences(){
        // findPreference returns null when the XML has no settings_general key.
        PreferenceCategory category = findPreference("settings_general");

        category.setTitle(StringValues.getString("native.settings.general.header"));
        Reader.getAppPreferences().getEditionOpeningPreference().bindPreference(this);
        Reader.getAppPreferences().getEditionViewOpeningPreference().bindPreference(this);
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Preferences must be inflated before initPreferences looks them up.
        addPreferencesFromResource(R.xml.preferences);
        initPreferences();
    }
}
