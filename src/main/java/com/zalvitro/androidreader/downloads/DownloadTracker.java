/*
 * Polls the app's system downloads once a second on the main looper while started, and turns each
 * one it recognises into a state or progress change of the matching Download through
 * DownloadsManager. A successful edition zip is unzipped on a pool thread, whose progress and
 * result are posted back to the main looper; from the worker thread the unzipping set is only
 * read, to learn of a cancel. attach must come before start, stop, refresh or remove, since they
 * use the handler and activity it sets.
 */
package com.zalvitro.androidreader.downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.Unzipper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper singleton following the app's system downloads while started: it reports the editions'
 * progress, unzips an edition's zip once it has arrived, and hands finished thumbnails to
 * ThumbnailsManager. A system download is told apart by its destination: an edition zip from
 * StorageHelper.getZipFile or a thumbnail in the thumbnails directory.
 */
public enum DownloadTracker {
    INSTANCE;

    private static final String LOG_TAG = "DownloadTracker";
    private static final long POLL_INTERVAL_MS = 1000;

    private BaseActivity activity;
    private Handler handler;
    // Editions being unzipped; removing one cancels its unzipping.
    private final Set<Long> unzipping = Collections.synchronizedSet(new HashSet<Long>());
    // System downloads of thumbnails already handed over, which stay in the system list.
    private final Set<Long> handledThumbnails = new HashSet<>();

