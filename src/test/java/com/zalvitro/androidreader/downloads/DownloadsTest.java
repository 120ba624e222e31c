/*
 * Drives the downloads feature through the activity by handing app-scheme URLs to the side web
 * view's client, as the web page does, and reading back the percent-decoded URL the app loads into
 * that web view. Each test builds one activity with external storage mounted. `arrive` plays the
 * system download service finishing a request: it writes bytes to that request's destination and
 * marks it successful, after which a refresh or looper time lets the app unzip the file or reject
 * it. Assertions check the state JSON reported to the page (queued, unzipped, available, deleted),
 * files on disk, and how many system requests remain. DownloadsManager.INSTANCE and Reader's
 * storage helper are reached statically and outlive a rebuilt activity.
 */
package com.zalvitro.androidreader.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import air.com.yudu.ReaderAIR3118732.R;

import com.zalvitro.androidreader.Await;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String EMAIL = "reader@example.com";

    /**
     * Kept so a test can drive the first activity's lifecycle (pause, stop, start, resume).
     */
    private ActivityController<BaseActivity> controller;
    /**
     * `send` and `side` always talk to this activity, so tests that build a new activity reassign
     * it.
     */
    private BaseActivity activity;

    @Before
    public void startApp() {
        // Set before the activity is built, so storage already reports as mounted while the app
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        // Runs posted main-thread work so startup is finished before the first command is sent.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsOpensCancelsAndDeletesEditions() throws Exception {
        // Queues editions 11 and 12, so two system download requests are pending.
        request(11);
        assertTrue(send("yudu:downloadRequest:" + Uri.encode(json(12))).contains("\"12\":{"));
        assertTrue(side().contains("\"state\":\"queued\""));
        assertEquals(2, system().getRequestCount());

        // Grants purchased access to edition 11 only; its reported entry then carries
        // `accessibility` next to `hasArticles` and `key`.
        send("yudu:persistEditions:false:" + EMAIL + ":false:" + Uri.encode(
                "[{\"editionId\":11,\"needsAccessKey\":false,\"accessibilityType\":\"purchased\"}]"));
        assertTrue(side().contains("\"accessibility\":\"purchased\",\"hasArticles\":true,\"key\":11"));

        // A valid archive for 11 lands and a refresh makes the app notice it; the wait allows up
        // to 15 seconds for a download date to be recorded.
        File zip = arrive(11, zip());
        send("yudu:downloadRefresh");
        Await.until(15000, () -> !DownloadsManager.INSTANCE.getDownloadDate(11).isEmpty());
        // Unzipping sets progress 100 and state unzipped, extracts `html/index.html` and removes
        // the zip; 11's request is gone, so only 12's is left.
        assertTrue(side().contains("\"key\":11,\"liveUrl\":\"https://example.com/live/11\",\"name\":\"Edition 11\",\"progress\":\"100\",\"state\":\"unzipped\""));
        File edition = Reader.getStorageHelper().getEditionDir(11);
        assertTrue(new File(edition, "html/index.html").exists());
        assertFalse(zip.exists());
        assertEquals(1, system().getRequestCount());

        // The page option `{"page":"3"}` and the true flag show up as `page=3`,
        // `hideEditionNavigationArrows` and `openAtStart` in the main fragment's URL; the reply
        // ends in the page's opened callback.
        assertTrue(send("yudu:openDownloadedEdition:11:true:" + EMAIL + ":fixed_layout_view:"
                + Uri.encode("{\"page\":\"3\"}")).endsWith("fixedLayoutViewDownloadOpened(11);}"));
        assertEquals(edition.toURI() + "/html/index.html?isApp=true&hideEditionNavigationArrows=true&page=3&openAtStart=true",
                url(webView("mainFragment")));
        // The article view loads the articles index into the article fragment instead of the main
        // one.
        assertTrue(send("yudu:openDownloadedEdition:11:false:" + EMAIL + ":article_view").endsWith("articleViewDownloadOpened(11);}"));
        assertEquals(edition.toURI() + "/html/htmlArticles/index.html", url(webView("articleFragment")));

        // Cancelling 12 puts it back to available with progress 0 and withdraws its system
        // request. The reported JSON still shows its live URL, while the manager's stored live URL
        // reads empty.
        assertTrue(send("yudu:downloadCancel:12").contains("\"key\":12,\"liveUrl\":\"https://example.com/live/12\",\"name\":\"Edition 12\",\"progress\":\"0\",\"state\":\"available\""));
        assertEquals(0, system().getRequestCount());
        assertEquals("", DownloadsManager.INSTANCE.getLiveUrl(12));

        // Deletion completes asynchronously, so the test waits for the deleted state before
        // checking that the folder is gone and a refresh reports an empty map.
        send("yudu:downloadDelete:11");
        Await.until(15000, () -> side().contains("\"state\":\"deleted\""));
        assertFalse(edition.exists());
        assertTrue(send("yudu:downloadRefresh").endsWith("updateDownloads(\"{}\");}"));
    }

    @Test
    public void editionWithoutAccessOrNotUnzippedDoesNotOpen() {
        request(11);
        String opened = "yudu:openDownloadedEdition:11:false:" + EMAIL + ":fixed_layout_view";
        // With no access record for 11, opening it answers with the cannot-open callback.
        assertTrue(send(opened).endsWith("displayCannotOpenEditionUI(11,true);}"));

        send("yudu:persistEditions:false:" + EMAIL + ":false:" + Uri.encode(
                "[{\"editionId\":11,\"needsAccessKey\":false,\"accessibilityType\":\"purchased\"}]"));
        // Access alone is not enough: 11 was never unzipped, so nothing opens and the main web
        // view stays blank.
        assertFalse(send(opened).contains("Opened"));
        assertEquals("about:blank", url(webView("mainFragment")));
    }

    @Test
    public void brokenZipGoesBackToAvailable() throws Exception {
        request(21);
        // Plain text in place of an archive makes unzipping fail. The edition returns to available
        // with progress 0, with no zip, no edition folder and no pending request left.
        File zip = arrive(21, "not a zip".getBytes());
        send("yudu:downloadRefresh");
        Await.until(15000, () -> side().contains("\"key\":21,\"liveUrl\":\"https://example.com/live/21\",\"name\":\"Edition 21\",\"progress\":\"0\",\"state\":\"available\""));
        assertFalse(zip.exists());
        assertFalse(Reader.getStorageHelper().getEditionDir(21).exists());
        assertEquals(0, system().getRequestCount());
    }

    @Test
    public void downloadsSurviveANewLoad() throws Exception {
        request(13);
        // A fresh activity without the old controller; the queued state and live URL of 13 must
        // still be there.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        send("yudu:getLiveUrl:13");
        // `getLiveUrl` answers into the main web view, not the side one.
        assertTrue(url(webView("mainFragment")).endsWith("storeLiveUrl(\"https://example.com/live/13\");}"));
        assertTrue(send("yudu:downloadRefresh").contains("\"key\":13,\"liveUrl\":\"https://example.com/live/13\",\"name\":\"Edition 13\",\"progress\":\"0\",\"state\":\"queued\""));

        // Overwriting both stored files with empty objects means the next activity starts with no
        // downloads and no access records.
        Reader.getStorageHelper().saveEncodedJson("{}", "downloads.json");
        Reader.getStorageHelper().saveEncodedJson("{}", "accesses.json");
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(send("yudu:downloadRefresh").endsWith("updateDownloads(\"{}\");}"));
    }

    @Test
    public void stoppedAppStopsFollowingDownloadsUntilStartedAgain() throws Exception {
        request(14);
        // While the activity is stopped, a finished download stays QUEUED even after three seconds
        // of looper time.
        controller.pause().stop();
        arrive(14, zip());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(DownloadState.QUEUED, DownloadsManager.INSTANCE.get(14).getState());

        // Once the activity starts and resumes again, the app picks up the finished file and
        // reaches UNZIPPED.
        controller.start().resume();
        Await.until(15000, () -> DownloadsManager.INSTANCE.get(14).getState() == DownloadState.UNZIPPED);
    }

    @Test
    public void finishedThumbnailIsSentAsBase64() throws Exception {
        // A thumbnail request for id 7 also goes through the system download service, so `arrive`
        // can finish it.
        send("yudu:saveThumbnail:7:" + Uri.encode("https://example.com/7.jpg"));
        arrive(7, new byte[] {1, 2, 3});
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The reply carries the base64 text of the three written bytes, followed by a line break.
        assertEquals("javascript:if (window.AppApi && window.AppApi.updateThumbnail) {AppApi.updateThumbnail(\"7\",\"AQID\n\");}",
                url(activity.findViewById(R.id.side_web_view)));
    }

    private void request(long id) {
        // Every request must be answered with a queued state.
        assertTrue(send("yudu:downloadRequest:" + Uri.encode(json(id))).contains("\"state\":\"queued\""));
    }

    private static String json(long id) {
        return "{\"key\":" + id + ",\"name\":\"Edition " + id + "\",\"uri\":\"https://example.com/" + id
                + ".zip\",\"liveUrl\":\"https://example.com/live/" + id + "\",\"hasArticles\":true}";
    }

    // Hands the URL to the side web view's client as the web app does; answers what the side web view was told last.
    private String send(String url) {
        WebView side = activity.findViewById(R.id.side_web_view);
        Shadows.shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side, url);
        // Replies are posted to the main looper, so it is idled before reading the last URL.
        ShadowLooper.idleMainLooper();
        return side();
    }

    private String side() {
        // Replies arrive percent-encoded inside `javascript:` URLs; decoding lets assertions match
        // plain JSON.
        return Uri.decode(url(activity.findViewById(R.id.side_web_view)));
    }

    private static String url(WebView webView) {
        return Shadows.shadowOf(webView).getLastLoadedUrl();
    }

    private WebView webView(String tag) {
        // Fails with a NullPointerException unless a fragment with that tag is attached and has a
        // view.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.main_web_view);
    }

    private ShadowDownloadManager system() {
        // `getRequestCount` on this shadow counts the requests still registered with the
        // activity's download manager.
        return Shadows.shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // Plays the system download service: writes the file where the request for that id points and marks it successful.
    private File arrive(long id, byte[] data) throws IOException {
        // Looks only at ids 0 through 8, enough for the few requests one test makes.
        for (long i = 0; i < 9; i++) {
            DownloadManager.Request request = system().getRequest(i);
            // Matches on the destination's file name starting with the id and a dot: id 11 matches
            // `11.zip` but not `110.zip`, and id 1 does not match `11.zip`.
            if (request != null && Uri.parse(Shadows.shadowOf(request).getDestination().toString()).getLastPathSegment().startsWith(id + ".")) {
                File file = new File(Shadows.shadowOf(request).getDestination().getPath());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                // Only after the bytes are written is the request reported as successful, so the
                // app never sees a complete status with an empty file.
                Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                return file;
            }
        }
        // Reached when no request's destination file name matches the id.
        throw new AssertionError("no request for " + id);
    }

    /**
     * Builds an archive with one entry, `html/index.html`, the file the open tests expect after
     * unzipping.
     */
    private static byte[] zip() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("html/index.html"));
            zip.write("<html></html>".getBytes());
        }
        return bytes.toByteArray();
    }
}
