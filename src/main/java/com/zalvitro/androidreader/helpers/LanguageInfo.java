package com.zalvitro.androidreader.helpers;

import org.json.JSONObject;

/**
 * Holds one language entry read from JSON. The opt getters turn missing keys into "" and false, so
 * no field is ever null.
 */
public class LanguageInfo {

    private String code;
    private String name;
    private Boolean defaultFlag;
    private Boolean containsAllFlag;

    public LanguageInfo(JSONObject nativeJson) {
        this.code = nativeJson.optString("code");
        this.name = nativeJson.optString("name");
        this.defaultFlag = nativeJson.optBoolean("default");
        this.containsAllFlag = nativeJson.optBoolean("containsAll");
    }

    public String getCode() { return this.code; }
    public Boolean isContainsAll() { return this.containsAllFlag; }
    public Boolean isDefault() { return this.defaultFlag; }
    public String getName() { return this.name; }

}
