/*
 * Reads JSON shaped as {"accesses": {owner: [entry, ...]}} into Access objects grouped per owner.
 * getAccessesMapFromLegacyJson first lets Gson build LegacyAccess instances, then converts each
 * one with Access.create into a map keyed by edition id. Malformed, empty or "accesses"-less JSON
 * ends in an empty result rather than an exception.
 */
package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.helpers.LogUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON hierarchy version of com.zalvitro.androidreader.downloads.Access,
 * necessary for proper de-serialization
 */
public class LegacyAccess {
    private static final String ACCESSES_ATTRIBUTE = "accesses";
    private static final String LOG_TAG = "LegacyAccess";

    private static final Gson gson = new Gson();
    /**
     * The anonymous TypeToken keeps the full nested generic type, so Gson builds LegacyAccess
     * objects inside the lists instead of generic maps.
     */
    private static final Type SERIALIZATION_TYPE = new TypeToken<HashMap<String, HashMap<String, List<LegacyAccess>>>>(){}.getType();

    /**
     * Gson fills these fields by reflection, so their names must match the JSON keys exactly.
     */
    private AccessibilityType accessibilityType;
    private long editionId;
    private boolean needsAccessKey;

    /**
     * Only Gson creates instances, reflectively, through this constructor.
     */
    private LegacyAccess() {
    }

    /**
     * Each owner's list becomes a map keyed by edition id. If two entries share an id, the later
     * one wins: entries for edition 7 with needsAccessKey true and then false leave one Access
     * with false.
     */
    private static HashMap<String, HashMap<Long, Access>> convertToAccesses(HashMap<String, List<LegacyAccess>> owners) {
        HashMap<String, HashMap<Long, Access>> allAccesses = new HashMap<String, HashMap<Long, Access>>();
        for (Map.Entry<String, List<LegacyAccess>> entry : owners.entrySet()) {
            HashMap<Long, Access> ownerAccesses = new HashMap<Long, Access>();
            for (LegacyAccess legacyAccess: entry.getValue()) {
                Access access = Access.create(legacyAccess.editionId, legacyAccess.needsAccessKey, legacyAccess.accessibilityType);
                ownerAccesses.put(access.getEditionId(), access);
            }
            allAccesses.put(entry.getKey(), ownerAccesses);
        }
        return allAccesses;
    }

    public static HashMap<String, HashMap<Long, Access>> getAccessesMapFromLegacyJson(String json) {
        HashMap<String, List<LegacyAccess>> legacyOwners = parseLegacyJson(json);
        return convertToAccesses(legacyOwners);
    }

    /**
     * A Gson parse failure, empty JSON or a missing "accesses" key gives an empty map.
     */
    private static HashMap<String, List<LegacyAccess>> parseLegacyJson(String json) {
        try {
            HashMap<String, HashMap<String, List<LegacyAccess>>> root = gson.fromJson(json, SERIALIZATION_TYPE);
            // Gson returns null for empty input, so both that case and a missing key fall back to
            // an empty map.
            if (root == null || root.get(ACCESSES_ATTRIBUTE) == null) {
                return new HashMap<String, List<LegacyAccess>>();
            }
            return root.get(ACCESSES_ATTRIBUTE);
        } catch (JsonSyntaxException e) {
            LogUtils.logError(LOG_TAG, "Could not parse Accesses: " + e);
            return new HashMap<String, List<LegacyAccess>>();
        }
    }

    public AccessibilityType getAccessibilityType() {
        return accessibilityType;
    }

    public long getEditionId() {
        return editionId;
    }

    public boolean getNeedsAccessKey() {
        return this.needsAccessKey;
    }
}
