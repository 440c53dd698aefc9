/*
 * Delivers main-looper messages to a listener without keeping it alive. A message is dropped when
 * the listener has been collected or reports itself inactive.
 */
package com.ss.union.gamecommon.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that passes its messages to a listener it holds weakly. A listener that is
 * a FragmentCallbacks.Callback gets messages only while it is active.
 */
public class MessageHandler extends Handler {
    /**
     * The weak reference keeps queued messages from holding a finished screen in memory.
     */
    private final WeakReference<MessageListener> listener;

    public interface MessageListener {
        void handleMsg(Message msg);
    }

    public MessageHandler(MessageListener listener) {
        // Bound to the main looper, so handleMsg always runs on the main thread, whatever thread
        // built or posted to the handler.
        super(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener target = listener.get();
        // The listener was collected, so the message is dropped, not kept for later.
        if (target == null) {
            return;
        }
        // Inactive listeners lose the message; it is not retried.
        if (target instanceof FragmentCallbacks.Callback && !((FragmentCallbacks.Callback) target).isActive()) {
            return;
        }
        target.handleMsg(msg);
    }
}
