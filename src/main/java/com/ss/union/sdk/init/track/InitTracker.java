/*
 * Singleton that forwards init-window events to EventTracker. Its second overload tells a callback
 * whether that hand-off threw.
 */
package com.ss.union.sdk.init.track;

import com.ss.union.login.sdk.util.EventTracker;

/**
 * Sends the init window's events.
 */
public class InitTracker {
    private static final InitTracker INSTANCE = new InitTracker();

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    public static InitTracker getInstance() {
        return INSTANCE;
    }

    public void onEvent(String category, String tag, String label) {
        EventTracker.onEvent(category, tag, label);
    }

    /**
     * Calls back once the event is sent, or failed to be.
     */
    public void onEvent(String category, String tag, String label, Callback callback) {
        // Runs synchronously: the callback fires on the calling thread before this returns. Any
        // runtime failure counts as failure, including the IllegalArgumentException that
        // EventTracker raises for a JSON error.
        try {
            EventTracker.onEvent(category, tag, label);
        } catch (RuntimeException e) {
            callback.onFailure();
            return;
        }
        callback.onSuccess();
    }
}
