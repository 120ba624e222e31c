package com.zalvitro.androidreader;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work on other threads that answers on the main looper: idles the looper until done,
 * failing once the time is up.
 */
public final class Await {

    private Await() {
    }

    public static void until(long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            // The timeout is checked before each idle, so the looper is idled only while time
            // remains.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives the worker threads time to progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
