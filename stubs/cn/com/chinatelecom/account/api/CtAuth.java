package cn.com.chinatelecom.account.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import carrierstub.DeviceLine;

/**
 * Stand-in for China Telecom's one-key SDK (called members only). The pre-login answers on the
 * caller's thread from the device's own line number and network: result 0 with the masked number
 * and a new access code, or an error result with its msg; before init it refuses.
 */
public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private Context context;
    private TraceLogger logger;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, String appSecret, TraceLogger logger) {
        this.context = context.getApplicationContext();
        this.logger = logger;
    }

    /**
     * Here the setting's timeouts and init's key and secret go unused and nothing is sent, unlike
     * the real SDK, which asks the carrier's gateway within those timeouts.
     */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        JSONObject result = new JSONObject();
        try {
            DeviceLine line = context == null ? null : DeviceLine.of(context);
            if (line == null || line.error() != null) {
                result.put("result", -8100);
                result.put("msg", line == null ? "not initialised" : line.error());
            } else {
                result.put("result", 0);
                result.put("data", new JSONObject().put("number", line.masked())
                        .put("accessCode", DeviceLine.newCode("CT")));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (logger != null) {
            logger.info("CtAuth", "requestPreLogin " + result.optInt("result"));
        }
        listener.onResult(result.toString());
    }
}
