/*
 * Sends every real-name window event under one event name, with a single key naming the kind of
 * report and a string value.
 */
package com.ss.union.sdk.realname.report;

import com.ss.union.login.sdk.util.EventTracker;

import java.util.Collections;

/**
 * The real-name window's events.
 */
public class RealNameReporter {
    private static final String EVENT = "ohayoo_sdk_realname";

    private static void report(String key, String value) {
        EventTracker.onEvent(EVENT, Collections.singletonMap(key, value));
    }

    public static void reportWindow(String window) {
        report("realname_window", window);
    }

    public static void reportCloseClick(int realNameType) {
        report("realname_close", String.valueOf(realNameType));
    }

    public static void reportResult(boolean success, int realNameType, int errorCode) {
        // Joins outcome, type and error code with colons. For example, reportResult(false, 100,
        // -18) sends fail:100:-18.
        report("realname_result", (success ? "success" : "fail") + ":" + realNameType + ":" + errorCode);
    }

    public static void reportErrorCode(String errorCode) {
        report("realname_error_code", errorCode);
    }

    public static void reportAdultStatus(String status) {
        report("realname_adult", status);
    }
}
