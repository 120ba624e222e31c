/*
 * Robolectric tests that play the web app against BaseActivity by handing each command or link
 * straight to a web view's client. After each one the test reads the javascript: URL that view
 * last loaded, the intents the activity started, the toolbar, the drawer or the current fragment.
 * ConfigValues and StringValues hold static state, so they are filled before each activity is
 * built and cleared after every test. Shadow web views do not track page history, so tests push
 * entries by hand wherever the code reads the current URL. The helpers strip and called turn a
 * guarded javascript: URL back into the bare call it wraps.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import air.com.yudu.ReaderAIR3118732.R;

import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.StringValues;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppCommandsTest {
    /**
     * Two categories with English as the default, reused by the category and edition list tests.
     */
    static final String CATS = "[{\"code\":\"en\",\"name\":\"English\",\"default\":true},{\"code\":\"fr\",\"name\":\"French\"}]";
    BaseActivity activity;

    @Before
    public void start() throws Exception {
        // These are set before buildActivity so the activity reads them when it starts. The help
        // page title, the edition host and the combined downloads toggle checked below all come
        // from here.
        ConfigValues.setValues(new JSONObject("{\"help-page\":\"help.html\",\"onlineEditionHost\":\"ed.test\","
                + "\"enableCombinedDownloadsView\":true,\"isPreview\":false}"));
        StringValues.setValues(new JSONObject("{\"toolbar.title.help-page\":\"Help\",\"toolbar.title.editions-page\":\"Editions\","
                + "\"native.sendToIntent.chooser.title\":\"Send\"}"));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        idle();
    }

    @After
    public void reset() {
        ConfigValues.setValues(null);
        StringValues.setValues(null);
    }

    static void idle() {
        // Advances the paused main looper's clock by one second, running every task due within
        // that time, not only those due now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    WebView main() {
        // The main and in-app browser fragments both hold a view with id main_web_view, so each
        // lookup starts from its own fragment's view.
        return activity.mainFragment.getView().findViewById(R.id.main_web_view);
    }

    WebView side() {
        return activity.findViewById(R.id.side_web_view);
    }

    WebView browser() {
        return activity.inAppBrowserFragment.getView().findViewById(R.id.main_web_view);
    }

    static boolean send(WebView from, String url) {
        // True means the app took the URL itself; false leaves the load to the WebView, as the bad
        // percent escape in linksOpenMailDialerAndInAppBrowser shows.
        boolean handled = shadowOf(from).getWebViewClient().shouldOverrideUrlLoading(from, url);
        idle();
        return handled;
    }

    /** Runs the posted tasks one by one and gives the JavaScript calls the view was told to make. */
    static List<String> calls(WebView v) {
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String before = shadowOf(v).getLastLoadedUrl();
        // Only changes are recorded, so two tasks in a row that load the same URL count once. The
        // loop stops when no task is due now, which leaves delayed tasks queued.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowOf(v).getLastLoadedUrl();
            if (!now.equals(before)) {
                seen.add(strip(now));
            }
            before = now;
        }
        return seen;
    }

    static String strip(String u) {
        // Keeps the text between the first brace and the closing ";}". For example, "javascript:if
        // (window.A && window.A.b) {A.b(1);}" gives "A.b(1)". The guard holds no brace, so the
        // first one opens the call.
        return u.substring(u.indexOf('{') + 1, u.length() - 2);
    }

    /** The JavaScript call inside the last guarded javascript: url the view loaded. */
    static String called(WebView v) {
        return strip(shadowOf(v).getLastLoadedUrl());
    }

    /** A real WebView keeps its page url across javascript: loads; Robolectric's does not. */
    void categories(String json) {
        // Without this entry the main view reports no edition list page, and
        // categoryIsKeptByNameElseDefaultedAndIgnoredOffTheList shows that the spinner then stays
        // hidden.
        shadowOf(main()).pushEntryToHistory("file:///android_asset/content/editionList.html");
        send(side(), "yudu:categories:" + Uri.encode(json));
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Lets the drawer's animation finish (Robolectric does not draw, which drives it). */
    boolean drawerOpen() {
        idle();
        activity.getDrawerLayout().computeScroll();
        // The second idle runs whatever the settle step posted, before the drawer state is read.
        idle();
        return activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT);
    }

    int toolbar() {
        return activity.findViewById(R.id.toolbar).getVisibility();
    }

    Intent started() {
        // Robolectric hands back the most recently started intent and removes it, giving null once
        // none are left; the calendar test therefore reads its second event first.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void commandsAreAcknowledgedToTheirViewAndUnknownOnesSwallowed() {
        // An unknown command is still taken (true) and acknowledged with sendNextQueuedCommand on
        // the view that sent it.
        assertTrue(send(main(), "yudu:noSuchCommand"));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", called(main()));
        assertTrue(send(side(), "yudu:noSuch:command"));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", called(side()));
        // Multipart fields are id, chunk index, chunk count and text. These two chunks join to
        // "yudu%3AgoCategory%3Anews", which decodes to a goCategory command for the side view.
        send(side(), "yudu:multipart:1:0:2:yudu%3AgoCate");
        send(side(), "yudu:multipart:1:1:2:gory%3Anews");
        assertEquals("AppApi.magicLinks.goCategory(\"news\")", called(side()));
    }

    @Test
    public void multipartWaitsForEveryChunkInAnyOrderAndFreesItsId() {
        // The encoded command is 24 characters long. Cutting at 10 and 20 gives "yudu%3AgoC",
        // "ategory%3A" and "news", so no escape is split between chunks.
        String cmd = Uri.encode("yudu:goCategory:news");
        send(side(), "yudu:multipart:7:2:3:" + cmd.substring(20));
        // Chunk 1 is still missing, so only the acknowledgement comes back.
        send(side(), "yudu:multipart:7:0:3:" + cmd.substring(0, 10));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", called(side()));
        send(side(), "yudu:multipart:7:1:3:" + cmd.substring(10, 20));
        assertEquals("AppApi.magicLinks.goCategory(\"news\")", called(side()));
        // Id 7 is reused with a new count of 2 and a single chunk, and this yields only the
        // acknowledgement, so the completed chunks of the first message were not kept under that
        // id.
        send(side(), "yudu:multipart:7:0:2:" + cmd.substring(0, 10));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", called(side()));
    }

    @Test
    public void navigationShowsPagesOpensEditionsAndForwardsToSideView() {
        send(side(), "yudu:goURI:help.html");
        assertEquals("file:///android_asset/content/help.html", shadowOf(main()).getLastLoadedUrl());
        assertFalse(drawerOpen());
        assertEquals("Help", title());
        // reloadMain turns the JSON object into a query string on the current page, so {"q":"1"}
        // gives ?q=1.
        send(side(), "yudu:reloadMain:" + Uri.encode("{\"q\":\"1\"}"));
        assertEquals("file:///android_asset/content/help.html?q=1", shadowOf(main()).getLastLoadedUrl());
        // Links on the configured onlineEditionHost, ed.test here, hide the toolbar. A link to any
        // other host shows it again with the title "Reader".
        send(side(), "yudu:goWeb:" + Uri.encode("https://ed.test/e/1"));
        assertEquals("https://ed.test/e/1", shadowOf(main()).getLastLoadedUrl());
        assertEquals(View.GONE, toolbar());
        send(side(), "yudu:goWeb:" + Uri.encode("https://other.test/p"));
        assertEquals(View.VISIBLE, toolbar());
        assertEquals("Reader", title());
        send(side(), "yudu:goURI:editionList.html");
        assertEquals("Editions", title());
        send(side(), "yudu:showSideWebView");
        assertTrue(drawerOpen());
        send(side(), "yudu:hideSideWebView");
        assertFalse(drawerOpen());
        // Magic-link commands are passed back to the side view as AppApi.magicLinks calls. Missing
        // fields are filled with "" and "acquirable", as goEdition:12:3 shows, and goLatestEdition
        // drops its first field.
        send(side(), "yudu:goHome");
        assertEquals("AppApi.magicLinks.goHome()", called(side()));
        send(side(), "yudu:goEdition:12:3");
        assertEquals("AppApi.magicLinks.goEdition(12,3,\"\",\"acquirable\")", called(side()));
        send(side(), "yudu:goLatestEdition:pub:12");
        assertEquals("AppApi.magicLinks.goLatestEdition(12,\"\",\"acquirable\")", called(side()));
        // latestEdition from the side view is handed to the main view as setLatestEdition.
        send(side(), "yudu:latestEdition:42");
        assertEquals("setLatestEdition(42)", called(main()));
    }

    @Test
    public void linksOpenMailDialerAndInAppBrowser() {
        // A mailto link is wrapped in a chooser titled with the
        // "native.sendToIntent.chooser.title" string.
        send(main(), "mailto:x@y.test");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        send(main(), "tel:123");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        // Other web links open in the in-app browser fragment, whose web view loads them.
        send(main(), "https://x.test/page");
        assertEquals("https://x.test/page", shadowOf(browser()).getLastLoadedUrl());
        // "%of" is not a valid percent escape, and the client returns false for this URL.
        assertFalse(send(main(), "https://x.test/100%off"));
    }

    @Test
    public void linksGoToSystemBrowserPdfViewerEditionOrArticleAsAsked() {
        // Either query flag, or an openInBrowser command, starts an activity with the URL as its
        // data instead of loading it in the app.
        send(main(), "https://x.test/a?openExternally=true");
        assertEquals("https://x.test/a?openExternally=true", started().getDataString());
        send(main(), "https://x.test/a?yuduBrowser=system");
        assertEquals("https://x.test/a?yuduBrowser=system", started().getDataString());
        send(main(), "yudu:openInBrowser:" + Uri.encode("https://x.test/b"));
        assertEquals("https://x.test/b", started().getDataString());
        // PDF links load in the in-app browser through the bundled pdf.js viewer, with the encoded
        // link as its file parameter.
        send(main(), "https://x.test/doc.pdf");
        assertEquals("file:///android_asset/content/pdfjs/web/viewer.html?file=" + Uri.encode("https://x.test/doc.pdf"),
                shadowOf(browser()).getLastLoadedUrl());
        send(main(), "yudu:openInAppBrowser:" + Uri.encode("https://x.test/c"));
        assertEquals("https://x.test/c", shadowOf(browser()).getLastLoadedUrl());
        send(main(), "https://ed.test/e/2");
        assertEquals("https://ed.test/e/2", shadowOf(main()).getLastLoadedUrl());
        assertEquals(View.GONE, toolbar());
        // From the side view, openExternalUrl is answered with a call back into that view, and
        // openInArticleFragment switches fragments. The null check after them shows that nothing
        // since the openInBrowser link started an activity.
        send(side(), "yudu:openExternalUrl:https://x.test/d");
        assertEquals("AppApi.utils.openExternalUrl(\"https://x.test/d\")", called(side()));
        send(side(), "yudu:openInArticleFragment:" + Uri.encode("file:///a.html"));
        assertEquals(activity.articleFragment, activity.currentFragment);
        assertNull(started());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // nothing resolves, so dialling fails and the app shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        send(main(), "tel:123");
        assertEquals("No app can make phone calls.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppBrowserFollowsHistoryAndReturns() {
        send(main(), "https://x.test/1");
        // Opening the browser makes it the current fragment and shows the navigation buttons in
        // the toolbar.
        assertEquals(activity.inAppBrowserFragment, activity.currentFragment);
        View back = activity.findViewById(R.id.toolbar_nav_back_button);
        View forward = activity.findViewById(R.id.toolbar_nav_forward_button);
        View refresh = activity.findViewById(R.id.toolbar_nav_refresh_button);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        WebView b = browser();
        // The shadow web view keeps no history of its own; these two entries give it a page to go
        // back to.
        shadowOf(b).pushEntryToHistory("https://x.test/1");
        shadowOf(b).pushEntryToHistory("https://x.test/2");
        // A plain link inside the in-app browser is left to that web view to load. onPageFinished
        // is what updates the back and forward buttons.
        assertFalse(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, "https://x.test/2"));
        shadowOf(b).getWebViewClient().onPageFinished(b, "https://x.test/2");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // Back moves to the first entry, where back is disabled; forward then returns to the
        // second page.
        back.performClick();
        assertFalse(back.isEnabled());
        forward.performClick();
        assertEquals("https://x.test/2", b.getUrl());
        // The open-externally button starts an activity with the browser's current URL.
        activity.findViewById(R.id.toolbar_nav_open_externally_button).performClick();
        assertEquals("https://x.test/2", started().getDataString());
        refresh.performClick();
        assertEquals(1, shadowOf(b).getReloadInvocations());
        // Done closes the browser, returns to the main fragment and hides the navigation buttons
        // again.
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertEquals(activity.mainFragment, activity.currentFragment);
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void pdfOpenedInsideTheBrowserIsInternalAndBackStillReturns() {
        // The drawer starts open, as backKeyClosesDrawerEditionArticleSettingsPurchaseInOrder
        // shows, so it is shut first to let the back press reach the browser.
        send(side(), "yudu:hideSideWebView");
        assertFalse(drawerOpen());
        send(main(), "https://x.test/1");
        // Inside the browser the client takes a PDF link and shows it in the bundled viewer. That
        // page counts as internal, so the open-externally button starts nothing.
        assertTrue(send(browser(), "https://x.test/doc.pdf"));
        activity.findViewById(R.id.toolbar_nav_open_externally_button).performClick();
        assertNull(started());
        // Back from the browser returns to the main fragment and drops the browser fragment.
        activity.onBackPressed();
        idle();
        assertEquals(activity.mainFragment, activity.currentFragment);
        assertNull(activity.inAppBrowserFragment);
    }

    @Test
    public void calendarLinkStartsOneInsertPerEvent() throws Exception {
        // Port 0 lets the system pick a free port. The feed holds two events. The first is in the
        // custom zone "Zone" at +0100 with start, end, summary, description, location and UID. The
        // second has only a UTC start and a summary.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/e.ics", x -> {
            byte[] body = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:t\r\n"
                    + "BEGIN:VTIMEZONE\r\nTZID:Zone\r\nBEGIN:STANDARD\r\nDTSTART:19700101T000000\r\n"
                    + "TZOFFSETFROM:+0100\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n"
                    + "BEGIN:VEVENT\r\nUID:u1\r\nDTSTART;TZID=Zone:20240102T100000\r\nDTEND;TZID=Zone:20240102T110000\r\n"
                    + "SUMMARY:Launch\r\nDESCRIPTION:Talk\r\nLOCATION:Hall\r\nEND:VEVENT\r\n"
                    + "BEGIN:VEVENT\r\nDTSTART:20240103T100000Z\r\nSUMMARY:Two\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            // Runs AsyncTask background work inline, so the download and parsing finish inside
            // send.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            send(main(), "http://127.0.0.1:" + server.getAddress().getPort() + "/e.ics");
            // Each event starts its own insert activity; the later one comes back first, so the
            // second event is read before the first.
            assertEquals("Two", started().getStringExtra("title"));
            Intent first = started();
            assertEquals(Intent.ACTION_INSERT, first.getAction());
            // Start and end are 10:00 and 11:00 in "Zone", which with its +0100 offset are 09:00
            // and 10:00 UTC. The two millisecond values differ by 3,600,000, one hour.
            assertEquals(1704186000000L, first.getLongExtra("beginTime", 0));
            assertEquals(1704189600000L, first.getLongExtra("endTime", 0));
            assertEquals("Zone", first.getStringExtra("eventTimezone"));
            assertEquals("Launch", first.getStringExtra("title"));
            assertEquals("Talk", first.getStringExtra("description"));
            assertEquals("Hall", first.getStringExtra("eventLocation"));
            // "uid2445" is the calendar provider's UID_2445 column.
            assertEquals("u1", first.getStringExtra("uid2445"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void calendarFetchFailureStartsNothing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fetch from port 1 on the local host is expected to fail, and then no calendar
        // activity starts.
        send(main(), "http://127.0.0.1:1/e.ics");
        assertNull(started());
    }

    @Test
    public void editionListAndCategoriesReachTheMainViewAndSpinner() {
        send(side(), "yudu:goURI:editionList.html");
        send(side(), "yudu:editionList:" + Uri.encode("[1]"));
        // The arguments are the list encoded again ("[1]" is %5B1%5D, and its % becomes %25), an
        // encoded "{}" payload, a numeric token, chunk index 0 and chunk count 1.
        assertTrue(called(main()).matches("AppApi.editionList\\(\"%255B1%255D\",\"%257B%257D\",\\d+,0,1\\)"));
        // Once categories arrive, the spinner shows and the default category is both selected and
        // reported to the main view. selectCategory then moves both to French.
        categories(CATS);
        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("English", spinner.getSelectedItem());
        assertEquals("AppApi.nativeSelectCategory(\"en\",false)", called(main()));
        send(side(), "yudu:selectCategory:fr");
        assertEquals("French", spinner.getSelectedItem());
        assertEquals("AppApi.nativeSelectCategory(\"fr\",false)", called(main()));
    }

    @Test
    public void editionListChunkIsCutBeforeASplitEscape() {
        send(side(), "yudu:goURI:editionList.html");
        // 899999 letters are followed by a raw "{" that encodes to the three-character %7B. The
        // first chunk ends after the letters, so the escape moves whole into the second chunk.
        String big = new String(new char[899999]).replace('\0', 'a');
        // This is called without the idle in send, so calls() can step through the posted tasks
        // and catch each javascript: URL before the next one replaces it.
        shadowOf(side()).getWebViewClient().shouldOverrideUrlLoading(side(), "yudu:editionList:" + big + "{:x:" + Uri.encode(CATS));
        List<String> chunks = calls(main());
        // The token is the third argument; the letters hold no comma, so split finds it.
        String token = chunks.get(0).split(",")[2];
        // Both chunks share the token and give their index and the count 2, and only the first
        // carries the second payload. The categories after "x" follow in their own categoriesList
        // call.
        assertEquals("AppApi.editionList(\"" + big + "\",\"%257B%257D\"," + token + ",0,2)", chunks.get(0));
        assertEquals("AppApi.editionList(\"%7B\",\"\"," + token + ",1,2)", chunks.get(1));
        assertEquals("AppApi.categoriesList(" + Uri.encode(CATS) + ")", chunks.get(2));
    }

    @Test
    public void categoryIsKeptByNameElseDefaultedAndIgnoredOffTheList() {
        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        // The main view is not showing the edition list, so the categories and the selection leave
        // the spinner hidden.
        send(side(), "yudu:categories:" + Uri.encode(CATS));
        send(side(), "yudu:selectCategory:fr");
        assertEquals(View.GONE, spinner.getVisibility());
        send(side(), "yudu:goURI:editionList.html");
        categories(CATS);
        send(side(), "yudu:selectCategory:fr");
        // Adding German in front moves French to index 2, yet French stays selected, so the choice
        // is not kept by its position.
        categories("[{\"code\":\"de\",\"name\":\"German\"}," + CATS.substring(1));
        assertEquals("French", spinner.getSelectedItem());
        // When the list no longer holds the selected category, the entry marked default is chosen.
        categories("[{\"code\":\"de\",\"name\":\"German\"},{\"code\":\"it\",\"name\":\"Italian\",\"default\":true}]");
        assertEquals("Italian", spinner.getSelectedItem());
        // A broken list is ignored: the spinner keeps German and Italian, and picking index 0
        // reports "de".
        categories("[{\"code\":");
        spinner.setSelection(0);
        idle();
        assertEquals("AppApi.nativeSelectCategory(\"de\",false)", called(main()));
    }

    @Test
    public void downloadsToggleShowsTheAskedViewAndSendsTaps() {
        // With enableCombinedDownloadsView set, the downloadsOnly page shows the toggle with the
        // entry for view=downloaded selected. Tapping the other entry asks the main view for
        // "owned".
        send(side(), "yudu:goURI:" + Uri.encode("editionList.html?downloadsOnly=true&view=downloaded"));
        ViewGroup toggle = activity.findViewById(R.id.combined_downloads_button_group);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.getChildAt(1).isSelected());
        toggle.getChildAt(0).performClick();
        idle();
        assertEquals("AppApi.goToCombinedDownloads(\"owned\")", called(main()));
    }

    @Test
    public void backKeyClosesDrawerEditionArticleSettingsPurchaseInOrder() {
        // The drawer starts open, so the first back press only closes it.
        activity.onBackPressed();
        assertFalse(drawerOpen());
        send(side(), "yudu:goURI:editionList.html");
        send(side(), "yudu:latestEdition:42");
        send(side(), "yudu:goWeb:" + Uri.encode("https://ed.test/e/1"));
        // Back from an edition page tells the side view the edition closed, reloads the edition
        // list and brings the toolbar back. Once that page finishes, the latest edition 42 sent
        // earlier is given to it again.
        activity.onBackPressed();
        idle();
        assertEquals("AppApi.viewState.closedEdition()", called(side()));
        assertEquals("file:///android_asset/content/editionList.html", shadowOf(main()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, toolbar());
        shadowOf(main()).getWebViewClient().onPageFinished(main(), "file:///android_asset/content/editionList.html");
        idle();
        assertEquals("setLatestEdition(42)", called(main()));
        send(side(), "yudu:openInArticleFragment:" + Uri.encode("file:///a.html"));
        // Back from the article and settings fragments returns to the main fragment, and the
        // article fragment is released.
        activity.onBackPressed();
        idle();
        assertEquals(activity.mainFragment, activity.currentFragment);
        assertNull(activity.articleFragment);
        send(side(), "yudu:goSettings");
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        activity.onBackPressed();
        idle();
        assertEquals(activity.mainFragment, activity.currentFragment);
        // An open purchase view sets the title. Back closes it through the web app without
        // finishing the activity, and only the next back press finishes it.
        send(side(), "yudu:purchaseViewOpened:5:Buy");
        assertEquals("Buy", title());
        activity.onBackPressed();
        idle();
        assertEquals("AppApi.closePurchaseView()", called(main()));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIntentOpensTheEditionInTheSideView() {
        // A launch intent with an editionId extra makes the side view load the wrapper page with
        // that edition in its query.
        activity = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("editionId", "77")).setup().get();
        idle();
        assertEquals("file:///android_asset/content/wrapper/index.html?goToEditionListWithEdition=77",
                shadowOf(side()).getLastLoadedUrl());
    }
}
