/*
 * Forwards parameter maps to EventTracker under two fixed event names, "launch_show" and
 * "launch_result".
 */
package com.ss.union.login.sdk.module.user.event;

import com.ss.union.login.sdk.util.EventTracker;

import java.util.Map;

/**
 * The login windows' show and result events.
 */
public class LaunchEventLogger {

    public static void onShow(Map<String, String> params) {
        EventTracker.onEvent("launch_show", params);
    }

    public static void onResult(Map<String, String> params) {
        EventTracker.onEvent("launch_result", params);
    }
}
