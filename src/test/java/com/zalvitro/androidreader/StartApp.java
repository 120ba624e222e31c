/*
 * Launches BaseActivity under Robolectric with native graphics and sends it a short sequence of
 * web-app commands through each web view's client. It then renders the decor view into a bitmap
 * and saves it as a PNG. Each command is followed by draining the main looper, so the next command
 * sees its effects. The draw loop advances simulated time between frames so that animations can
 * settle before the picture is taken.
 */
package com.zalvitro.androidreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import air.com.yudu.ReaderAIR3118732.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric (the Android host here): the real Reader application and
 * BaseActivity, then plays the web app's first commands and writes a picture of the screen to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * CONFIG and the other payloads go through Uri.encode, which escapes their quotes and colons,
     * so only the literal colons of the command string separate its fields.
     */
    private static final String CONFIG = "{\"start-page\":\"start.html\",\"home-page\":\"home.html\","
            + "\"help-page\":\"help.html\",\"login-page\":\"login.html\",\"onlineEditionHost\":\"content.vendor-site.example\"}";
    private static final String STRINGS = "{\"toolbar.title.editions-page\":\"Editions\"}";
    private static final String CATEGORIES = "[{\"code\":\"news\",\"name\":\"News\",\"default\":true},"
            + "{\"code\":\"sport\",\"name\":\"Sport\"}]";

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist for findViewById.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        WebView side = activity.findViewById(R.id.side_web_view);
        send(side, "yudu:configValues:" + Uri.encode(CONFIG));
        send(side, "yudu:localisableStrings:" + Uri.encode(STRINGS));
        send(side, "yudu:goURI:" + Uri.encode("editionList/index.html"));
        WebView main = activity.findViewById(R.id.main_web_view);
        // The edition list command carries an encoded empty array, a 0 and the encoded categories,
        // each separated by a colon.
        send(main, "yudu:editionList:" + Uri.encode("[]") + ":0:" + Uri.encode(CATEGORIES));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing frame by frame lets the drawer finish sliding shut.
        for (int frame = 0; frame < 60; frame++) {
            // Sixty steps of 16 ms give just under a second of main-looper time, with a full draw
            // after each step.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(new Canvas(bitmap));
        }
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    /**
     * Calls shouldOverrideUrlLoading directly, as the WebView would for a navigation to the
     * command URL, then runs the tasks that call posted.
     */
    private static void send(WebView view, String command) {
        org.robolectric.Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, command);
        ShadowLooper.idleMainLooper();
    }
}
