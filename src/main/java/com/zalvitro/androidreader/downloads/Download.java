package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;

public class Download {
    private long editionId;
    private String accessKey;

    public static Download createFromEncodedString(String encoded) {
        return new Download();
    }

    public static Download createFromLegacyDownload(LegacyDownload legacy) {
        Download download = new Download();
        download.editionId = legacy.getKey();
        download.accessKey = legacy.getAccessKey();
        return download;
    }

    public long getEditionId() {
        return editionId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
