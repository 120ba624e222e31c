/*
 * Handles the list preference stored under "edition_view_opening_preference", whose default is
 * "prefer_default". configurePreference fills the title, summary and three option labels from
 * StringValues, and hides the row unless the config flag "usesPhoneView" is true.
 */
package com.zalvitro.androidreader.preferences;

import androidx.preference.ListPreference;

import com.zalvitro.androidreader.helpers.AppPreferences;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.StringValues;

/**
 * Concrete class for configuring the edition view opening preference. Its texts are taken from
 * {@link StringValues}; it is hidden unless the phone view is used.
 */
public class EditionViewOpeningPreference extends ConfigPreference<ListPreference> {

    public EditionViewOpeningPreference(AppPreferences preferenceStore) {
        super(preferenceStore);
    }

    @Override
    protected void configurePreference(ListPreference preference) {
        preference.setTitle(StringValues.getString("native.settings.editionViewOpening.title"));
        preference.setSummary(StringValues.getString("native.settings.editionViewOpening.description"));
        preference.setEntries(new CharSequence[] {
                StringValues.getString("native.settings.editionViewOpening.option.preferDefault"),
                StringValues.getString("native.settings.editionViewOpening.option.preferPhoneView"),
                StringValues.getString("native.settings.editionViewOpening.option.preferFixedLayoutView")
        });
        // ConfigValues.getBoolean returns false when the config is missing or lacks the key, so in
        // those cases the preference is hidden too.
        if (!ConfigValues.getBoolean("usesPhoneView")) {
            preference.setVisible(false);
        }
    }

    @Override
    public String getDefaultValue() {
        // getValue returns this when nothing is stored yet.
        return "prefer_default";
    }

    @Override
    protected String getPreferenceKey() {
        return "edition_view_opening_preference";
    }
}
