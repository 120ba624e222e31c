/*
 * Builds the configuration object by running the bundled configValues.js script in Rhino and
 * reading its globalConfigValues variable back through JSON.stringify. The resulting JSON is
 * parsed and then extended by applyServerUrls with endpoint URLs chosen from the "server" setting.
 * A missing asset, a script error, a non-string result or unparsable JSON each yields an empty
 * JSONObject without URLs.
 */
package com.zalvitro.androidreader.helpers;

import com.zalvitro.androidreader.Reader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

public class ConfigValuesLoader {

    public static JSONObject loadConfigValues() {
        JSONObject target = new JSONObject();

        String configValuesData = Reader.getStorageHelper().readAsset("content/resources/configValues.js");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(configValuesData)) {
            // runScript returns null on a script error, and the instanceof check below rejects
            // null as well as any non-string result.
            Object configOutput = runScript(configValuesData);

            if (configOutput instanceof String) {
                String jsonData = (String)configOutput;
                try {
                    target = new JSONObject(new JSONTokener(jsonData));
                } catch (JSONException e) {
                    // Returns before applyServerUrls, so a parse failure adds no URLs.
                    return target;
                }
                applyServerUrls(target);
                return target;
            }

        }
        return target;
    }

    private static Object runScript(String script) {
        String scriptName = "configValues";
        Context context = Context.enter();
        // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which the
        // Android runtime cannot load.
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();
            // The config script must run first so that globalConfigValues exists in the scope
            // shared with the stringify call.
            context.evaluateString(scope, script, scriptName, 0, null);
            String convertScript = "JSON.stringify(globalConfigValues);";
            return context.evaluateString(scope, convertScript, "JsonStringify", 0, null);
        } catch (RhinoException e) {
        } finally {
            // exit is paired with enter in finally, so the thread's Rhino context is released even
            // after an error.
            Context.exit();
        }
        return null;
    }

    /**
     * "quad" and "live" select fixed hosts and a fixed prefix. Any other server value reads
     * serverBaseUrl, publisherName and onlineEditionHost from the config, and each value that is
     * absent falls back to the "live" default. isPreview chooses between the two hosts when no
     * host is given.
     */
    private static void applyServerUrls(JSONObject config) {
        // Populate config with secure base urls.
        final String serverPublisherUrl;
        String repoFilesPrefix;
        String onlineEditionHost;

        final String server = config.optString("server");
        final boolean isPreview = config.optBoolean("isPreview");

        if ("quad".equals(server)) {
            serverPublisherUrl = "https://www.partner-site.example/";
            repoFilesPrefix = "Publisher/";
            onlineEditionHost = isPreview ? "filestore.partner-site.example" : "content.partner-site.example";
        } else if ("live".equals(server)) {
            serverPublisherUrl = "https://publisher.vendor-site.example/";
            repoFilesPrefix = "Vendor/";
            onlineEditionHost = isPreview ? "staging.vendor-site.example" : "content.vendor-site.example";
        } else {
            String serverBaseUrl = config.optString("serverBaseUrl", null);
            String publisherName = config.optString("publisherName", null);
            serverPublisherUrl = serverBaseUrl != null ? serverBaseUrl : "https://publisher.vendor-site.example/";
            repoFilesPrefix = publisherName != null ? publisherName : "Vendor/";
            String host = config.optString("onlineEditionHost", null);
            onlineEditionHost = (host != null) ? host : (isPreview ? "staging.vendor-site.example" : "content.vendor-site.example");
        }

        // Every endpoint below is this base followed by a fixed path. With server "live", for
        // example, the prefix part is "Vendor/".
        String baseUrl = serverPublisherUrl + repoFilesPrefix;
        try {
            // The "{0}" placeholder is stored literally in the value. Each put overwrites any
            // value the script set for that key.
            config.put("authenticationUrl", baseUrl + "jsonServices/wrapperAppsEditionList{0}");
            config.put("connectivityBaseUrl", baseUrl + "jsonServices/connectivityTest");
            config.put("notificationsRegistrationUrl", baseUrl + "readerApi/registerForGoogleNotifications/1.0/");
            config.put("resetPasswordUrl", baseUrl + "jsonServices/sendPasswordReminder");
            config.put("verifyPurchasesUrl", baseUrl + "jsonServices/android/redeemPurchase");
            config.put("onlineEditionHost", onlineEditionHost);

        } catch (JSONException e) {}
    }

}
