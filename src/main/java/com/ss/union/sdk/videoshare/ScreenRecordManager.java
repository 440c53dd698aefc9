/*
 * One shared instance connects the consent flow to its caller. start saves the callback, creates a
 * MessageHandler and opens MobileActivity with CODE_SCREEN_RECORD. Later, setMediaProjection
 * reports consent and message 1001 on the handler reports errors, both to the callback saved last.
 * A second start replaces both the callback and the handler, so only the newest caller hears
 * results.
 */
package com.ss.union.sdk.videoshare;

import android.app.Activity;
import android.media.projection.MediaProjection;
import android.os.Message;

import com.ss.union.gamecommon.util.MessageHandler;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.videoshare.result.LGScreenRecordResult;

/**
 * Asks the user's consent to record the screen, and keeps the projection it gives.
 */
public class ScreenRecordManager implements MessageHandler.MessageListener {
    private static final ScreenRecordManager INSTANCE = new ScreenRecordManager();
    private MessageHandler handler;
    private Callback callback;
    private MediaProjection mediaProjection;

    public interface Callback {
        void onConsent(MediaProjection projection);

        void onError(LGScreenRecordResult result);
    }

    public static ScreenRecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the consent screen; the callback hears the consent or each error.
     */
    public void start(Activity activity, Callback callback) {
        this.callback = callback;
        handler = new MessageHandler(this);
        MobileActivity.start(activity, MobileActivity.CODE_SCREEN_RECORD);
    }

    /**
     * Message 1001 carries an LGScreenRecordResult error to the caller; null before start.
     */
    public MessageHandler getHandler() {
        return handler;
    }

    public void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
        // Without an earlier start, the projection is still stored but no one is notified.
        if (callback != null) {
            callback.onConsent(projection);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // Other message codes are ignored. msg.obj must be an LGScreenRecordResult, or the cast
        // throws.
        if (msg.what == 1001 && callback != null) {
            callback.onError((LGScreenRecordResult) msg.obj);
        }
    }
}