    /**
     * Reposts itself after each pass, so polling goes on until stop removes it.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public void attach(BaseActivity activity) {
        this.activity = activity;
        this.handler = new Handler(activity.getMainLooper());
        // DownloadsManager gets the same activity, which it needs to queue system downloads and
        // report changes.
        DownloadsManager.INSTANCE.attach(activity);
    }

    public void start() {
        // The list is loaded before the first poll, since follow looks downloads up by edition id.
        DownloadsManager.INSTANCE.load();
        // Removing any pending poller first keeps a repeated start from running two polling
        // chains.
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, POLL_INTERVAL_MS);
    }

    /**
     * Checks every system download of the app at once.
     */
    public void refresh() {
        Cursor cursor = getManager().query(new DownloadManager.Query());
        try {
            while (cursor.moveToNext()) {
                File file = getLocalFile(cursor);
                // Rows whose file is not known yet are skipped and seen again on a later poll.
                if (file != null) {
                    follow(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)),
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                            file);
                }
            }
        } catch (IOException e) {
            // An IOException from follow ends this pass early; the next poll starts over.
            LogUtils.logError(LOG_TAG, "Could not follow downloads: " + e);
        } finally {
            cursor.close();
        }
    }

    public void stop() {
        handler.removeCallbacks(poller);
    }

    /**
     * Removes the edition's zip from the system downloads and cancels its unzipping.
     */
    void remove(long editionId) {
        // Dropping the id first makes a running unzip see itself cancelled and keeps its final
        // step from calling onUnzipped.
        unzipping.remove(editionId);
        Cursor cursor = getManager().query(new DownloadManager.Query());
        try {
            File zip = Reader.getStorageHelper().getZipFile(editionId);
            while (cursor.moveToNext()) {
                // Only rows whose destination is exactly this edition's zip are removed.
                if (zip.equals(getLocalFile(cursor))) {
                    getManager().remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, "Could not remove download of edition " + editionId + ": " + e);
        } finally {
            cursor.close();
        }
    }

    private void follow(long systemId, int status, long bytesSoFar, long totalBytes, File file) throws IOException {
        StorageHelper storage = Reader.getStorageHelper();
        String name = file.getName();
        boolean finished = status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
        if (file.getParentFile().equals(storage.getThumbnailsDir())) {
            // The finished row stays listed, so the set keeps a thumbnail from being handed over
            // on every poll; e.g. "123.jpg" is passed as "123", on success and failure alike.
            if (finished && handledThumbnails.add(systemId)) {
                ThumbnailsManager.INSTANCE.updateThumbnail(name.substring(0, name.lastIndexOf('.')));
            }
            return;
        }
        long editionId;
        try {
            // The edition id is the name before the last dot, e.g. "42.zip" gives 42; a name with
            // no dot makes substring(0, -1) throw, a non-number throws too, and both are ignored.
            editionId = Long.parseLong(name.substring(0, name.lastIndexOf('.')));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return;
        }
        Download download = DownloadsManager.INSTANCE.get(editionId);
        if (download == null || !file.equals(storage.getZipFile(editionId))) {
            return;
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // A successful row is seen on every poll until the unzip removes it, so the set lets
            // only the first sighting start unzipping.
            if (unzipping.add(editionId)) {
                DownloadsManager.INSTANCE.update(download, DownloadState.DOWNLOADED, "0");
                unzip(editionId, systemId, file);
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            // Removing the failed system download keeps it from being reported again on the next
            // poll.
            getManager().remove(systemId);
            DownloadsManager.INSTANCE.update(download, DownloadState.AVAILABLE, "0");
        } else if (status == DownloadManager.STATUS_RUNNING) {
            // Percent by integer division, e.g. 2,500,000 of 10,000,000 bytes gives "25"; a total
            // of zero or below gives "0".
            String progress = String.valueOf(totalBytes > 0 ? bytesSoFar * 100 / totalBytes : 0);
            // Reporting only on a change avoids a save and a report every second; paused and
            // pending rows are not reported.
            if (download.getState() != DownloadState.DOWNLOADING || !progress.equals(download.getProgress())) {
                DownloadsManager.INSTANCE.update(download, DownloadState.DOWNLOADING, progress);
            }
        }
    }

    /**
     * Unzips off the main thread into the edition folder, reporting the unzipping progress, then
     * removes the zip and its system download and hands the result to DownloadsManager.
     */
    private void unzip(final long editionId, final long systemId, final File zip) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                StorageHelper storage = Reader.getStorageHelper();
                boolean unzipped = false;
                File folder = null;
                try {
                    folder = storage.getEditionDir(editionId);
                    // Clearing the folder first keeps files from an earlier unzip from mixing with
                    // the new ones.
                    storage.deleteRecursively(folder);
                    unzipped = Reader.getUnzipper().extract(zip, folder, new Unzipper.ProgressListener() {
                        @Override
                        public void onProgress(final int percentDone) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Download download = DownloadsManager.INSTANCE.get(editionId);
                                    // A download cancelled or deleted meanwhile gets no further
                                    // progress.
                                    if (download != null && unzipping.contains(editionId)) {
                                        DownloadsManager.INSTANCE.update(download, DownloadState.DOWNLOADED, String.valueOf(percentDone));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean isCancelled() {
                            // Called on the worker thread, which is why the set is synchronized.
                            return !unzipping.contains(editionId);
                        }
                    });
                } catch (IOException | net.lingala.zip4j.exception.ZipException e) {
                    LogUtils.logError(LOG_TAG, "Could not unzip edition " + editionId + ": " + e);
                }
                // folder is still null only when getEditionDir itself threw.
                if (!unzipped && folder != null) {
                    storage.deleteRecursively(folder);
                }
                zip.delete();
                final boolean result = unzipped;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The system row goes in the same main-looper step that drops the id, so
                        // no later poll sees the successful row again and restarts the unzip.
                        getManager().remove(systemId);
                        // False when remove dropped the id meanwhile; the result is then not
                        // reported.
                        if (unzipping.remove(editionId)) {
                            DownloadsManager.INSTANCE.onUnzipped(editionId, result);
                        }
                    }
                });
            }
        });
    }

    // The file a system download goes to; null while the system does not know it yet.
    private static File getLocalFile(Cursor cursor) {
        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        return localUri == null ? null : new File(Uri.parse(localUri).getPath());
    }

    private DownloadManager getManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
