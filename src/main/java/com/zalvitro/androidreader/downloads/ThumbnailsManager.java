/*
 * Downloads and serves edition thumbnails kept as "<editionId>.jpg" in the thumbnails directory
 * from Reader's storage helper. enqueueDownload hands a missing thumbnail to Android's
 * DownloadManager, with the request's destination set to the same file that getThumbnailFile
 * resolves. enqueueDownloads accepts a flat list of id/URL pairs. updateThumbnail reads that file,
 * Base64-encodes it and passes the result to the web layer through the activity. setActivity must
 * run first, because both the download and update paths dereference the activity.
 */
package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3118732.R;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.UrlDecoder;

import java.io.File;
import java.io.IOException;

/**
 * Helper singleton for downloading of edition thumbnails
 */
public enum ThumbnailsManager {
    INSTANCE;

    /**
     * Null until setActivity is called; there is no other guard.
     */
    private BaseActivity activity;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void enqueueDownload(String editionId, String liveUrl) {
        File thumbnail;
        try {
            thumbnail = getThumbnailFile(editionId);
        } catch (IOException e) {
            // If the storage helper cannot supply the directory, the download is skipped silently.
            return;
        }
        // An existing file counts as already downloaded, so a thumbnail is fetched only once per
        // edition id.
        if (!thumbnail.exists()) {
            Uri url = Uri.parse(liveUrl);
            DownloadManager.Request request = new DownloadManager.Request(url);
            request.setTitle(activity.getString(R.string.app_name))
                    .setDescription(activity.getString(R.string.download_edition) + editionId)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationUri(Uri.parse(thumbnail.toURI().toString()));
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
    }

    public void enqueueDownloads(String ... args) {
        // Arguments alternate editionId, url. Integer division drops an unpaired trailing value: 5
        // arguments give 2 pairs, and args[4] is ignored.
        for (int i = 0; i < args.length / 2; i++){
            String editionId = args[i * 2];
            String url = args[i * 2 + 1];
            enqueueDownload(editionId, UrlDecoder.decode(url));
        }
    }

    public void updateThumbnail (String editionId) {
        // Stays empty when the file is absent or the read fails, so the web layer still gets a
        // value.
        String thumbnailData = ""; // Marks empty data url via quotes
        try {
            File thumbnail = getThumbnailFile(editionId);
            if (thumbnail.exists()) {
                byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(thumbnail);
                thumbnailData = Base64.encodeToString(data, Base64.DEFAULT);
            }
        } catch (IOException e) {
            Log.w("ThumbnailsManager", "Could not retrieve thumbnail for edition: " + editionId);
        }
        finally {
            // Runs in finally, so the callback fires on success, on a missing file and on an
            // IOException alike. Each argument is wrapped in double quotes so it reaches the
            // function as a string literal.
            activity.callFunctionWithArgs("AppApi.updateThumbnail", "\"" + editionId + "\"", "\"" + thumbnailData + "\"");
        }
    }

    private File getThumbnailFile(String editionId) throws IOException {
        File thumbnailsDir = Reader.getStorageHelper().getThumbnailsDir();
        // For example, edition id "123" resolves to "123.jpg" inside the thumbnails directory.
        return new File(thumbnailsDir, String.format("%s.jpg", editionId));
    }
}
