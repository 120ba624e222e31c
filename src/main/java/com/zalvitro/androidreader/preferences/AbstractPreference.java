package com.zalvitro.androidreader.preferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvitro.androidreader.helpers.AppPreferences;

/**
 * Abstract class for configuring a single {@link Preference}, looked up by its key.
 * @param <T> Type of the {@link Preference}
 */
public abstract class AbstractPreference<T extends Preference> implements ValuePreference {

    protected final AppPreferences preferenceStore;

    protected AbstractPreference(AppPreferences preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    private T findPreference(PreferenceFragmentCompat screen) {
        return screen.findPreference(getPreferenceKey());
    }

    /**
     * Looks up the preference on the screen by getPreferenceKey(), then hands it to the subclass
     * to set texts and visibility.
     */
    public void bindPreference(PreferenceFragmentCompat screen) {
        T preference = findPreference(screen);
        configurePreference(preference);
    }

    protected abstract void configurePreference(T preference);

    /**
     * This key is used both for the screen lookup and, in ConfigPreference, as the storage key.
     */
    protected abstract String getPreferenceKey();
}
