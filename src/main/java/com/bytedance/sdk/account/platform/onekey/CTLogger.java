/*
 * Sends the telecom SDK's trace log to Android's logcat. All lines go under one configured tag,
 * and the telecom SDK's own tag becomes a prefix of the message.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.util.Log;

import cn.com.chinatelecom.account.api.TraceLogger;

/**
 * Writes the telecom SDK's log to logcat under the configured tag.
 */
class CTLogger implements TraceLogger {
    private final String tag;

    CTLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String tag, String msg) {
        // The caller's tag is kept by putting it in front of the message, since the logcat tag is
        // always the configured one.
        Log.i(this.tag, tag + ": " + msg);
    }

    @Override
    public void warn(String tag, String msg, Throwable throwable) {
        Log.w(this.tag, tag + ": " + msg, throwable);
    }
}
