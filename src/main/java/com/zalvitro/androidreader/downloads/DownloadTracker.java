package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.BaseActivity;

public enum DownloadTracker {
    INSTANCE;

    private BaseActivity activity;

    public void attach(BaseActivity activity) {
        this.activity = activity;
    }

    public void start() {
    }

    public void refresh() {
    }

    public void stop() {
    }
}
