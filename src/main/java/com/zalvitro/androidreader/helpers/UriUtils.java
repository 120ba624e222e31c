package com.zalvitro.androidreader.helpers;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

// Utility methods for working with URIs.
public class UriUtils {

    /**
     * Splits on "?", so only the text between the first and second "?" is treated as the query. A
     * "#fragment" stays attached to the last value. Example: "p?x=1&y=2" with {"x"} gives "p?y=2",
     * and removing every key leaves "p".
     */
    public static String removeQueryParams(String uri, Set<String> params) {
        String[] strings = uri.split("\\?");
        if (strings.length > 1) {
            String query = strings[1];
            List<String> queryItems = new ArrayList<>(Arrays.asList(query.split("&")));
            for (ListIterator<String> iterator = queryItems.listIterator(); iterator.hasNext();){
                String paramKVPair = iterator.next();
                String paramKey = paramKVPair.split("=")[0];
                if (params.contains(paramKey)) {
                    iterator.remove();
                }
            }
            uri = strings[0];
            if (!queryItems.isEmpty()) {
                uri += "?" + org.apache.commons.lang3.StringUtils.join(queryItems, "&");
            }
        }
        return uri;
    }

    public static boolean isOnlineEditionUrl(String urlString) {
        return isOnlineEditionHost(Uri.parse(urlString));
    }

    private static boolean isInAppBrowserUri(Uri uri) {
        Set<String> params = null;
        boolean isInAppBrowser = false;
        if (uri.getQuery() != null) {
            params = uri.getQueryParameterNames();
            // Only the first yuduBrowser value is checked, and its case is ignored.
            isInAppBrowser = params.contains("yuduBrowser") && uri.getQueryParameter("yuduBrowser").equalsIgnoreCase("inapp");
        }
        return isInAppBrowser;
    }

    public static boolean isWebOrInAppUrl(String urlString) {
        Uri uri;
        try {
            // Decodes before parsing, so a percent-encoded scheme or query still matches.
            // Malformed escapes or a null input count as false.
            uri = Uri.parse(UrlDecoder.decode(urlString));
        } catch (UnsupportedOperationException | IllegalArgumentException | NullPointerException exception) {
            return false;
        }
        return isHttpUri(uri) || isInAppBrowserUri(uri);
    }

    public static boolean opensExternally(String urlString) {
        Uri uri = Uri.parse(urlString);
        // Obtain set of query parameters.
        Set<String> params;
        try {
            // Throws for opaque URIs such as "mailto:x", which are treated as not opening
            // externally.
            params = uri.getQueryParameterNames();
        } catch (UnsupportedOperationException exception) {
            return false;
        }
        // openExternally takes precedence over yuduBrowser. Any openExternally value other than
        // "true" (in any case) gives false.
        if (params.contains("openExternally")) {
            // If URL contains 'openExternally' query parameter, set value to that parameter.
            return Boolean.parseBoolean(uri.getQueryParameter("openExternally"));
        } else if (params.contains("yuduBrowser")) {
            return uri.getQueryParameter("yuduBrowser").equalsIgnoreCase("system");
        } else {
            return false;
        }
    }

    private static boolean isOnlineEditionHost(Uri uri) {
        String host = uri.getHost();
        // Exact, case-insensitive host match, so subdomains do not count. An unset config value
        // means no URL matches.
        String onlineHost = ConfigValues.getString("onlineEditionHost");
        return host != null && onlineHost != null && host.equalsIgnoreCase(onlineHost);
    }

    /**
     * Any non-http(s) URI, including a relative link with no scheme, counts as internal.
     */
    public static boolean isInternalLink(Uri uri) {
        return !isHttpUri(uri) || isOnlineEditionHost(uri);
    }

    public static boolean isPdfUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        int index = path.lastIndexOf(".");
        // Only the path is checked, so queries and fragments don't interfere. The match is
        // case-sensitive, so ".PDF" fails.
        return index >= 0 && path.substring(index).equals(".pdf");
    }

    // Adds or modifies the given query parameter in the given Uri. If a parameter already exists
    // with that name,
    // its associated value is overwritten.
    public static String setQueryParameter(String uriString, String key, String value) {
        Uri uri = Uri.parse(uriString);
        // When the key already exists, the query is rebuilt with each name keeping only its first
        // value, in order of first appearance. Example: "p?a=1&b=2" with a=9 gives "p?a=9&b=2".
        // Opaque URIs such as "mailto:x" throw here.
        Set<String> keys = uri.getQueryParameterNames();
        Uri.Builder builder;
        if (keys.contains(key)) {
            builder = uri.buildUpon().clearQuery();
            String curValue;
            for (String curKey : keys) {
                curValue = curKey.equals(key) ? value : uri.getQueryParameter(curKey);
                builder.appendQueryParameter(curKey, curValue);
            }
        } else {
            builder = uri.buildUpon();
            builder.appendQueryParameter(key, value);
        }
        return builder.build().toString();
    }

    // Check that the URI has an http/https scheme.
    private static boolean isHttpUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    // Resolve the specific value to use from the given value map based on the view parameter in the
    // URI. If the view parameter is
    // not set, default to using the default view. If the view parameter is set, but there is no
    // key matching that view in the value map,
    // default to using the default view as well.
    public static int resolveViewValue(String uri, String defaultViewKey, org.apache.commons.collections4.BidiMap<String, Integer> viewValues) {
        Uri parsedUri = Uri.parse(uri);
        String view = parsedUri.getQueryParameter("view");
        // View names are matched case-sensitively. Unknown or missing views fall back to
        // defaultViewKey.
        if (view == null || !viewValues.containsKey(view)) {
            return viewValues.get(defaultViewKey);
        } else {
            return viewValues.get(view);
        }
    }

    // Returns the value of the given query parameter, or null if it is not present.
    public static String getQueryParameter(String uriString, String key) {
        Uri uri = Uri.parse(uriString);
        return uri.getQueryParameter(key);
    }

    // Adds a random cache buster the to given Url unless one is already present in which case we
    // just update it to another
    // random value to guarantee that it does not match. This is used on resources that are supposed
    // to be dynamic.
    public static String withCacheBuster(String uri) {
        // 11 random alphanumeric characters, for example encCacheRand=a8Kz03QpLm1, so repeated
        // calls almost never produce the same URL.
        return UriUtils.setQueryParameter(uri, "encCacheRand", org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(11));
    }


}
