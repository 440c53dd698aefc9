package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/** Stand-in for China Mobile's one-key SDK (called members only). */
public interface TokenListener {

    void onGetTokenComplete(JSONObject result);
}
