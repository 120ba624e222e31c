/*
 * Robolectric tests for the login, session, modal, lock and settings commands, each sent straight
 * to a web view's client. The result is read either as the last javascript: URL a view loaded,
 * compared with the string js() rebuilds, or as the latest dialog Robolectric recorded.
 * ConfigValues and StringValues are static, so they are cleared before each activity is built and
 * after each test. bridge() calls the side view's registered JavaScript interface by reflection to
 * check the values it hands back.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import air.com.yudu.ReaderAIR3118732.R;

import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.StringValues;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The web app's session, dialog and settings commands: the test plays the web app in both web views. */
@RunWith(RobolectricTestRunner.class)
public class WebAppSessionDialogsTest {
    /**
     * Fields after the command name are colon-separated and percent-encoded, as How%3F shows; the
     * checkbox and button labels come last.
     */
    private static final String EDITION_MODAL = "yudu:openEditionModal:Open:How%3F:Remember:Live:Download:Cancel";
    private BaseActivity activity;
    private WebView main;
    private WebView side;

    @Before
    public void setUp() {
        // Clearing first drops any static values an earlier test class left behind.
        reset();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Without a duration, only tasks already due run and delayed ones stay queued.
        ShadowLooper.idleMainLooper();
        main = activity.findViewById(R.id.main_web_view);
        side = activity.findViewById(R.id.side_web_view);
    }

    @After
    public void reset() {
        ConfigValues.setValues(null);
        StringValues.setValues(null);
    }

    private void send(WebView view, String url) {
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        ShadowLooper.idleMainLooper();
    }

    private void pageFinished() {
        Shadows.shadowOf(main).getWebViewClient().onPageFinished(main, "file:///android_asset/content/home.html");
        ShadowLooper.idleMainLooper();
    }

    private static String last(WebView view) {
        return Shadows.shadowOf(view).getLastLoadedUrl();
    }

    /** The guarded call BaseWebViewFragment.callJavascript builds. */
    private static String js(String func, String args) {
        // For example, js("AppApi.session.login", "1") gives "javascript:if (window.AppApi &&
        // window.AppApi.session && window.AppApi.session.login) {AppApi.session.login(1);}".
        StringBuilder guard = new StringBuilder();
        String path = "window";
        for (String part : func.split("\\.")) {
            path += "." + part;
            guard.append(guard.length() == 0 ? "" : " && ").append(path);
        }
        return "javascript:if (" + guard + ") {" + func + "(" + args + ");}";
    }

