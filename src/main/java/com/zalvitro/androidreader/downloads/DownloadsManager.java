package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3118732.R;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.UriEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helper singleton for the edition downloads, keyed by edition id. They are kept in app data in
 * the shape LegacyDownload reads, and every change of a download's state or progress is sent to
 * the wrapper through AppApi.updateDownloads. DownloadTracker attaches the activity and loads the
 * list when it starts.
 */
public enum DownloadsManager {
    INSTANCE;

    private static final String DOWNLOADS_FILE = "downloads.json";
    private static final String LOG_TAG = "DownloadsManager";
    private static final Gson gson = new Gson();

    private BaseActivity activity;
    /**
     * Background work in delete and in DownloadTracker.unzip changes this map only from runnables
     * posted to the main thread.
     */
    private HashMap<Long, Download> downloads = new HashMap<>();

    void attach(BaseActivity activity) {
        this.activity = activity;
    }

    void load() {
        try {
            // Any read failure starts from an empty list.
            downloads = LegacyDownload.getDownloadsMapFromLegacyJson(Reader.getStorageHelper().readEditionFile(DOWNLOADS_FILE));
        } catch (IOException e) {
            downloads = new HashMap<>();
        }
    }

    /**
     * Queues the edition's zip with the system download service; DownloadTracker follows it from
     * there. A zip left from an earlier download is removed first.
     */
    public void request(Download download) {
        // Put into the list before the request, so a storage failure still leaves it there,
        // reported as AVAILABLE.
        downloads.put(download.getEditionId(), download);
        try {
            File zip = Reader.getStorageHelper().getZipFile(download.getEditionId());
            // DownloadTracker matches only the exact zip path, and this frees that path for the
            // new download.
            zip.delete();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.getUri()));
            request.setTitle(activity.getString(R.string.app_name))
                    .setDescription(activity.getString(R.string.download_edition) + download.getName())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationUri(Uri.parse(zip.toURI().toString()));
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, "No storage for edition " + download.getEditionId() + ": " + e);
            // Only storage errors are caught here. The download is reported as available again.
            update(download, DownloadState.AVAILABLE, "0");
            return;
        }
        // DownloadTracker moves it on to DOWNLOADING at the first poll that sees it running.
        update(download, DownloadState.QUEUED, "0");
    }

    public void cancel(long editionId) {
        Download download = downloads.remove(editionId);
        // Stops the system download and any unzip even when the edition is not in the list.
        DownloadTracker.INSTANCE.remove(editionId);
        if (download != null) {
            // The removed download is still reported, but save no longer writes it.
            update(download, DownloadState.AVAILABLE, "0");
        }
    }

    /**
     * Removes the edition folder and zip off the main thread, reporting the download as deleting
     * and then as deleted.
     */
    public void delete(final long editionId) {
        final Download download = downloads.get(editionId);
        if (download == null) {
            return;
        }
        DownloadTracker.INSTANCE.remove(editionId);
        // The progress is kept while deleting, so only the state changes in the web app.
        update(download, DownloadState.DELETING, download.getProgress());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                StorageHelper storage = Reader.getStorageHelper();
                try {
                    storage.deleteRecursively(storage.getEditionDir(editionId));
                    storage.deleteRecursively(storage.getZipFile(editionId));
                } catch (IOException e) {
                    LogUtils.logError(LOG_TAG, "Could not delete edition " + editionId + ": " + e);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removed on the main thread once the files are handled. A failed file
                        // delete is only logged and is still reported as DELETED.
                        downloads.remove(editionId);
                        update(download, DownloadState.DELETED, "0");
                    }
                });
            }
        });
    }

    /**
     * Follows the system downloads at once, then sends the whole list.
     */
    public void refresh() {
        DownloadTracker.INSTANCE.refresh();
        // Sends every download, not only the changed ones.
        report(downloads);
    }

    public void updateEdition(long editionId) {
        Download download = downloads.get(editionId);
        if (download != null) {
            // Downloads again from the stored uri. The new unzip clears the current edition folder
            // first.
            request(download);
        }
    }

    /**
     * Reads the editions list that AccessManager.storeEditionList stored under the given name, a JSON
     * array of LegacyAccess entries, as the accesses of the owner of that name, and applies them to
     * AccessManager and to the downloads' accessibility.
     */
    public void updateAccesses(String name) {
        String json;
        try {
            json = Reader.getStorageHelper().readEditionFile(name);
        } catch (IOException e) {
            // An unreadable list counts as empty, which clears the owner's accesses.
            json = "[]";
        }
        HashMap<String, HashMap<Long, Access>> owners = LegacyAccess.getAccessesMapFromLegacyJson(
                "{\"accesses\":{" + gson.toJson(name) + ":" + json + "}}");
        // An owner missing from the result gets an empty map, never null.
        HashMap<Long, Access> accesses = owners.containsKey(name) ? owners.get(name) : new HashMap<Long, Access>();
        AccessManager.INSTANCE.updateAccess(name, accesses);
        for (Access access : accesses.values()) {
            Download download = downloads.get(access.getEditionId());
            if (download != null) {
                // Downloads of editions absent from the list keep their old accessibility.
                download.setAccessibility(access.getAccessibilityType());
            }
        }
        // Accessibility changes are saved but not reported to the web app.
        save();
    }

    public String getLiveUrl(long editionId) {
        Download download = downloads.get(editionId);
        // Returns an empty string, never null, for an unknown edition or a missing value.
        return org.apache.commons.lang3.StringUtils.defaultString(download == null ? null : download.getLiveUrl());
    }

    public String getDownloadDate(long editionId) {
        Download download = downloads.get(editionId);
        return org.apache.commons.lang3.StringUtils.defaultString(download == null ? null : download.getDate());
    }

    /**
     * Opens an unzipped edition in the main web view; openAtStart and the options' entries are
     * passed on as query parameters. The navigation arrows to other editions are hidden, since a
     * downloaded edition is read offline.
     */
    public boolean openFixedLayout(long editionId, boolean needsKey, boolean openAtStart, String options) {
        Download download = getUnzipped(editionId);
        if (download == null) {
            return false;
        }
        Uri.Builder query = toQuery(options);
        if (openAtStart) {
            // Appended after the options' entries. An options key named openAtStart therefore
            // appears twice in the query.
            query.appendQueryParameter("openAtStart", "true");
        }
        try {
            activity.openOnlineEdition(Reader.getStorageHelper().buildFixedLayoutUrl(download, needsKey, true, query.build().getEncodedQuery()));
        } catch (IOException e) {
            // A storage error only reports that the edition could not be opened.
            return false;
        }
        return true;
    }

    /**
     * Opens an unzipped edition that has articles in the article fragment.
     */
    public boolean openArticleView(long editionId, String options) {
        Download download = getUnzipped(editionId);
        if (download == null || !download.getHasArticles()) {
            return false;
        }
        try {
            activity.openInArticleFragment(Reader.getStorageHelper().buildEditionUrl(download, toQuery(options).build().getEncodedQuery()));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    Download get(long editionId) {
        return downloads.get(editionId);
    }

    /**
     * Sets the download's state and progress, saves the list and reports the download.
     */
    void update(Download download, DownloadState state, String progress) {
        // Every call writes the whole list to storage and reports only this download.
        download.setState(state);
        download.setProgress(progress);
        save();
        report(Collections.singletonMap(download.getEditionId(), download));
    }

    /**
     * Called by DownloadTracker once an edition has been unzipped, or has failed to; a download
     * cancelled or deleted meanwhile is no longer in the list.
     */
    void onUnzipped(long editionId, boolean unzipped) {
        Download download = downloads.get(editionId);
        if (download == null) {
            return;
        }
        if (unzipped) {
            // Locale.US keeps ASCII digits whatever the device locale. The 'Z' is literal, which
            // is correct only because the zone is set to UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            download.setDate(format.format(new Date()));
        }
        // A failed unzip drops back to AVAILABLE with progress "0" and keeps any earlier date.
        update(download, unzipped ? DownloadState.UNZIPPED : DownloadState.AVAILABLE, unzipped ? "100" : "0");
    }

    private Download getUnzipped(long editionId) {
        Download download = downloads.get(editionId);
        // Only an edition in the UNZIPPED state can be opened. Any other state gives null.
        return download != null && download.getState() == DownloadState.UNZIPPED ? download : null;
    }

    // Turns the options' JSON object, when given, into query parameters.
    private static Uri.Builder toQuery(String options) {
        Uri.Builder query = new Uri.Builder();
        // Null options give an empty query. Malformed JSON is logged and also leaves the query
        // empty.
        if (options == null) {
            return query;
        }
        try {
            JSONObject json = new JSONObject(options);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values that are not strings pass as their text, e.g. 3 becomes "3".
                query.appendQueryParameter(key, json.getString(key));
            }
        } catch (JSONException e) {
            LogUtils.logError(LOG_TAG, "Could not read edition options: " + e);
        }
        return query;
    }

    private void save() {
        try {
            // Gson writes the map's long keys as JSON object names, e.g.
            // {"downloads":{"42":{...}}}.
            Reader.getStorageHelper().saveEncodedJson(gson.toJson(Collections.singletonMap("downloads", downloads)), DOWNLOADS_FILE);
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, "Could not save downloads: " + e);
        }
    }

    // The downloads go to the wrapper as a URL-encoded JSON object keyed by edition id.
    private void report(Map<Long, Download> changed) {
        // The encoded JSON is wrapped in double quotes, so the wrapper receives a single string
        // argument.
        activity.callFunctionWithArgs("AppApi.updateDownloads", "\"" + UriEncoder.encode(gson.toJson(changed)) + "\"");
    }
}
