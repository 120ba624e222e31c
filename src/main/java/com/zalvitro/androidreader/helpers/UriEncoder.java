package com.zalvitro.androidreader.helpers;

import android.net.Uri;

// Utility class to URL-encode strings.
public final class UriEncoder {

    public static String encode(String urlString) {
        // The second argument lists characters to leave unescaped. Uri.encode always encodes as
        // UTF-8.
        return Uri.encode(urlString, "UTF-8");
    }

}
