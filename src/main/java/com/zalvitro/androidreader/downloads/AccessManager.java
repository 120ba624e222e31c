package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.BaseActivity;

import java.util.HashMap;

public enum AccessManager {
    INSTANCE;

    private BaseActivity activity;
    private final HashMap<String, HashMap<Long, Access>> accessesByOwner = new HashMap<>();

    public void attach(BaseActivity activity) {
        this.activity = activity;
    }

    public void start() {
    }

    public void stop() {
    }

    public void updateAccess(String owner, HashMap<Long, Access> accessByEdition) {
        accessesByOwner.put(owner, accessByEdition);
    }

    public void setAccessFlag(String name, String editionsJson, boolean resetThumbs) {
    }

    public Access getAccess(String owner, long editionId) {
        HashMap<Long, Access> accesses = accessesByOwner.get(owner);
        Access access = accesses == null ? null : accesses.get(editionId);
        return access == null ? Access.none() : access;
    }
}
