/*
 * Each public call passes an endpoint, a Result that builds the event, and name/value strings into
 * send. send starts a fresh thread, posts a form that always begins with app_id, and reads the
 * JSON answer. A failure in the "message" field, a network failure or a parse failure all become
 * null data plus a code and text. The Result then turns data, code, text and raw answer into an
 * event, which is posted to the caller's handler. No state is shared between calls, so concurrent
 * requests can finish in any order.
 */
package com.ss.union.login.sdk.account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bytedance.applog.AppLog;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.net.HttpRequester;
import com.ss.union.gamecommon.net.NameValuePair;
import com.ss.union.gamecommon.util.LogUtils;
import com.ss.union.login.sdk.ApiConstants;
import com.ss.union.login.sdk.data.LoginEvent;
import com.ss.union.login.sdk.event.AutoLoginEvent;
import com.ss.union.login.sdk.event.CaptchaEvent;
import com.ss.union.login.sdk.event.DouyinAuthResult;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.event.VisitorBindEvent;
import com.ss.union.login.sdk.model.User;
import com.ss.union.sdk.article.base.ui.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the account requests to the account server on a worker thread. Each result comes back to
 * the given handler as message 10 (success) or 11 (failure), carrying the event its receiver reads.
 */
public class LoginHelper {

    /**
     * Implemented by the lambdas in this class: each one builds the event for one kind of request
     * from whatever send managed to parse.
     */
    private interface Result {
        /**
         * data is the answer's data on success; on failure code and msg tell why (-1: no answer,
         * with the text the screens show for it).
         */
        Object event(JSONObject data, int code, String msg, String answer) throws JSONException;
    }

    /**
     * The context is ignored; instances hold nothing, so the instance methods behave like the
     * static ones.
     */
    public LoginHelper(Context context) {
    }

    public static void guestLogin(Context context, Handler handler) {
        // The device id from AppLog is sent as "did"; an error code of 0 in the event marks
        // success, because send passes 0 whenever data is present.
        send(handler, ApiConstants.GUEST_LOGIN_URL, (data, code, msg, answer) -> {
            LoginEvent event = new LoginEvent();
            event.user = user(data);
            event.errorCode = code;
            event.errorMsg = msg;
            event.detail = answer;
            return event;
        }, "did", AppLog.getDid());
    }

    public static void autoLogin(Context context, Handler handler, String token, final String loginType, String did) {
        // The event echoes the requested login type and stores the raw answer in extra, whether or
        // not the login succeeded.
        send(handler, ApiConstants.AUTO_LOGIN_URL, (data, code, msg, answer) -> {
            AutoLoginEvent event = new AutoLoginEvent();
            event.user = user(data);
            event.errorCode = code;
            event.errorMsg = msg;
            event.loginType = loginType;
            event.extra = answer;
            return event;
        }, "token", token, "login_type", loginType, "did", did);
    }

    /**
     * Logs in with a third party's auth code or a phone login token. A Douyin login keeps the
     * scopes the server granted under "third_party_scope".
     */
    public void login(Handler handler, String tokenOrCode, final LoginRequest.LoginType type) {
        send(handler, ApiConstants.LOGIN_URL, (data, code, msg, answer) -> {
            DouyinAuthResult result = new DouyinAuthResult();
            result.loginType = type;
            result.user = user(data);
            result.errorCode = code;
            result.errorMsg = msg;
            // Because data is null on any failure, the scope is saved only after a successful
            // login whose data carries "scope".
            if (data != null && data.has("scope")) {
                // The value stored is a JSON object in text form, holding the scope array under
                // the same key name "third_party_scope".
                GameSdk.getInstance().getPreferences().edit().putString("third_party_scope",
                        new JSONObject().put("third_party_scope", data.getJSONArray("scope")).toString()).apply();
            }
            return result;
        }, "code", tokenOrCode, "login_type", type.getValue());
    }

