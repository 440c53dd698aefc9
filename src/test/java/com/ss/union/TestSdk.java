package com.ss.union;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ss.union.gamecommon.util.ResUtil;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/**
 * The account server stand-in, started once with the setting pointed at it, and waits on the
 * SDK's worker threads.
 */
public final class TestSdk {
    public static final AccountServer SERVER = start();

    private static AccountServer start() {
        try {
            AccountServer server = AccountServer.start();
            System.setProperty("union.api.base_url", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String id) {
        return (T) activity.findViewById(ResUtil.getInstance().getIdentifier("id", id));
    }
}
