/*
 * Builds the main activity and checks its first screen once start-up work has run: preferences
 * exist, the toolbar shows, the side web view holds the wrapper page and the left drawer is open.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import air.com.yudu.ReaderAIR3118732.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithToolbarWrapperPageAndOpenDrawer() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        // Work posted during setup runs only when the looper is idled, so the checks come after
        // it.
        ShadowLooper.idleMainLooper();

        assertTrue(Reader.getAppPreferences() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        WebView side = activity.findViewById(R.id.side_web_view);
        assertEquals("file:///android_asset/content/wrapper/index.html", Shadows.shadowOf(side).getLastLoadedUrl());
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
    }
}
