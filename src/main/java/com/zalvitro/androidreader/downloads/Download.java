package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.helpers.UrlDecoder;

/**
 * One edition download. The field names are the JSON names the web app sends and LegacyDownload
 * reads back from storage, so a Download serializes straight into the stored shape.
 */
public class Download {
    private static final Gson gson = new Gson();

    private String accessKey;
    private AccessibilityType accessibility;
    private boolean hasArticles;
    /**
     * This is the edition id. It is named key to match the JSON field.
     */
    private long key;
    private String liveUrl;
    private String name;
    private String progress;
    private DownloadState state;
    private String uri;
    // When the edition finished unzipping; empty until then.
    private String date;

    /**
     * Gson calls this for the web app's JSON, so these defaults apply to the fields it omits.
     */
    private Download() {
        // A field sent as an explicit null in the JSON still replaces these defaults.
        accessibility = AccessibilityType.ACQUIRABLE;
        state = DownloadState.AVAILABLE;
        progress = "0";
        date = "";
    }

    public static Download createFromEncodedString(String encoded) {
        // Decodes the URL encoding before parsing. Malformed JSON makes Gson throw
        // JsonSyntaxException.
        return gson.fromJson(UrlDecoder.decode(encoded), Download.class);
    }

    public static Download createFromLegacyDownload(LegacyDownload legacy) {
        // Every default is then overwritten, including by any null the legacy entry holds.
        Download download = new Download();
        download.accessKey = legacy.getAccessKey();
        download.accessibility = legacy.getAccessibility();
        download.hasArticles = legacy.getHasArticles();
        download.key = legacy.getKey();
        download.liveUrl = legacy.getLiveUrl();
        download.name = legacy.getName();
        download.progress = legacy.getProgress();
        download.state = legacy.getState();
        download.uri = legacy.getUri();
        download.date = legacy.getDate();
        return download;
    }

    public long getEditionId() {
        return key;
    }

    public String getAccessKey() {
        return accessKey;
    }

    void setAccessibility(AccessibilityType accessibility) {
        this.accessibility = accessibility;
    }

    boolean getHasArticles() {
        return hasArticles;
    }

    String getLiveUrl() {
        return liveUrl;
    }

    String getName() {
        return name;
    }

    String getProgress() {
        return progress;
    }

    void setProgress(String progress) {
        this.progress = progress;
    }

    DownloadState getState() {
        return state;
    }

    void setState(DownloadState state) {
        this.state = state;
    }

    String getUri() {
        return uri;
    }

    String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }
}
