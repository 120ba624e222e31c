package com.zalvitro.androidreader.downloads.enums;

import com.google.gson.annotations.SerializedName;

/**
 * The serialized names are the JSON values Gson reads and writes, so renaming a constant keeps the
 * JSON unchanged.
 */
public enum  AccessibilityType {
    @SerializedName("acquirable")
    ACQUIRABLE,
    @SerializedName("restricted")
    RESTRICTED,
    @SerializedName("restrictedWithFreePages")
    RESTRICTED_WITH_FREE_PAGES,
    @SerializedName("purchased")
    PURCHASED,
    @SerializedName("purchasable")
    PURCHASABLE
}