    /**
     * Binds the third-party account behind the auth code to the account of the token.
     */
    public void bindAccount(Handler handler, LoginRequest.LoginType type, String token, String code) {
        // Uses the shared bind builder, so the event carries the requested login type together
        // with the result.
        send(handler, ApiConstants.BIND_URL, bindResult(type), "token", token, "code", code, "login_type", type.getValue());
    }

    /**
     * Binds the phone of a phone login to the visitor account of the token.
     */
    public void visitorBind(Handler handler, String bindToken, String token, String phoneToken) {
        // The phone token goes to the server in the "code" field; the login type is fixed to
        // phone, and the extra "bind_token" field is sent alongside it.
        send(handler, ApiConstants.BIND_URL, bindResult(LoginRequest.LoginType.LOGIN_TYPE_PHONE), "token", token,
                "code", phoneToken, "bind_token", bindToken, "login_type", LoginRequest.LoginType.LOGIN_TYPE_PHONE.getValue());
    }

    public void refreshCaptcha(Handler handler, int scene) {
        // On failure the event only holds a null captcha, since no code or message is passed on;
        // if the success data lacks "captcha", optString gives "".
        send(handler, ApiConstants.CAPTCHA_URL, (data, code, msg, answer) -> new CaptchaEvent(data == null ? null : data.optString("captcha")),
                "scene", String.valueOf(scene));
    }

    /**
     * Shared by both bind calls, so a third-party bind and a phone bind produce the same kind of
     * event, told apart by loginType.
     */
    private static Result bindResult(final LoginRequest.LoginType type) {
        return (data, code, msg, answer) -> {
            VisitorBindEvent event = new VisitorBindEvent();
            event.user = user(data);
            event.loginType = type;
            event.errorCode = code;
            event.errorMsg = msg;
            return event;
        };
    }

    private static User user(JSONObject data) {
        // On failure send passes null data, so the event's user is then null.
        return data == null ? null : User.fromJson(data.optJSONObject("user"));
    }

    /**
     * params must hold name/value pairs in sequence, for example ("token", t, "login_type",
     * "phone"); an odd count throws ArrayIndexOutOfBoundsException inside the thread.
     */
    private static void send(final Handler handler, final String url, final Result result, final String... params) {
        new Thread(() -> {
            List<NameValuePair> form = new ArrayList<>();
            form.add(new NameValuePair("app_id", GameSdk.getInstance().getAppId()));
            // Advancing by two reads each pair: params[i] is the field name and params[i + 1] is
            // its value.
            for (int i = 0; i < params.length; i += 2) {
                form.add(new NameValuePair(params[i], params[i + 1]));
            }
            JSONObject data = null;
            // -1 stays as the code when no answer or no error data arrives, as the Result contract
            // describes.
            int code = -1;
            String msg = null;
            String answer = null;
            try {
                answer = HttpRequester.getInstance().request(url, form);
                JSONObject response = new JSONObject(answer);
                data = response.optJSONObject("data");
                // Success is decided only by message == "success". Otherwise error_code and
                // error_msg are read from data, and data is cleared so that the Result sees a
                // failure.
                if (!"success".equals(response.optString("message"))) {
                    code = data == null ? -1 : data.optInt("error_code");
                    msg = data == null ? null : data.optString("error_msg");
                    data = null;
                }
            } catch (Exception e) {
                LogUtils.e("LoginHelper", url + ": " + e);
                // Every exception comes from the request or from the JSON parse, before code is
                // changed, so code is always -1 here. The text is the matching error string
                // followed by "(-1)".
                msg = GameSdk.getInstance().getContext().getString(UiHelper.getErrorMessageRes(code)) + "(" + code + ")";
            }
            try {
                // Non-null data means success: what is 10 and the code passed is 0. Otherwise what
                // is 11 with the failure code. The message is delivered on the handler's own
                // thread.
                Message.obtain(handler, data != null ? 10 : 11, result.event(data, data != null ? 0 : code, msg, answer)).sendToTarget();
            } catch (JSONException e) {
                // If the Result throws JSONException, nothing is posted, so the handler never
                // hears about this request.
                LogUtils.e("LoginHelper", url + ": " + e);
            }
        }).start();
    }
}
