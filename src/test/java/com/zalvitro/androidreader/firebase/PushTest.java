/*
 * Tests push handling in the messaging service: incoming data messages must produce the right
 * notification and channel, and new tokens must be posted to a registration endpoint. Before each
 * test, a local HTTP server takes the place of that endpoint through ConfigValues. It records
 * every posted JSON body in `posts` and answers with whatever `status` holds, so a test can force
 * failures. Results are read from the shadow NotificationManager, the `FirebaseInstanceId` app
 * preference and PushRegistration's pending flag. ConfigValues is cleared after each test.
 */
package com.zalvitro.androidreader.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import air.com.yudu.ReaderAIR3118732.R;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.zalvitro.androidreader.Await;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.ConfigValues;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the server adds from its own threads while the test thread reads.
     */
    private final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a status set by a test is seen by the server thread.
     */
    private volatile int status = 200;
    private HttpServer server;

    // Plays the registration endpoint: records each POSTed JSON and answers with the status set.
    @Before
    public void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the
        // registration URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // A body that is not JSON makes the handler throw instead of recording it.
                posts.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] reply = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            // The body is always the same OK JSON, so only the HTTP status tells success from
            // failure.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The publication value 42 is later expected as `nodeId` in the registration post.
        ConfigValues.setValues(new JSONObject().put("publication", "42")
                .put("notificationsRegistrationUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/register"));
    }

    @After
    public void stopEndpoint() {
        server.stop(0);
        // Cleared so no test inherits another test's endpoint.
        ConfigValues.setValues(null);
    }


    private static YuduFirebaseMessagingService receive(Map<String, String> data) {
        YuduFirebaseMessagingService service = Robolectric.setupService(YuduFirebaseMessagingService.class);
        // Only data fields are set; the sender address is a placeholder.
        service.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(data).build());
        return service;
    }

    private Notification shown() {
        // Reads the notification with id 0, or null if none is posted; later pushes at that id
        // replace earlier ones.
        return Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void editionPushShowsNotificationThatOpensTheEditionList() {
        receive(Map.of("editionId", "E6", "editionName", "April", "isSubscriptionRelease", "true"));
        // The second edition push replaces the first, so only May is shown.
        receive(Map.of("editionId", "E7", "editionName", "May", "isSubscriptionRelease", "true"));

        Notification notification = shown();
        assertEquals("New subscription edition", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("May is now available in your subscription.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notify_general, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.notificationIconColour), notification.color);

        // The tap intent targets BaseActivity; launching it makes the side web view open the
        // edition list at E7, the latest push's editionId.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BaseActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("May", tap.getStringExtra("editionName"));
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        WebView side = activity.findViewById(R.id.side_web_view);
        assertEquals("file:///android_asset/content/wrapper/index.html?goToEditionListWithEdition=E7",
                Shadows.shadowOf(side).getLastLoadedUrl());
    }

    @Test
    public void customPushesNeedABodyAndMayAskForTheHighPriorityChannel() {
        receive(Map.of("customTitle", "Hello"));
        // A custom title without a body shows nothing.
        assertNull(shown());

        // The silent push still creates its own channel, checked below; the HIGH push then
        // replaces it on the high-priority channel with high importance.
        receive(Map.of("customTitle", "Hush", "customBody", "Quiet", "notificationPriority", "HIGH_SILENT"));
        receive(Map.of("customTitle", "Hello", "customBody", "Read this", "notificationPriority", "HIGH"));
        Notification notification = shown();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read this", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("high_priority_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, context.getSystemService(NotificationManager.class)
                .getNotificationChannel("high_priority_channel").getImportance());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("high_priority_silent_channel"));
    }

    @Test
    public void newTokenIsRegisteredOnceAndNotAgainWhenUnchanged() throws Exception {
        // The session's email becomes `username` in the post.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Reader.getSessionStore().saveSessionData("{\"email\":\"reader@example.com\"}");
        YuduFirebaseMessagingService service = Robolectric.setupService(YuduFirebaseMessagingService.class);

        service.onNewToken("token-1");
        // The token is stored only once the post is done, so waiting on the preference also waits
        // for the post; `previousToken` is empty because none was stored.
        Await.until(10000, () -> "token-1".equals(Reader.getAppPreferences().getString("FirebaseInstanceId", "")));
        assertEquals(1, posts.size());
        JSONObject sent = posts.get(0);
        assertEquals("token-1", sent.getString("token"));
        assertEquals("", sent.getString("previousToken"));
        assertEquals("42", sent.getString("nodeId"));
        assertEquals("reader@example.com", sent.getString("username"));
        assertEquals("11.3.0.0", sent.getString("appVersionString"));

        // The same token again causes no second post.
        service.onNewToken("token-1");
        assertEquals(1, posts.size());
    }

    @Test
    public void loggingInAsksFirebaseWhichFailsOfflineSoTheStoredTokenIsKept() throws Exception {
        // The stored token must survive the failed fetch.
        Reader.getAppPreferences().putString("FirebaseInstanceId", "token-1");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        WebView side = activity.findViewById(R.id.side_web_view);

        Shadows.shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side, "yudu:loggedIn");
        // Asks for the instance id as login does and waits for the task to complete; it completes
        // unsuccessfully here.
        Task<InstanceIdResult> fetch = FirebaseInstanceId.getInstance().getInstanceId();
        Await.until(10000, fetch::isComplete);
        assertFalse(fetch.isSuccessful());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A real sleep, because the server and background threads do not run on the looper.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(posts.isEmpty());
        assertEquals("token-1", Reader.getAppPreferences().getString("FirebaseInstanceId", null));
    }

    @Test
    public void failedOrUnaddressedRegistrationStaysPendingForInitNotifications() throws Exception {
        // With every post answered 500, registration ends pending after four attempts and stores
        // no token.
        status = 500;
        YuduFirebaseMessagingService service = Robolectric.setupService(YuduFirebaseMessagingService.class);
        service.onNewToken("token-2");
        Await.until(10000, PushRegistration::needsTokenUpdate);
        assertEquals(4, posts.size());
        assertEquals("", Reader.getAppPreferences().getString("FirebaseInstanceId", ""));

        // Without a registration URL, nothing is posted, yet the token is marked pending again.
        ConfigValues.setValues(new JSONObject()); // no registration URL
        PushRegistration.setTokenNeedsUpdate(false);
        service.onNewToken("token-2");
        assertTrue(PushRegistration.needsTokenUpdate());
        assertEquals(4, posts.size());
    }
}
