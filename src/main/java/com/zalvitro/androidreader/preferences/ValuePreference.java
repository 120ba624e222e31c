package com.zalvitro.androidreader.preferences;

/**
 * Preference that reports its stored value and its default value.
 */
public interface ValuePreference {

    String getDefaultValue();

    String getValue();
}
