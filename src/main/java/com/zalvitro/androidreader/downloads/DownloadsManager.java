package com.zalvitro.androidreader.downloads;

public enum DownloadsManager {
    INSTANCE;

    public void request(Download download) {
    }

    public void cancel(long editionId) {
    }

    public void delete(long editionId) {
    }

    public void refresh() {
    }

    public void updateEdition(long editionId) {
    }

    public void updateAccesses(String name) {
    }

    public String getLiveUrl(long editionId) {
        return "";
    }

    public String getDownloadDate(long editionId) {
        return "";
    }

    public boolean openFixedLayout(long editionId, boolean needsKey, boolean openAtStart, String options) {
        return false;
    }

    public boolean openArticleView(long editionId, String options) {
        return false;
    }
}
