package com.zalvitro.androidreader.helpers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static lookup of display strings. When no JSON object is set or it lacks the key, the key itself
 * is returned, so getString("x.title") gives "x.title".
 */
public class StringValues {

    private static JSONObject values;

    public static void setValues(JSONObject values) {
        StringValues.values = values;
    }

    public static String getString(String key) {
        if (StringValues.values != null && StringValues.values.has(key)) {
            try {
                return StringValues.values.getString(key);
            } catch (JSONException e) {
                Log.e("StringValues", "There was an error returning the string value for : " + key, e);
            }
        }
        return key;
    }

}
