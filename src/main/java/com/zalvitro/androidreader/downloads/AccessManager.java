package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;
import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.StorageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper singleton holding the editions' accesses per owner email. They are kept in app data in
 * the shape LegacyAccess reads, loaded at start and saved whenever they change.
 */
public enum AccessManager {
    INSTANCE;

    private static final String ACCESSES_FILE = "accesses.json";
    private static final String LOG_TAG = "AccessManager";
    private static final Gson gson = new Gson();

    private BaseActivity activity;
    /**
     * Maps owner email to edition id to access. start replaces the whole map rather than merging
     * into it.
     */
    private HashMap<String, HashMap<Long, Access>> accessesByOwner = new HashMap<>();

    public void attach(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the accesses in memory with the stored ones; none are stored before the first save.
     */
    public void start() {
        try {
            // Any read failure leaves an empty map. Accesses put in memory before start are
            // dropped.
            accessesByOwner = LegacyAccess.getAccessesMapFromLegacyJson(Reader.getStorageHelper().readEditionFile(ACCESSES_FILE));
        } catch (IOException e) {
            accessesByOwner = new HashMap<>();
        }
    }

    // Nothing is left to save here, since every change is saved at once.
    public void stop() {
    }

    public void updateAccess(String owner, HashMap<Long, Access> accessByEdition) {
        // The caller's map is kept by reference, so later changes to it appear here but are
        // written only at the next save.
        accessesByOwner.put(owner, accessByEdition);
        save();
    }

    /**
     * Stores the web app's editions list under the given name, for DownloadsManager.updateAccesses
     * to read, and clears the stored thumbnails when resetThumbs is set so they are fetched again.
     */
    public void storeEditionList(String name, String editionsJson, boolean resetThumbs) {
        StorageHelper storage = Reader.getStorageHelper();
        try {
            storage.saveEncodedJson(editionsJson, name);
            if (resetThumbs) {
                // Runs only after the list was saved, because a failed save jumps past it to the
                // catch.
                storage.deleteRecursively(storage.getThumbnailsDir());
            }
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, "Could not store editions list " + name + ": " + e);
        }
    }

    /**
     * An owner without an entry for the edition gets an access with edition id 0, which cannot be
     * opened.
     */
    public Access getAccess(String owner, long editionId) {
        HashMap<Long, Access> accesses = accessesByOwner.get(owner);
        Access access = accesses == null ? null : accesses.get(editionId);
        // Never returns null, so callers can read the edition id without a check.
        return access == null ? Access.none() : access;
    }

    // Access has LegacyAccess's field names, so the lists serialize straight into its shape.
    private void save() {
        HashMap<String, Collection<Access>> owners = new HashMap<>();
        for (Map.Entry<String, HashMap<Long, Access>> entry : accessesByOwner.entrySet()) {
            // Copies the values into a list per owner, giving {"accesses":{"x":[{...}]}} for owner
            // "x".
            owners.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
        }
        try {
            Reader.getStorageHelper().saveEncodedJson(gson.toJson(Collections.singletonMap("accesses", owners)), ACCESSES_FILE);
        } catch (IOException e) {
            // A failed save is only logged. The change stays in memory and goes out with the next
            // successful save.
            LogUtils.logError(LOG_TAG, "Could not save accesses: " + e);
        }
    }
}
