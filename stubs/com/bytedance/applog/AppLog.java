package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the maker's analytics SDK (called members only): each event is written to the log
 * under the tag "AppLog"; the device id is made once per process.
 */
public class AppLog {
    private static String did;

    public static synchronized String getDid() {
        if (did == null) {
            did = UUID.randomUUID().toString();
        }
        return did;
    }

    /**
     * Events are only logged here; the real SDK reports them.
     */
    public static void onEventV3(String event, JSONObject params) {
        Log.i("AppLog", event + " " + params);
    }
}
