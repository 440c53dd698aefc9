/*
 * Process-wide SDK state: the application context, app id and init callback, all set by init. init
 * either resumes at once when consent is stored, or starts InitActivity, which must later lead to
 * onPrivacyAccepted and resumeInit, or onPrivacyRejected. resumeInit posts the form on a worker
 * thread, fills GameConfig, and finishInit reports back on the main thread. getPreferences and the
 * other context-based calls work only after init.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.gamecommon.app.AppManager;
import com.ss.union.gamecommon.net.HttpRequester;
import com.ss.union.gamecommon.net.NameValuePair;
import com.ss.union.login.sdk.ApiConstants;
import com.ss.union.sdk.init.InitActivity;

import org.json.JSONObject;

import java.util.Collections;

/**
 * The SDK's entry point. init asks for privacy consent once, then fetches the game's settings.
 */
public class GameSdk {
    private static final GameSdk INSTANCE = new GameSdk();
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    private Context context;
    private String appId;
    private InitCallback initCallback;

    public interface InitCallback {
        void onSuccess();

        void onFail(int code, String message);
    }

    public static GameSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Without stored consent this opens the privacy window; init goes on once it is agreed. The
     * callback hears the end of init on the main thread.
     */
    public void init(Activity activity, String appId, InitCallback callback) {
        Context app = activity.getApplicationContext();
        // Registers AppManager only when the application context changes; the first call (context
        // still null) registers it, and repeat calls with the same app do not register it twice.
        if (context != app) {
            ((Application) app).registerActivityLifecycleCallbacks(AppManager.getInstance());
        }
        this.context = app;
        this.appId = appId;
        // Each init replaces the callback, so only the latest caller hears the result.
        this.initCallback = callback;
        if (getPreferences().getBoolean(KEY_PRIVACY_ACCEPTED, false)) {
            resumeInit();
        } else {
            activity.startActivity(new Intent(activity, InitActivity.class));
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public SharedPreferences getPreferences() {
        // Depends on init having set context; before that it has no context to use.
        return context.getSharedPreferences("lg_game_sdk", Context.MODE_PRIVATE);
    }

    public void onPrivacyAccepted() {
        // Only stores consent, asynchronously via apply, so later inits skip the window; it does
        // not resume init itself.
        getPreferences().edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply();
    }

    public void onPrivacyRejected() {
        finishInit(-1, "privacy policy not accepted");
    }

    /**
     * Fetches the game's settings into GameConfig on a worker thread.
     */
    public void resumeInit() {
        // HttpRequester blocks on the network, so the request runs off the calling thread.
        new Thread(() -> {
            try {
                String body = HttpRequester.getInstance().request(ApiConstants.getSettingsUrl(),
                        Collections.singletonList(new NameValuePair("app_id", appId)));
                JSONObject response = new JSONObject(body);
                JSONObject data = response.optJSONObject("data");
                // Success needs both message "success" and a data object.
                if (!"success".equals(response.optString("message")) || data == null) {
                    // Without data, the code is -2 and the raw body is the message. With data but
                    // another message, data's fields are used:
                    // {"message":"error","data":{"error_code":5,"error_msg":"x"}} gives onFail(5,
                    // "x").
                    finishInit(data == null ? -2 : data.optInt("error_code"), data == null ? body : data.optString("error_msg"));
                    return;
                }
                GameConfig.getInstance().update(data);
                finishInit(0, null);
            } catch (Exception e) {
                // Network, HTTP and JSON failures all become -2; String.valueOf turns a null
                // exception message into "null".
                finishInit(-2, String.valueOf(e.getMessage()));
            }
        }).start();
    }

    private void finishInit(final int code, final String message) {
        // Reads the callback once, so the posted result goes to the callback that was current at
        // this moment.
        final InitCallback callback = initCallback;
        // With no callback set, the result is dropped.
        if (callback == null) {
            return;
        }
        // Posting to the main looper makes both outcomes arrive on the main thread, whatever
        // thread finished.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code == 0) {
                callback.onSuccess();
            } else {
                callback.onFail(code, message);
            }
        });
    }
}
