package com.unicom.xiaowo.login;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import carrierstub.DeviceLine;

/**
 * Stand-in for China Unicom's one-key SDK (called members only). It answers on the caller's
 * thread: the access-code step from the device's own line number and network (resultCode "0"
 * with the masked number and a new access code), the token step for an access code it issued,
 * once each; otherwise an error resultCode with its resultMsg.
 */
public class UniAuthHelper {
    private static UniAuthHelper instance;
    private final Context context;
    private final Map<String, String> issuedCodes = new HashMap<>();

    private UniAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UniAuthHelper getInstance(Context context) {
        // one per application, as the SDK keeps it
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UniAuthHelper(context);
        }
        return instance;
    }

    /**
     * appId and appSecret are ignored here, unlike the Unicom SDK, which checks them with the
     * carrier's server.
     */
    public void getAccesscode(String appId, String appSecret, ResultListener listener) {
        DeviceLine line = DeviceLine.of(context);
        if (line.error() != null) {
            listener.onResult(answer("1", line.error(), null));
            return;
        }
        String code = DeviceLine.newCode("CU");
        synchronized (issuedCodes) {
            issuedCodes.put(code, line.number);
        }
        listener.onResult(answer("0", "", map("mobile", line.masked(), "accessCode", code)));
    }

    public void getToken(String appId, String appSecret, String accessCode, ResultListener listener) {
        String number;
        synchronized (issuedCodes) {
            number = issuedCodes.remove(accessCode);
        }
        if (number == null) {
            listener.onResult(answer("2", "invalid access code", null));
            return;
        }
        // The token and open_id are made on the device, unlike the Unicom SDK, which gets them
        // from the carrier's server.
        listener.onResult(answer("0", "", map("access_token", DeviceLine.newCode("CUT"), "expires_in", 3600,
                "open_id", Integer.toHexString((appId + number).hashCode()))));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String answer(String code, String msg, Map<String, Object> data) {
        try {
            JSONObject result = new JSONObject().put("resultCode", code).put("resultMsg", msg);
            if (data != null) {
                result.put("resultData", new JSONObject(data));
            }
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
