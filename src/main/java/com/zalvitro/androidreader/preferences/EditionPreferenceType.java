/*
 * Maps the keys "editionOpening" and "editionViewOpening" to the matching preference objects from
 * Reader's app preferences. getValueByKey returns the stored or default value, or "" for a null or
 * unknown key.
 */
package com.zalvitro.androidreader.preferences;

import com.zalvitro.androidreader.Reader;

public enum EditionPreferenceType {
    EDITION_OPENING("editionOpening") {
        @Override
        AbstractPreference getPreference() {
            return Reader.getAppPreferences().getEditionOpeningPreference();
        }
    },
    EDITION_VIEW_OPENING("editionViewOpening") {
        @Override
        AbstractPreference getPreference() {
            return Reader.getAppPreferences().getEditionViewOpeningPreference();
        }
    };

    String key;

    private static EditionPreferenceType findByKey(String key) {
        if (key == null) {
            return null;
        }

        // Linear scan over the constants; keys are compared exactly and are case-sensitive.
        for (EditionPreferenceType type : values()) {
            if (key.equals(type.key)) {
                return type;
            }
        }

        return null;
    }

    public static String getValueByKey(String key) {
        final EditionPreferenceType type = findByKey(key);
        // getValueByKey("editionOpening") with nothing stored returns "ask", and
        // getValueByKey("other") returns "".
        return type == null ? "" : type.getPreference().getValue();
    }

    EditionPreferenceType(String key) {
        this.key = key;
    }

    abstract AbstractPreference getPreference();
}
