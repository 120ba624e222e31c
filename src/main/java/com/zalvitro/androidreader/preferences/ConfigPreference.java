package com.zalvitro.androidreader.preferences;

import androidx.preference.Preference;

import com.zalvitro.androidreader.helpers.AppPreferences;

/**
 * Abstract class for a preference whose value is kept in {@link AppPreferences}
 * @param <T> Type of the {@link Preference}
 */
public abstract class ConfigPreference<T extends Preference> extends AbstractPreference<T> {

    protected ConfigPreference(AppPreferences preferenceStore) {
        super(preferenceStore);
    }

    /**
     * The value is stored under the same key that is used to find the preference on the screen.
     */
    public void setValue(String value) {
        preferenceStore.putString(getPreferenceKey(), value);
    }

    @Override
    public String getValue() {
        // Falls back to getDefaultValue() when nothing has been stored yet.
        return preferenceStore.getString(getPreferenceKey(), getDefaultValue());
    }
}
