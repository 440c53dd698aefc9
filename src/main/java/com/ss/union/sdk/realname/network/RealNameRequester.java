/*
 * Runs one real-name HTTP call per request on a new thread. The request's class picks the URL and
 * form fields, and the JSON answer is written back into that same object. The object then reaches
 * the caller's Handler as the message obj. Submits share the AuthResult base, which also carries
 * error details; queries get only their result fields. Callers read the outcome when the message
 * arrives on the handler's thread.
 */
package com.ss.union.sdk.realname.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bytedance.applog.AppLog;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.net.HttpRequester;
import com.ss.union.gamecommon.net.NameValuePair;
import com.ss.union.login.sdk.ApiConstants;
import com.ss.union.sdk.realname.request.AccountAuthRequest;
import com.ss.union.sdk.realname.request.AuthResult;
import com.ss.union.sdk.realname.request.DeviceAuthRequest;
import com.ss.union.sdk.realname.request.RealNameQuery;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a real-name submit or query on a worker thread, fills the answer into the same object,
 * and posts it as message 10 on success or 11 on failure (-18: no answer).
 */
public class RealNameRequester {

    public RealNameRequester(Context context) {
    }

    public void request(final Handler handler, final Object request) {
        new Thread(() -> {
            List<NameValuePair> form = new ArrayList<>();
            // Every request carries the app id and AppLog's device id.
            form.add(new NameValuePair("app_id", GameSdk.getInstance().getAppId()));
            form.add(new NameValuePair("did", AppLog.getDid()));
            String url;
            // Types are checked by runtime class. Anything else is cast to RealNameQuery; an
            // unrelated class throws there, outside the try, so no message is ever sent.
            if (request instanceof DeviceAuthRequest) {
                url = ApiConstants.REAL_NAME_DEVICE_URL;
                form.add(new NameValuePair("id_card", ((DeviceAuthRequest) request).idCard));
                form.add(new NameValuePair("real_name", ((DeviceAuthRequest) request).realName));
            } else if (request instanceof AccountAuthRequest) {
                AccountAuthRequest auth = (AccountAuthRequest) request;
                url = ApiConstants.REAL_NAME_ACCOUNT_URL;
                form.add(new NameValuePair("open_id", auth.openId));
                form.add(new NameValuePair("token", auth.token));
                form.add(new NameValuePair("id_card", auth.idCard));
                form.add(new NameValuePair("real_name", auth.realName));
            } else {
                RealNameQuery query = (RealNameQuery) request;
                url = ApiConstants.REAL_NAME_QUERY_URL;
                // The type is sent as its enum name, ACCOUNT or DEVICE. A null type throws here
                // the same way.
                form.add(new NameValuePair("type", query.type.name()));
                form.add(new NameValuePair("token", query.token));
                form.add(new NameValuePair("open_id", query.openId));
            }
            boolean success = false;
            // -18 stays the code whenever no error_code was read: the call threw, the answer was
            // not JSON, or it had no data object.
            int code = -18;
            String message = null;
            try {
                JSONObject response = new JSONObject(HttpRequester.getInstance().request(url, form));
                JSONObject data = response.optJSONObject("data");
                // Success needs the message field to equal "success" and a data object to be
                // present.
                success = "success".equals(response.optString("message")) && data != null;
                if (success) {
                    fill(request, data);
                } else if (data != null) {
                    // Missing keys read as 0 and the empty string.
                    code = data.optInt("error_code");
                    message = data.optString("error_msg");
                }
            } catch (Exception e) {
                // A null exception message becomes the text "null".
                message = String.valueOf(e.getMessage());
            }
            // Queries have no error fields, so a failed query shows only as message 11.
            if (!success && request instanceof AuthResult) {
                ((AuthResult) request).errorCode = code;
                ((AuthResult) request).errorMessage = message;
            }
            Message.obtain(handler, success ? 10 : 11, request).sendToTarget();
        }).start();
    }

    private static void fill(Object request, JSONObject data) {
        // Missing flags read false.
        if (request instanceof AuthResult) {
            ((AuthResult) request).isIdentifyValidated = data.optBoolean("is_identify_validated");
            ((AuthResult) request).isAdult = data.optBoolean("is_adult");
        } else {
            RealNameQuery query = (RealNameQuery) request;
            query.antiEnabled = data.optBoolean("anti_addiction");
            // Missing numbers read 0, which RealNameQuery treats as not verified and no limit.
            query.birthTime = data.optLong("birth_time");
            query.limitTime = data.optLong("limit_time");
            query.isMinor = data.optBoolean("is_minor");
        }
    }
}
