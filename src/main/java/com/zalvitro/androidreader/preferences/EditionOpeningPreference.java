/*
 * Handles the list preference stored under "edition_opening_preference", whose default is "ask".
 * configurePreference fills the title, summary and three option labels from StringValues. The
 * select and is methods write and compare the stored values "download" and "open_live".
 */
package com.zalvitro.androidreader.preferences;

import androidx.preference.ListPreference;

import com.zalvitro.androidreader.helpers.AppPreferences;
import com.zalvitro.androidreader.helpers.StringValues;

/**
 * Concrete class for configuring the edition opening preference. Its texts are taken from
 * {@link StringValues}.
 */
public final class EditionOpeningPreference extends ConfigPreference<ListPreference> {

    public EditionOpeningPreference(AppPreferences preferenceStore) {
        super(preferenceStore);
    }

    /**
     * getValue falls back to the default "ask", so with nothing stored both checks return false.
     */
    public boolean isDownloadSelected() {
        return "download".equals(getValue());
    }

    public boolean isOpenLiveSelected() {
        return "open_live".equals(getValue());
    }

    public void selectDownload() {
        setValue("download");
    }

    public void selectOpenLive() {
        setValue("open_live");
    }

    @Override
    protected void configurePreference(ListPreference preference) {
        preference.setTitle(StringValues.getString("native.settings.editionOpening.title"));
        preference.setSummary(StringValues.getString("native.settings.editionOpening.description"));
        // Only the display labels are set here, in the order ask, download, open live. Missing
        // strings show their lookup keys.
        preference.setEntries(new CharSequence[] {
                StringValues.getString("native.settings.editionOpening.option.ask"),
                StringValues.getString("native.settings.editionOpening.option.download"),
                StringValues.getString("native.settings.editionOpening.option.openLive")
        });
    }

    @Override
    public String getDefaultValue() {
        return "ask";
    }

    @Override
    protected String getPreferenceKey() {
        return "edition_opening_preference";
    }
}
