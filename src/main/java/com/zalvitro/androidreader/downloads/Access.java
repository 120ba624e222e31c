package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

/**
 * An edition's access for one owner: whether it needs an access key and how it may be obtained.
 * An edition id of 0 means no access.
 */
public class Access {
    private static final Gson gson = new Gson();

    private final long editionId;
    private final boolean needsAccessKey;
    private final AccessibilityType accessibilityType;

    private Access(long editionId, boolean needsAccessKey, AccessibilityType accessibilityType) {
        this.editionId = editionId;
        this.needsAccessKey = needsAccessKey;
        this.accessibilityType = accessibilityType;
    }

    public static Access create(long editionId, boolean needsAccessKey, AccessibilityType accessibilityType) {
        return new Access(editionId, needsAccessKey, accessibilityType);
    }

    /**
     * Returned for an owner or edition without an entry. Edition id 0 marks it as no access.
     */
    static Access none() {
        return new Access(0, false, AccessibilityType.ACQUIRABLE);
    }

    public long getEditionId() {
        return editionId;
    }

    public boolean getNeedsKey() {
        return needsAccessKey;
    }

    AccessibilityType getAccessibilityType() {
        return accessibilityType;
    }

    /**
     * The type's JSON name, e.g. "purchased".
     */
    public String getAccessibilityString() {
        // Gson writes an enum as a quoted string, honouring any @SerializedName, so removing the
        // quotes leaves the bare JSON name.
        return gson.toJson(accessibilityType).replace("\"", "");
    }
}
