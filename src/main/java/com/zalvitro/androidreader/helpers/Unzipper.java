/*
 * Measures and extracts zip archives with zip4j. getUncompressedSize adds up the uncompressed
 * sizes listed in the archive's headers. extract runs zip4j's extraction on its own thread and
 * polls its progress monitor, passing the percentage to the listener and stopping once the
 * listener reports cancellation.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Unzipper {
    public interface ProgressListener {
        void onProgress(int percentDone);
        boolean isCancelled();
    }

    public Unzipper(Context context) { }

    public long getUncompressedSize(File zipFile) throws net.lingala.zip4j.exception.ZipException {
        long uncompressedSize = 0;
        net.lingala.zip4j.core.ZipFile zipReader = new net.lingala.zip4j.core.ZipFile(zipFile);
        for (net.lingala.zip4j.model.FileHeader header : (List<net.lingala.zip4j.model.FileHeader>) zipReader.getFileHeaders()) {
            uncompressedSize += header.getUncompressedSize();
        }
        return uncompressedSize;
    }

    // Returns false if the extraction was cancelled, true once it has finished.
    public boolean extract(File zipFile, File outputPath, final ProgressListener progressListener) throws net.lingala.zip4j.exception.ZipException {
        net.lingala.zip4j.core.ZipFile zipReader = new net.lingala.zip4j.core.ZipFile(zipFile.getPath());
        // Makes extractAll return at once, so this thread is free to poll the state and cancel.
        zipReader.setRunInThread(true);
        final net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipReader.getProgressMonitor();
        zipReader.extractAll(outputPath.getPath());

        try {
            while (progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
                if (progressListener.isCancelled()) {
                    progressMonitor.cancelAllTasks();
                    return false;
                }
                progressListener.onProgress(progressMonitor.getPercentDone());
                // Progress is reported at most every three seconds, and cancellation is noticed
                // only at the next check; files already extracted stay in outputPath.
                Thread.sleep(3000);
            }
        } catch (InterruptedException ex) {
            Log.e("Unzipper", "Zip interrupted");
            throw new net.lingala.zip4j.exception.ZipException(ex);
        }

        // Reached once the monitor leaves the busy state; an error result is rethrown with the
        // cause zip4j recorded.
        boolean zipSucceeded = progressMonitor.getResult() != net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR;
        if (!zipSucceeded) {
            throw new net.lingala.zip4j.exception.ZipException(progressMonitor.getException());
        }

        return true;
    }
}
