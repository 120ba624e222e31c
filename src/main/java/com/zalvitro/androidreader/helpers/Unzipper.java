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

    public long getUncompressedSize(File zipFile) throws h.b.a.c.a_2 {
        long uncompressedSize = 0;
        h.b.a.a.b_2 zipReader = new h.b.a.a.b_2(zipFile);
        for (h.b.a.e.f_2 header : (List<h.b.a.e.f_2>) zipReader.a()) {
            uncompressedSize += header.o();
        }
        return uncompressedSize;
    }

    // Returns false if the extraction was cancelled, true once it has finished.
    public boolean extract(File zipFile, File outputPath, final ProgressListener progressListener) throws h.b.a.c.a_2 {
        h.b.a.a.b_2 zipReader = new h.b.a.a.b_2(zipFile.getPath());
        zipReader.a(true);
        final h.b.a.f.a_2 progressMonitor = zipReader.b();
        zipReader.a(outputPath.getPath());

        try {
            // State 1: extraction still busy.
            while (progressMonitor.f() == 1) {
                if (progressListener.isCancelled()) {
                    progressMonitor.a();
                    return false;
                }
                progressListener.onProgress(progressMonitor.d());
                Thread.sleep(3000);
            }
        } catch (InterruptedException ex) {
            Log.e("Unzipper", "Zip interrupted");
            throw new h.b.a.c.a_2(ex);
        }

        // Result 2: extraction failed.
        boolean zipSucceeded = progressMonitor.e() != 2;
        if (!zipSucceeded) {
            throw new h.b.a.c.a_2(progressMonitor.c());
        }

        return true;
    }
}
