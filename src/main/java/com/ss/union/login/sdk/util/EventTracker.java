/*
 * Turns SDK events into AppLog v3 events. The first overload sends the tag as the event name and
 * packs category, label and any extra values into one JSON object. The second sends a string map
 * as it is.
 */
package com.ss.union.login.sdk.util;

import com.bytedance.applog.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

/**
 * Hands the SDK's events to AppLog.
 */
public class EventTracker {

    /**
     * The event is the tag; category, label and the values go with it.
     */
    public static void onEvent(String category, String tag, String label, Object... values) {
        JSONObject params = new JSONObject();
        try {
            params.put("category", category);
            params.put("label", label);
            // With no extra values the key is left out entirely rather than sent as an empty
            // array.
            if (values.length > 0) {
                params.put("values", new JSONArray(Arrays.asList(values)));
            }
        } catch (JSONException e) {
            // The JSON error becomes unchecked, so callers such as InitTracker see it as a
            // RuntimeException.
            throw new IllegalArgumentException(e);
        }
        AppLog.onEventV3(tag, params);
    }

    public static void onEvent(String event, Map<String, String> params) {
        AppLog.onEventV3(event, new JSONObject(params));
    }
}
