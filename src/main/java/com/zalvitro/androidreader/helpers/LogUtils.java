package com.zalvitro.androidreader.helpers;

import android.util.Log;

/**
 * Helper class for {@link Log}. The maximum log message length is 4000 characters,
 * so messages longer than this get split and logged in batches to properly show them all.
 */
@SuppressWarnings({"UtilityClass"})
public final class LogUtils {

    // The message is logged in 4000-character pieces, e.g. 9000 characters produce entries of
    // 4000, 4000 and 1000.
    public static void logError(String tag, String message) {
        // If a message is longer than the maximum allowed length, then break it into chunks and
        // recursively log them.
        if (message.length() > 4000) {
            Log.e(tag, message.substring(0, 4000));
            logError(tag, message.substring(4000));
        } else {
            Log.e(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        // If a message is longer than the maximum allowed length, then break it into chunks and
        // recursively log them.
        if (message.length() > 4000) {
            Log.w(tag, message.substring(0, 4000));
            logWarning(tag, message.substring(4000));
        } else {
            Log.w(tag, message);
        }
    }

    // Intentionally does nothing, so verbose messages are discarded.
    public static void logVerbose(String tag, String message) {
    }
}
