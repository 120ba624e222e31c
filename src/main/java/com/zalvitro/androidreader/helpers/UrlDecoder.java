/*
 * Decodes URL-encoded text as UTF-8, turning '+' into a space, and returns "" instead of throwing
 * when the encoding is unsupported. Malformed % escapes still throw IllegalArgumentException,
 * which isWebOrInAppUrl catches.
 */
package com.zalvitro.androidreader.helpers;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Utility class to decode URL-encoded strings.
public final class UrlDecoder {

    public static String decode(String urlString) {
        String decodedString = "";
        try {
            decodedString = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("UrlDecoder", "Could not decode URL-encoded string: ", e);
        }
        return decodedString;
    }

    /**
     * Keeps the input's order and length and decodes each entry on its own.
     */
    public static String[] decodeAll(String[] urlStrings) {
        String[] results = new String[urlStrings.length];
        for (int i = 0; i < urlStrings.length; i++) {
            results[i] = decode(urlStrings[i]);
        }
        return results;
    }

}
