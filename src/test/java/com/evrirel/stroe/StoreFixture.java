package com.evrirel.stroe;

import android.os.Looper;

import java.util.concurrent.Callable;

import server.StoreServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the tests: one stand-in store server for the whole run, pointed at through
 * the store.port setting, and a wait that keeps the main looper running while the app works.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    public static synchronized void startServer() {
        if (System.getProperty("store.port") == null) {
            try {
                System.setProperty("store.port", String.valueOf(StoreServer.start(0).getPort()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
