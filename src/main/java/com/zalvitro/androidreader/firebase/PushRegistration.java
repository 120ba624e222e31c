/*
 * Holds one push registration: the new token, the session's email and third-party subscriber
 * token, and the values saved after the last accepted upload. The constructor reads both the
 * current session and the stored preferences, shouldRegister compares them, toJson builds the
 * request body, and saveState stores the current values once the server accepts them. Static
 * helpers read the registration URL and read or write the needs-update flag shared with
 * FirebaseHelper.
 */
package com.zalvitro.androidreader.firebase;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.AppPreferences;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.SessionStore;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistration {

    private String token;
    private String username;
    private String appVersion;
    private String subscriberToken;

    private String previousToken;
    private String lastUsername;

    private String lastSubscriberToken;

    private String publication;

    public PushRegistration(String token) {

        AppPreferences prefs = Reader.getAppPreferences();
        SessionStore sessionStore = Reader.getSessionStore();

        // Stored trimmed by saveState, so surrounding whitespace alone never makes the token look
        // changed.
        this.token = token.trim();

        // Falls back to an empty string when no upload has been saved, so any non-empty token then
        // counts as changed.
        this.previousToken = prefs.getString("FirebaseInstanceId", "");
        this.username = sessionStore.getEmail(sessionStore.getSessionData());

        this.lastUsername = prefs.getString("FirebaseLastRecordedUsername", "");

        this.subscriberToken = sessionStore.getThirdPartySubscriberToken(sessionStore.getSessionData());
        this.lastSubscriberToken = prefs.getString("FirebaseLastRecordedSubscriberToken", "");
    }

    /**
     * A result equal to the key itself is treated as unset and gives null, which FirebaseHelper
     * reads as no URL configured.
     */
    public static String getRegistrationUrl() {
        String url = ConfigValues.getStringValue("notificationsRegistrationUrl", true);
        return ("notificationsRegistrationUrl".equals(url) ? null : url);
    }

    public static boolean needsTokenUpdate(){
        return Reader.getAppPreferences().getBoolean("FirebaseInstanceIdTokenNeedsUpdate", false);
    }

    /**
     * Called from toJson, so the publication is read at send time.
     */
    public void loadSettings(){
        this.publication = ConfigValues.getStringValue("publication", true);
        this.appVersion = "11.3.0.0";
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        loadSettings();

        try {
            json.put("token", token);

            if (previousToken != null)
                json.put("previousToken", previousToken);

            json.put("nodeId", publication);

            // The subscriber token takes precedence over the username. At most one of the two is
            // sent, and neither is sent when both are blank.
            if(StringUtils.isNotBlank(subscriberToken))
                json.put("thirdPartySubscriberToken", subscriberToken);

            else if (StringUtils.isNotBlank(username))
                json.put("username", username);

            if (StringUtils.isNotBlank(appVersion))
                json.put("appVersionString", appVersion);

        } catch (JSONException ignore) {
        }

        return json;
    }

    /**
     * True when the token differs from the saved one, or when the token is non-blank and the user
     * or subscriber changed. Example: with the same token, a switch to another account gives a
     * different username, so the result is true; with the same token and the same user, it is
     * false.
     */
    public boolean shouldRegister(){
        boolean subscriberChanged = !username.equals(lastUsername) || !subscriberToken.equals(lastSubscriberToken);
        boolean tokenChanged = !token.equals(previousToken);

        return tokenChanged || (StringUtils.isNotBlank(token) && subscriberChanged);
    }

    /**
     * Call only after the server accepts; these values become the baseline for the next
     * shouldRegister.
     */
    public void saveState() {
        Reader.getAppPreferences().putString("FirebaseInstanceId", token);
        Reader.getAppPreferences().putString("FirebaseLastRecordedUsername", username);
        Reader.getAppPreferences().putString("FirebaseLastRecordedSubscriberToken", subscriberToken);
    }

    /**
     * Set by FirebaseHelper after a failed or unconfigured upload and cleared on success.
     */
    public static void setTokenNeedsUpdate(boolean needsUpdate){
        Reader.getAppPreferences().putBoolean("FirebaseInstanceIdTokenNeedsUpdate", needsUpdate);
    }
}
