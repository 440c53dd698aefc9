/*
 * Receives each named event the one-key service reports, with its parameters as JSON.
 */
package com.bytedance.sdk.account.platform.onekey;

import org.json.JSONObject;

public interface IOnekeyMonitor {

    void onEvent(String event, JSONObject params);
}