    /** Robolectric does not draw, so the drawer's slide is finished by hand. */
    private boolean drawerOpen() {
        // One second of looper time lets the drawer's slide start before computeScroll settles it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.getDrawerLayout().computeScroll();
        ShadowLooper.idleMainLooper();
        return activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        // getButton returns the dialog's positive, negative or neutral button, and the idle runs
        // what the click posted.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Object bridge(String method, String... key) throws Exception {
        // The interface is looked up by the name the side view registered. No-argument methods and
        // one-String methods are found separately, and the key array is spread as the call's
        // arguments.
        Object bridge = Shadows.shadowOf(side).getJavascriptInterface("yuduinterface");
        java.lang.reflect.Method m = key.length == 0 ? bridge.getClass().getMethod(method)
                : bridge.getClass().getMethod(method, String.class);
        // setAccessible lets reflection call the method even when the bridge class itself is not
        // public.
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) key);
    }

    @Test
    public void loginBoxOpensOnceAndSendsQuotedValues() {
        // Showing the box closes the drawer, and a second show while it is open keeps the same
        // dialog.
        send(side, "yudu:loginBoxShow:Please%20log%20in:Account:Password:Send%20password:Submit");
        AlertDialog login = dialog();
        assertTrue(login.isShowing());
        assertFalse(drawerOpen());
        send(side, "yudu:loginBoxShow:Again:A:P:S:T");
        assertSame(login, dialog());

        ((EditText) login.findViewById(R.id.usernameField)).setText("me\"x@y");
        ((EditText) login.findViewById(R.id.passwordField)).setText("p%22w");
        // The typed username arrives with its quote backslash-escaped, while the typed password
        // "p%22w" arrives as p%5C%22w.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(js("AppApi.session.login", "\"me\\\"x@y\",\"p%5C%22w\""), last(side));
        // The neutral button sends only the username to resetPassword.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(js("AppApi.session.resetPassword", "\"me\\\"x@y\""), last(side));

        // The trailing flag true shows the status line inside the open dialog.
        send(side, "yudu:loginBoxMessage:Wrong%20password:true");
        TextView status = login.findViewById(R.id.loginStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Wrong password", status.getText().toString());
        send(side, "yudu:loginBoxClose");
        assertFalse(login.isShowing());
    }

    @Test
    public void loginWithoutDialog() throws Exception {
        // From the main view the credentials are decoded and forwarded to the side view's login:
        // me%40x becomes "me@x" and p%22w becomes "p\"w".
        send(main, "yudu:goSubmitCredentials:me%40x:p%22w");
        assertEquals(js("AppApi.session.login", "\"me@x\",\"p\\\"w\""), last(side));
        send(main, "yudu:goForgotPassword:me%40x");
        assertEquals(js("AppApi.session.resetPassword", "\"me@x\""), last(side));
        // With useStaticLoginPage set, a login message goes to the main view's onLoginIssue
        // instead, and the flag false gives the level "info".
        ConfigValues.setValues(new JSONObject("{\"useStaticLoginPage\":true}"));
        send(side, "yudu:loginBoxMessage:Sent:false");
        assertEquals(js("onLoginIssue", "\"Sent\",\"info\""), last(main));
    }

    @Test
    public void sessionIsStoredEncryptedAndGivenBack() throws Exception {
        // Robolectric has no ANDROID_ID, whose bytes salt the cipher; the JVM's PBE takes 8 of them
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        // This flag makes a finished page receive the stored credentials, which is checked after
        // pageFinished below.
        ConfigValues.setValues(new JSONObject("{\"sendUserCredentialsToInAppPages\":true}"));
        // Percent-encoded JSON holding the email me@x and the password pw.
        String session = "%7B%22email%22%3A%22me%40x%22%2C%22password%22%3A%22pw%22%7D";
        send(main, "yudu:sendSessionData:" + session);
        String stored = activity.getSharedPreferences("sessionDataPreferences", 0).getString("sessionData", "");
        // The stored copy must exist and must not contain the email in plain text.
        assertFalse(stored.isEmpty() || stored.contains("me@x"));
        send(side, "yudu:fetchSessionData");
        // Fetching gives the side view the same encoded string that was sent.
        assertEquals(js("AppApi.user.giveSessionData", session), last(side));
        pageFinished();
        assertEquals(js("onUserCredentialsAvailable", "\"me@x\",\"pw\""), last(main));

        send(main, "yudu:removeSessionData");
        send(main, "yudu:fetchSessionData");
        // After removal, a fetch answers the view that asked, here the main view, with no
        // argument.
        assertEquals(js("AppApi.user.giveSessionData", ""), last(main));
        // The remaining commands are relays. A credentials response goes to the main view's
        // superLogin, while superLogin and readerNeedsCredentials from the main view reach the
        // side view.
        send(main, "yudu:readerCredentialsResponse:a:b");
        assertEquals(js("wrapperAction.superLogin", "\"a\",\"b\""), last(main));
        send(main, "yudu:superLogin");
        assertEquals(js("AppApi.session.tryShowLoginUI", "true"), last(side));
        send(main, "yudu:readerNeedsCredentials");
        assertEquals(js("AppApi.session.readerCredentialsRequest", ""), last(side));
    }

    @Test
    public void modalAnswersWithButtonIndex() {
        // The labels after title and text fill the neutral, negative and positive buttons in
        // order. A tap answers with that label's index, so "One" on the negative button gives 1.
        send(side, "yudu:modal:Title:Text:Zero:One:Two");
        assertEquals("Zero", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(js("AppApi.modal.callActionWithIndex", "1"), last(side));
        // A single label goes on the positive button and answers 0.
        send(side, "yudu:modal:Title:Text:Ok");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(js("AppApi.modal.callActionWithIndex", "0"), last(side));
    }

    @Test
    public void editionModalRemembersChoice() {
        send(side, EDITION_MODAL);
        Dialog asked = dialog();
        // Sending the modal again while it shows keeps the same dialog.
        send(side, EDITION_MODAL);
        assertSame(asked, dialog());
        ((CheckBox) asked.findViewById(R.id.checkbox)).setChecked(true);
        // The checkbox is ticked before choosing, and the negative button answers openLive and
        // dismisses the dialog.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(js("AppApi.openEditionModal.openLive", ""), last(side));
        assertFalse(asked.isShowing());

        send(side, "yudu:goHome");
        // Later the same command answers openLive at once, and the latest dialog is still the old
        // one.
        send(side, EDITION_MODAL);
        assertSame(asked, dialog());
        assertEquals(js("AppApi.openEditionModal.openLive", ""), last(side));
    }

    @Test
    public void queuedErrorShowsOnceAndAppLocks() {
        send(main, "yudu:queueErrorMessage:Try%20again");
        // The queued error waits until a main page finishes, then goes to the side view still
        // percent-encoded. After goHome and another finished page, the side view's last call is
        // goHome, so the error was not sent again.
        pageFinished();
        assertEquals(js("AppApi.session.displayErrorMessage", "\"Try%20again\""), last(side));
        send(side, "yudu:goHome");
        pageFinished();
        assertEquals(js("AppApi.magicLinks.goHome", ""), last(side));

        DrawerLayout drawer = activity.getDrawerLayout();
        // Locking hides the toolbar and locks the drawer closed; unlocking restores both.
        send(side, "yudu:setAppLockedState:true");
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        send(side, "yudu:setAppLockedState:false");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    private SettingsFragment openSettings() {
        send(side, "yudu:goSettings");
        // The settings fragment is found by its tag.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settingsFragment");
    }

    @Test
    public void settingsChoiceIsReadByModalAndBridge() throws Exception {
        // usesPhoneView makes the view-opening preference visible, and the titles come from the
        // localised strings.
        ConfigValues.setValues(new JSONObject("{\"usesPhoneView\":true}"));
        StringValues.setValues(new JSONObject("{\"native.settings.editionOpening.title\":\"Opening\","
                + "\"native.settings.editionViewOpening.title\":\"View\"}"));
        SettingsFragment settings = openSettings();
        androidx.preference.ListPreference opening = settings.findPreference("edition_opening_preference");
        Preference view = settings.findPreference("edition_view_opening_preference");
        assertEquals("Opening", opening.getTitle());
        assertEquals("View", view.getTitle());
        assertTrue(view.isVisible());

        // Entry 1 of the opening list stores "download". The untouched view-opening preference
        // reads "prefer_default" through the bridge.
        tapChoice(settings, "Opening", 1); // download
        assertEquals("download", bridge("getPreferenceValue", "editionOpening"));
        assertEquals("prefer_default", bridge("getPreferenceValue", "editionViewOpening"));
        // With "download" chosen, the edition modal command answers download directly.
        send(side, EDITION_MODAL);
        assertEquals(js("AppApi.openEditionModal.download", ""), last(side));

        assertFalse(drawerOpen());
        // Back leaves the settings fragment hidden.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isHidden());
    }

    // Taps the preference titled so on the settings screen, then the entry at that index in its dialog.
    private static void tapChoice(SettingsFragment settings, String title, int index) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = settings.getListView();
        // Only rows the RecyclerView has laid out are searched, so a preference outside them is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position and the id are both the index, and the latest dialog is the list
        // preference's choice dialog.
        entries.performItemClick(entries.getChildAt(index), index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void viewOpeningChoiceNeedsPhoneView() {
        assertFalse(openSettings().findPreference("edition_view_opening_preference").isVisible());
    }

    @Test
    public void configAndStringsReplaceValues() throws Exception {
        // Defaults exist before any configValues command: the home page comes back as
        // content/home.html, and an unknown key returns itself.
        assertEquals("content/home.html", ConfigValues.getStringValue("home-page", true));
        assertEquals("https://publisher.vendor-site.example/Vendor/jsonServices/connectivityTest",
                ConfigValues.getString("connectivityBaseUrl"));
        assertEquals("no-such-key", ConfigValues.getString("no-such-key"));

        send(side, "yudu:configValues:%7B%22home-page%22%3A%22h.html%22%7D");
        // A malformed payload is ignored, so the values from the previous valid command stay;
        // strings behave the same way.
        send(side, "yudu:configValues:%7Bbad");
        assertEquals("h.html", ConfigValues.getString("home-page"));
        send(side, "yudu:localisableStrings:%7B%22msg.error%22%3A%22Error%22%7D");
        send(side, "yudu:localisableStrings:bad");
        assertEquals("Error", StringValues.getString("msg.error"));

        // Device classification is answered to whichever view asked, and this test environment is
        // classed as a phone.
        send(side, "yudu:classifyDevice");
        assertEquals(js("AppApi.device.nativeClassification", "\"phone\""), last(side));
        send(main, "yudu:classifyDevice");
        assertEquals(js("AppApi.device.nativeClassification", "\"phone\""), last(main));
        // The bridge reports version 1 and platform "android", and an unknown preference key gives
        // an empty string.
        assertEquals(1, bridge("getVersion"));
        assertEquals("android", bridge("getPlatform"));
        assertEquals("", bridge("getPreferenceValue", "unknown"));
    }
}
