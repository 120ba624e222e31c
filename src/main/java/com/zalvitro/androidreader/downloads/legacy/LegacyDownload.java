/*
 * Reads JSON shaped as {"downloads": {editionId: {...}}} into Download objects keyed by edition
 * id. Gson first builds LegacyDownload instances, whose getters expose the raw fields, and
 * Download.createFromLegacyDownload converts each one. Malformed, empty or "downloads"-less JSON
 * yields an empty map.
 */
package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.helpers.LogUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * JSON hierarchy version of com.zalvitro.androidreader.downloads.Download,
 * necessary for proper de-serialization
 */
public class LegacyDownload {

    private static final String DOWNLOADS_ATTRIBUTE = "downloads";
    private static final String LOG_TAG = "LegacyDownload";

    private static final Gson gson = new Gson();
    /**
     * Gson turns the inner object's string keys into Long. A non-numeric key fails the whole parse
     * as a JsonSyntaxException, which parseLegacyJson catches.
     */
    private static final Type SERIALIZATION_TYPE = new TypeToken<HashMap<String, HashMap<Long, LegacyDownload>>>(){}.getType();

    /**
     * Field names are the JSON keys that Gson reads by reflection. An enum string Gson does not
     * recognise leaves that field null.
     */
    private String accessKey;
    private AccessibilityType accessibility;
    private String date;
    private boolean hasArticles;
    private long key;
    private String liveUrl;
    private String name;
    private String progress;
    /**
     * Gson uses this no-argument constructor, so state stays QUEUED when the JSON omits it. An
     * explicit JSON null still overwrites it.
     */
    private DownloadState state = DownloadState.QUEUED;
    private String uri;

    private LegacyDownload() {
        // Likewise, accessibility keeps ACQUIRABLE when the key is absent.
        accessibility = AccessibilityType.ACQUIRABLE;
    }

    private static HashMap<Long, Download> convertToDownloads(HashMap<Long, LegacyDownload> legacyDownloads) {
        HashMap<Long, Download> downloads = new HashMap<Long, Download>();
        // The JSON map keys are ignored; entries are re-keyed by the converted Download's own
        // edition id, so two entries with the same id collapse into one.
        for (LegacyDownload legacyDownload : legacyDownloads.values()) {
            Download download = Download.createFromLegacyDownload(legacyDownload);
            downloads.put(download.getEditionId(), download);
        }
        return downloads;
    }

    public static HashMap<Long, Download> getDownloadsMapFromLegacyJson(String json) {
        HashMap<Long, LegacyDownload> legacyDownloads = parseLegacyJson(json);
        return convertToDownloads(legacyDownloads);
    }

    /**
     * A Gson parse failure, empty JSON or a missing "downloads" key yields an empty map.
     */
    private static HashMap<Long, LegacyDownload> parseLegacyJson(String json) {
        try {
            HashMap<String, HashMap<Long, LegacyDownload>> root = gson.fromJson(json, SERIALIZATION_TYPE);
            // A null root comes from empty input; a missing key is treated the same way.
            if (root == null || root.get(DOWNLOADS_ATTRIBUTE) == null) {
                return new HashMap<Long, LegacyDownload>();
            }
            return root.get(DOWNLOADS_ATTRIBUTE);
        } catch (JsonSyntaxException e) {
            LogUtils.logError(LOG_TAG, "Could not parse Downloads JSON: " + e);
            return new HashMap<Long, LegacyDownload>();
        }

    }

    public String getAccessKey() {
        return accessKey;
    }

    public AccessibilityType getAccessibility() {
        return accessibility;
    }

    public String getDate() {
        return date;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    public long getKey() {
        return key;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getName() {
        return name;
    }

    public String getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }

    public String getUri() {
        return uri;
    }
}
