/*
 * Static holder for the app's configuration JSON. setValues installs it, or getStringValue with
 * retry loads it lazily through ConfigValuesLoader. Lookups never throw: strings fall back to the
 * key itself and booleans to false.
 */
package com.zalvitro.androidreader.helpers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigValues {

    private static JSONObject values;

    public static void setValues(JSONObject values) {
        ConfigValues.values = values;
    }

    public static String getString(String key) {
        return getStringValue(key, false);
    }

    public static String getStringValue (String key, boolean retry) {
        if (ConfigValues.values == null && retry) {
            loadValues();
        }
        if (ConfigValues.values != null) {
            try {
                return ConfigValues.values.getString(key);
            } catch (JSONException e) {
                Log.e("ConfigValues", "There was an error returning the string config value for : " + key, e);
            }
        }
        // The key is returned when no config is loaded or the lookup fails, for example
        // getString("foo") gives "foo".
        return key;
    }

    public static boolean getBoolean(String key) {
        if (ConfigValues.values != null) {
            try {
                return ConfigValues.values.getBoolean(key);
            } catch (JSONException e) {
                Log.e("ConfigValues", "There was an error returning the boolean config value for : " + key, e);
            }
        }
        // getBoolean never triggers a load, so before the config is loaded every flag reads false.
        return false;
    }

    private static void loadValues() {
        ConfigValues.values = ConfigValuesLoader.loadConfigValues();
    }

}
