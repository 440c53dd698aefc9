package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import carrierstub.DeviceLine;

/**
 * Stand-in for China Mobile's one-key SDK (called members only). It answers on the caller's
 * thread from the device's own line number and network: resultCode 103000 with the masked number
 * or a new token, or an error code with its description.
 */
public class AuthnHelper {
    private static AuthnHelper instance;
    private final Context context;
    private long overTime;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        // one per application, as the SDK keeps it
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    /**
     * overTime is kept but never read in this stub, whereas the carrier's SDK uses it as its
     * request timeout.
     */
    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }

    /**
     * appId and appKey go unchecked here; the carrier's SDK authenticates the app with them.
     */
    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        DeviceLine line = DeviceLine.of(context);
        listener.onGetTokenComplete(line.error() != null ? error(line.error())
                : put(put(new JSONObject(), "resultCode", "103000"), "securityphone", line.masked()));
    }

    public void loginAuth(String appId, String appKey, TokenListener listener) {
        DeviceLine line = DeviceLine.of(context);
        if (line.error() != null) {
            listener.onGetTokenComplete(error(line.error()));
            return;
        }
        JSONObject result = put(new JSONObject(), "resultCode", "103000");
        put(result, "token", DeviceLine.newCode("CM"));
        put(result, "openId", Integer.toHexString((appId + line.number).hashCode()));
        put(result, "authType", "7");
        put(result, "authTypeDes", "one-key");
        listener.onGetTokenComplete(result);
    }

    private static JSONObject error(String message) {
        return put(put(new JSONObject(), "resultCode", "200027"), "resultDesc", message);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
