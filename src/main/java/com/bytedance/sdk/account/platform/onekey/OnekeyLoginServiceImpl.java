/*
 * Gets a phone number or a login token from the device's carrier through one of three carrier SDKs
 * (AuthnHelper, CtAuth, UniAuthHelper), picked by the carrier string that NetworkTypeHelper
 * reports. getPhoneInfo and getAuthToken first read the carrier and network status, then run local
 * checks whose failures call the callback at once. Past those checks they start an SDK request
 * whose listener turns the JSON reply into a Bundle or an OnekeyLoginErrorResponse and posts it to
 * mainHandler, which calls onSuccess or onError on the main looper. Access codes from a telecom or
 * unicom phone request are kept in fields so a later token request can reuse them. The unicom flow
 * is bounded by a delayed timeout message and a flag, cancel drops pending results, and each step
 * reports JSON events to the optional IOnekeyMonitor.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.AuthorizeCallback;
import com.bytedance.sdk.account.platform.base.OneLoginCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.unicom.xiaowo.login.ResultListener;
import com.unicom.xiaowo.login.UniAuthHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private implementation of IOnekeyLoginService. Each instance holds the carrier SDK
 * helpers, the per-carrier configs and the request state shared between calls, which is the cached
 * access codes, the unicom timeout flag and the cancel flag. Requests are not queued against each
 * other, so starting a new one while another is in flight shares that same state.
 */
class OnekeyLoginServiceImpl implements IOnekeyLoginService {

    /**
     * Monitor event names. The *_SEND_EVENT names mark the moment an SDK request starts, and the
     * matching *_EVENT names carry its outcome, with result_value, duration and any error code.
     */
    private static final String GET_CARRIER_EVENT = "one_click_carrier_response";
    private static final String GET_NETWORK_STATUS_EVENT = "one_click_network_response";
    private static final String GET_PHONE_SEND_EVENT = "one_click_number_request_send";
    private static final String GET_PHONE_EVENT = "one_click_number_request_response";
    private static final String GET_TOKEN_SEND_EVENT = "one_click_login_token_send";
    private static final String GET_TOKEN_EVENT = "one_click_login_token_response";
    /**
     * Carrier values written into monitor JSON. getCarrierEvent maps the "telecom", "mobile" and
     * "unicom" strings used elsewhere in the class to these.
     */
    private static final String CT_EVENT_CARRIER = "china_telecom";
    private static final String CM_EVENT_CARRIER = "china_mobile";
    private static final String CU_EVENT_CARRIER = "china_unicom";
    private static final String OTHERS_EVENT_CARRIER = "others";
    /**
     * Shares the message-code space of mainHandler with 1011 (success) and 1012 (failure), so it
     * must stay distinct from both or handleMessage would route it to the wrong case.
     */
    private static final int MSG_CU_REQUEST_TIME_OUT = 1003;

    /**
     * Application context, taken in the constructor so that holding it for the life of this object
     * does not keep an Activity alive.
     */
    private Context mApplicationContext;
    /**
     * SDK helper used for the "mobile" carrier. Its timeout is set once in the constructor.
     */
    private AuthnHelper mAuthHelper;
    private UniAuthHelper mUniAuthHelper;
    private OnekeyLoginConfig.CMSettingConfig mCMSettingConfig;
    private OnekeyLoginConfig.CTSettingConfig mCTSettingConfig;
    private OnekeyLoginConfig.CUSettingConfig mCUSettingConfig;

    /**
     * Access code from the last successful telecom pre-login. getCtInfo hands it out as the token
     * on the next token request and then empties it, so it serves one token request at most.
     */
    private String mCTAccessCode;
    /**
     * Unicom access code from a successful getCuPhoneInfo or access-code step. getAuthToken skips
     * straight to the token exchange when it is non-empty, and almost every unicom exit path,
     * success or failure, empties it again.
     */
    private String mCUAccessCode;
    /**
     * Set to true when the unicom timeout message fires. Listeners then ignore late SDK results so
     * the caller gets exactly one outcome. It is reset only at the start of getPhoneInfo or
     * getAuthToken and in cancel.
     */
    private boolean mIsCuReqTimeout;

    /**
     * Optional event sink from the config. Every monitor call is guarded by a null check, so a
     * null monitor turns off reporting and changes nothing else.
     */
    private IOnekeyMonitor mMonitor;

    /**
     * Volatile because cancel can run on one thread while listener callbacks, mainHandler and the
     * public entry points read it elsewhere. getCarrier, getNetworkStatus, getPhoneInfo and
     * getAuthToken all reset it to false, so a cancel only affects work already in flight.
     */
    private volatile boolean isCancel;

    /**
     * Reads the three carrier configs and the monitor from config, gets the SDK helper singletons,
     * sets the first SDK's timeout and initialises CtAuth when a telecom config exists. It
     * finishes with checkPermission, so construction throws when any required permission is
     * missing.
     */
    OnekeyLoginServiceImpl(Context context, OnekeyLoginConfig config) {
        // Every later SDK and permission call uses this application context instead of the context
        // passed in.
        mApplicationContext = context.getApplicationContext();
        mCMSettingConfig = config.getCMSettingConfig();
        mCTSettingConfig = config.getCTSettingConfig();
        mCUSettingConfig = config.getCUSettingConfig();
        mMonitor = config.getMonitor();

        mAuthHelper = AuthnHelper.getInstance(mApplicationContext);
        mUniAuthHelper = UniAuthHelper.getInstance(mApplicationContext);
        mIsCuReqTimeout = false;

        // 3000 is used only when OnekeySettingManager has no instance. Otherwise the manager's
        // getCMTimeout value replaces it.
        long overtime = 3000;
        if (OnekeySettingManager.instance() != null) {
            overtime = OnekeySettingManager.instance().getCMTimeout();
        }
        // Set once here, so a change to the manager's timeout after construction does not reach
        // this helper.
        mAuthHelper.setOverTime(overtime);

        // With no telecom config CtAuth is never initialised. getCtInfo covers that by reporting
        // sdk_init_error (-3) before it touches CtAuth.
        if (mCTSettingConfig != null) {
            if (mCTSettingConfig.isShowLog()) {
                CtAuth.getInstance().init(mApplicationContext,
                        mCTSettingConfig.mCTAppKey,
                        mCTSettingConfig.mCTAppSecret,
                        new CTLogger(mCTSettingConfig.getLogTag()));
            } else {
                CtAuth.getInstance().init(mApplicationContext,
                        mCTSettingConfig.mCTAppKey,
                        mCTSettingConfig.mCTAppSecret,
                        null);
            }
        }

        // Runs last, after the helpers are built, so the thrown IllegalStateException aborts
        // construction and the caller never gets an instance without the listed permissions.
        checkPermission();
    }

    /**
     * Static, so all instances share it. It is filled through an anonymous ArrayList subclass
     * whose instance initializer adds the four network-related permissions that checkPermission
     * requires.
     */
    private static ArrayList<String> neededPermission = new ArrayList<String>() {
        {
            add(Manifest.permission.INTERNET);
            add(Manifest.permission.ACCESS_WIFI_STATE);
            add(Manifest.permission.ACCESS_NETWORK_STATE);
            add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
    };

    /**
     * Collects every missing permission before failing, so one exception names them all. For
     * example, if INTERNET is granted and only ACCESS_WIFI_STATE is missing, the message lists
     * just ACCESS_WIFI_STATE.
     */
    private void checkPermission() {
        boolean shouldReqPermission = false;
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String currentPermission : neededPermission) {
            if (ContextCompat.checkSelfPermission(mApplicationContext, currentPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                shouldReqPermission = true;
                deniedPermissions.add(currentPermission);
            }
        }
        // The message is built from the list's toString, for example
        // "[android.permission.ACCESS_WIFI_STATE]", and the method throws instead of asking for
        // the permission.
        if (shouldReqPermission) {
            String msg = "please request permission as listed: " + deniedPermissions.toString();
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Returns the carrier string and emits GET_CARRIER_EVENT. getPhoneInfo and getAuthToken call
     * it as well, so each request also reports a carrier event before any other event.
     */
    @Override
    public String getCarrier() {
        isCancel = false;
        String carrier = NetworkTypeHelper.getCarrierType(mApplicationContext);
        onGetCarrierEvent(carrier);
        return carrier;
    }

    /**
     * Returns the network status code, which getNetStatusStr maps from -1..3 to text for
     * monitoring, and emits GET_NETWORK_STATUS_EVENT. It also clears isCancel as a side effect.
     */
    @Override
    public int getNetworkStatus() {
        isCancel = false;
        int status = NetworkTypeHelper.getNetworkStatus(mApplicationContext);
        onGetNetworkStatusEvent(status);
        return status;
    }

    /**
     * Entry point for fetching the phone number. It resets the cancel and unicom timeout flags and
     * then dispatches on the carrier string.
     */
    @Override
    public void getPhoneInfo(final AuthorizeCallback callback) {
        isCancel = false;
        mIsCuReqTimeout = false;
        // Both reads happen on every request, so the carrier and status are fresh and each one is
        // logged to the monitor.
        String type = getCarrier();
        int status = getNetworkStatus();
        // Only the three exact strings "mobile", "telecom" and "unicom" get a branch. Anything
        // else, including an empty carrier, falls to the unsupported-operator error.
        if ("mobile".equals(type)) {
            //移动
            getCMPhoneInfo(status, callback);
        } else if ("telecom".equals(type)) {
            //电信
            getCTPhoneInfo(status, callback);
        } else if ("unicom".equals(type)) {
            //联通
            getCuPhoneInfo(status, callback);
        } else {
            //其他
            if (callback != null && !isCancel) {
                // Error code "-2" is delivered on the calling thread, not through mainHandler.
                // Note that the monitor event below gets the raw carrier string as its carrier
                // value.
                callback.onError(getErrorResponse("-2", "not support operator",
                        type, status, 1, null));
            }
            if (mMonitor != null) {
                mMonitor.onEvent(GET_PHONE_EVENT,
                        getMonitorJson(false, "-2", "not support operator", 0,
                                type, status, callback));
            }
        }
    }

    /**
     * Phone-number request through AuthnHelper. Four local checks run in a fixed order and each
     * ends the request on failure: config present (-3), carrier enabled (-5), mobile data when the
     * settings require it (-6), READ_PHONE_STATE when required (-7). Only after all four does the
     * async SDK call start.
     */
    private void getCMPhoneInfo(final int status,
                                final AuthorizeCallback callback) {
        // A missing config is reported before OnekeySettingManager is read, so a missing config
        // always produces -3 and never -5.
        if (mCMSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error",
                        "mobile",
                        status,
                        1,
                        null));
            }
            if (mMonitor != null) {
                mMonitor.onEvent(GET_PHONE_EVENT,
                        getMonitorJson(false, "-3", "sdk_init_error", 0,
                                CM_EVENT_CARRIER, status, callback));
            }
            return;
        }
        if (!OnekeySettingManager.instance().isCMEnable()) {
            postCarrierDisableError("mobile", status,
                    GET_PHONE_EVENT, 1, callback);
            return;
        }

        // The mobile-data rule applies only when the settings ask for it. For example, on Wi-Fi
        // only with needCMDataMobile false, the request still goes ahead.
        boolean mobileEnable = NetworkTypeHelper.isMobileEnabled(status);
        if (OnekeySettingManager.instance().needCMDataMobile() && !mobileEnable) {
            postDataMobileDisableError("mobile", status,
                    GET_PHONE_EVENT, 1, callback);
            return;
        }

        if (OnekeySettingManager.instance().needCMPhonePermission()) {
            boolean isHasPermission =
                    CommonUtils.hasPermission(mApplicationContext, Manifest.permission.READ_PHONE_STATE);
            if (!isHasPermission) {
                postNoPermissionError("mobile", status,
                        GET_PHONE_EVENT, 1, callback);
                return;
            }
        }

        // The send event is emitted just before the SDK call, so a send event without a later
        // GET_PHONE_EVENT shows a request that never returned.
        if (mMonitor != null) {
            mMonitor.onEvent(GET_PHONE_SEND_EVENT,
                    getMonitorJson(CM_EVENT_CARRIER, status, callback));
        }
        // Captured after the checks, so the reported duration covers only the SDK round trip.
        final long start = System.currentTimeMillis();
        try {
            // The listener's result goes out through sendOneKeyMessage, so the callback always
            // runs on the main looper and is dropped if cancel ran in the meantime.
            mAuthHelper.getPhoneInfo(mCMSettingConfig.mCMAppId,
                    mCMSettingConfig.mCMAppKey,
                    new TokenListener() {

                        @Override
                        public void onGetTokenComplete(JSONObject jsonObject) {
                            // Defaults for a null reply: the error goes out as code "-1" with
                            // message "invalid_response".
                            String errorCode = "-1";
                            String errorMsg = "invalid_response";
                            long duration = System.currentTimeMillis() - start;
                            if (jsonObject != null) {
                                // Success is decided by the presence of "securityphone" alone,
                                // whatever resultCode says. Its value becomes the Bundle's
                                // security_phone, with net_type "mobile" and the full JSON as
                                // raw_result.
                                if (jsonObject.has("securityphone")) {
                                    String securityPhone = jsonObject.optString("securityphone");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("security_phone", securityPhone);
                                    bundle.putString("net_type", "mobile");
                                    bundle.putString("raw_result", jsonObject.toString());
                                    sendOneKeyMessage(1011,
                                            new OnekeyResponseCallable<>(callback, bundle));
                                    if (mMonitor != null) {
                                        mMonitor.onEvent(GET_PHONE_EVENT,
                                                getMonitorJson(true, null, null, duration,
                                                        CM_EVENT_CARRIER, status, callback));
                                    }
                                    return;
                                }
                                // With a reply but no securityphone, the SDK's own resultCode and
                                // resultDesc replace the defaults. A missing key gives an empty
                                // string because optString is used.
                                errorCode = jsonObject.optString("resultCode");
                                errorMsg = jsonObject.optString("resultDesc");
                            }

                            // The duration is measured again here, not taken from the variable
                            // above, so it includes the time spent checking the reply.
                            postLoginErrorResponse(errorCode, errorMsg,
                                    "mobile", status,
                                    1,
                                    System.currentTimeMillis() - start,
                                    jsonObject, callback);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            // Covers an exception thrown synchronously by getPhoneInfo itself. Its message,
            // possibly null, becomes the error message under code "-1", and the error is posted
            // like an SDK failure.
            postLoginErrorResponse("-1", error,
                    "mobile", status,
                    1,
                    System.currentTimeMillis() - start,
                    null, callback);
        }
    }

    /**
     * The telecom phone request checks only the enable switch here. The config check, timeouts and
     * result handling are shared with the token path in getCtInfo.
     */
    private void getCTPhoneInfo(int status, final AuthorizeCallback callback) {
        if (!OnekeySettingManager.instance().isCTEnable()) {
            postCarrierDisableError("telecom", status,
                    GET_PHONE_EVENT, 1, callback);
            return;
        }
        getCtInfo(GET_PHONE_EVENT, status, callback);
    }

    /**
     * Phone-number request through UniAuthHelper. It checks the config (-3), the enable switch
     * (-5) and mobile data (-6), then schedules a timeout message before the SDK call. Whichever
     * comes first wins: the timeout sets mIsCuReqTimeout and reports "-8", or the listener removes
     * the pending timeout and reports the real result.
     */
    public void getCuPhoneInfo(int status, final AuthorizeCallback callback) {
        // Cleared first, so a failed or cut-short phone request cannot leave an old access code
        // for getAuthToken to reuse.
        mCUAccessCode = "";
        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error",
                        "unicom",
                        status,
                        1,
                        null));
            }
            if (mMonitor != null) {
                mMonitor.onEvent(GET_PHONE_EVENT,
                        getMonitorJson(false, "-3", "sdk_init_error", 0,
                                CU_EVENT_CARRIER, status, callback));
            }
            return;
        }

        if (!OnekeySettingManager.instance().isCUEnable()) {
            postCarrierDisableError("unicom", status,
                    GET_PHONE_EVENT, 1, callback);
            return;
        }

        boolean mobileEnable = NetworkTypeHelper.isMobileEnabled(status);
        if (OnekeySettingManager.instance().needCUDataMobile() && !mobileEnable) {
            postDataMobileDisableError("unicom", status,
                    GET_PHONE_EVENT, 1, callback);
            return;
        }

        // The timeout value comes from the settings and is used as the Handler delay in
        // milliseconds. The error response is built now with errorType 1, so
        // handleCuRequestTimeout later reports it under GET_PHONE_EVENT.
        long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
        OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8",
                "cu_request_time_out",
                "unicom",
                status,
                1, null);
        // Scheduled before the SDK call, so even a listener that answers at once finds the timeout
        // message pending and removes it.
        sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT,
                new OnekeyResponseCallable<>(callback, errorResponse),
                cuTimeout);

        if (mMonitor != null) {
            mMonitor.onEvent(GET_PHONE_SEND_EVENT,
                    getMonitorJson(CU_EVENT_CARRIER, status, callback));
        }
        final long start = System.currentTimeMillis();
        try {
            mUniAuthHelper.getAccesscode(mCUSettingConfig.mCUAppId,
                    mCUSettingConfig.mCUAppSecret,
                    new ResultListener() {
                        @Override
                        public void onResult(String resultStr) {
                            // Once the timeout has fired, the caller already has "-8", so this
                            // late reply is dropped and no second callback or monitor event is
                            // sent.
                            if(mIsCuReqTimeout){
                                return;
                            }

                            // Removing the pending timeout here means only this listener's outcome
                            // reaches the caller.
                            if (null != mainHandler
                                    && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                            }

                            String errorCode = "-1";
                            String errorMsg = "unknown";
                            long duration = System.currentTimeMillis() - start;
                            JSONObject cuData = null;
                            // An empty or null resultStr skips parsing and is reported as "-1"
                            // with "invalid_response".
                            if (!TextUtils.isEmpty(resultStr)) {
                                try {
                                    cuData = new JSONObject(resultStr);
                                    String resultCode = cuData.optString("resultCode");
                                    // Success needs resultCode "0" and a resultData object holding
                                    // "mobile". For example,
                                    // {"resultCode":"0","resultData":{"mobile":"…","accessCode":"…"}}
                                    // succeeds and caches accessCode for a later getAuthToken.
                                    if ("0".equals(resultCode)) {
                                        JSONObject data = (JSONObject) cuData.opt("resultData");
                                        if (data != null && data.has("mobile")) {
                                            String securityPhone = data.optString("mobile");
                                            mCUAccessCode = data.optString("accessCode");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("security_phone", securityPhone);
                                            bundle.putString("net_type", "unicom");
                                            bundle.putString("raw_result", resultStr);
                                            sendOneKeyMessage(1011,
                                                    new OnekeyResponseCallable<>(callback, bundle));
                                            if (mMonitor != null) {
                                                mMonitor.onEvent(GET_PHONE_EVENT,
                                                        getMonitorJson(true, null, null, duration,
                                                                CU_EVENT_CARRIER, status, callback));
                                            }
                                            return;
                                        }
                                    }
                                    // Reached for any non-"0" code, and also for "0" without
                                    // mobile, in which case "0" goes out as the error code. If
                                    // parsing or the JSONObject cast throws, the catch leaves "-1"
                                    // and "unknown" in place.
                                    errorCode = cuData.optString("resultCode");
                                    errorMsg = cuData.optString("resultMsg");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                errorMsg = "invalid_response";
                            }
                            // Any failure clears the access code so getAuthToken runs the full
                            // two-step unicom flow next time.
                            mCUAccessCode = "";
                            postLoginErrorResponse(errorCode, errorMsg,
                                    "unicom", status,
                                    1,
                                    System.currentTimeMillis() - start,
                                    cuData, callback);
                        }
                    });
        } catch (Exception e) {
            // Only a synchronous exception from getAccesscode lands here. The pending timeout is
            // removed so the caller does not get both this error and a later "-8".
            if (null != mainHandler) {
                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            }
            String error = e.getMessage();
            postLoginErrorResponse("-1", error,
                    "unicom", status,
                    1,
                    System.currentTimeMillis() - start,
                    null, callback);
        }
    }

    /**
     * Entry point for fetching a login token. It resets the cancel and timeout flags and reads
     * carrier and status, then runs per-carrier checks before handing off. Unlike the phone
     * request, the mobile branch does not check mobile data here.
     */
    @Override
    public void getAuthToken(AuthorizeCallback callback) {
        isCancel = false;
        mIsCuReqTimeout = false;
        String type = getCarrier();
        int status = getNetworkStatus();
        // The enable and permission checks live here rather than in getCmAuthToken, so any other
        // caller of getCmAuthToken skips them.
        if ("mobile".equals(type)) {
            //移动
            if (!OnekeySettingManager.instance().isCMEnable()) {
                postCarrierDisableError(type, status,
                        GET_TOKEN_EVENT, 2, callback);
                return;
            }

            // The same READ_PHONE_STATE rule as the phone request, reported as "-7" with errorType
            // 2 under GET_TOKEN_EVENT.
            if (OnekeySettingManager.instance().needCMPhonePermission()) {
                boolean isHasPermission =
                        CommonUtils.hasPermission(mApplicationContext, Manifest.permission.READ_PHONE_STATE);
                if (!isHasPermission) {
                    postNoPermissionError("mobile", status,
                            GET_TOKEN_EVENT, 2, callback);
                    return;
                }
            }

            getCmAuthToken(status, callback);
        } else if ("telecom".equals(type)) {
            //电信
            if (!OnekeySettingManager.instance().isCTEnable()) {
                postCarrierDisableError(type, status,
                        GET_TOKEN_EVENT, 2, callback);
                return;
            }
            getCtInfo(GET_TOKEN_EVENT, status, callback);
        } else if ("unicom".equals(type)) {
            //联通
            if (!OnekeySettingManager.instance().isCUEnable()) {
                postCarrierDisableError(type, status,
                        GET_TOKEN_EVENT, 2, callback);
                return;
            }
            //accesscode为空时先获取accesscode，再换取token
            if (TextUtils.isEmpty(mCUAccessCode)) {
                // No cached code, so the access code is fetched first and exchanged for a token
                // inside its listener. That whole chain runs under the one timeout scheduled in
                // getCuAuthAccessCode.
                getCuAuthAccessCode(status, callback);
            } else {
                // The access code cached by getCuPhoneInfo is exchanged right away. The clock
                // starts now and the true flag makes getCuAuthToken schedule its own timeout,
                // since no earlier step did.
                getCuAuthToken(mCUAccessCode, status, System.currentTimeMillis(), true, callback);
            }
        } else {
            // This error response is built by hand, so netStatus and rawResult keep their
            // defaults. It is delivered on the calling thread with code "-2", and the monitor gets
            // OTHERS_EVENT_CARRIER.
            if (callback != null) {
                OnekeyLoginErrorResponse resp = new OnekeyLoginErrorResponse();
                resp.netType = type;
                resp.errorType = 2;
                resp.platformErrorCode = "-2";
                resp.platformErrorMsg = "not support operator";
                callback.onError(resp);
            }
            if (mMonitor != null) {
                mMonitor.onEvent(GET_TOKEN_EVENT, getMonitorJson(false,
                        "-2",
                        "not support operator",
                        0,
                        OTHERS_EVENT_CARRIER,
                        status,
                        callback));
            }
        }
    }

    /**
     * Marks work in flight as cancelled and clears the shared request state. Pending results,
     * including a scheduled unicom timeout, are removed from the queue, and results posted later
     * are dropped because sendOneKeyMessage and handleMessage both check the flag.
     */
    @Override
    public void cancel() {
        isCancel = true;
        if (mainHandler != null) {
            // A null token removes every callback and message of this handler, so the 1003, 1011
            // and 1012 messages all go.
            mainHandler.removeCallbacksAndMessages(null);
        }
        // Both cached codes are cleared so a token request after cancel cannot reuse an access
        // code from the cancelled flow.
        mCTAccessCode = "";
        mCUAccessCode = "";
        mIsCuReqTimeout = false;
    }

    /**
     * Token request through AuthnHelper.loginAuth. Only the config is checked here, so enable and
     * permission checks depend on the caller, as getAuthToken does them. Results are posted
     * through mainHandler like the phone request.
     */
    public void getCmAuthToken(final int status,
                               final AuthorizeCallback callback) {
        // sdk_init_error is reported with errorType 2 and GET_TOKEN_EVENT, matching the token
        // path.
        if (mCMSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error",
                        "mobile",
                        status,
                        2,
                        null));
            }
            if (mMonitor != null) {
                mMonitor.onEvent(GET_TOKEN_EVENT,
                        getMonitorJson(false, "-3", "sdk_init_error", 0,
                                CM_EVENT_CARRIER, status, callback));
            }
            return;
        }

        if (mMonitor != null) {
            mMonitor.onEvent(GET_TOKEN_SEND_EVENT,
                    getMonitorJson(CM_EVENT_CARRIER, status, callback));
        }
        // Captured after the send event, so the duration covers the loginAuth round trip and the
        // reply parsing.
        final long start = System.currentTimeMillis();
        try {
            mAuthHelper.loginAuth(mCMSettingConfig.mCMAppId,
                    mCMSettingConfig.mCMAppKey,
                    new TokenListener() {
                        @Override
                        public void onGetTokenComplete(JSONObject jsonObject) {
                            String errorCode = "-1";
                            String errorMsg = "unknown";
                            long duration = System.currentTimeMillis() - start;
                            if (jsonObject != null) {
                                errorCode = jsonObject.optString("resultCode");
                                // The token is accepted only when resultCode is exactly "103000"
                                // and "token" is present. The Bundle then carries access_token,
                                // net_type "mobile", openId, authType, authTypeDes and raw_result,
                                // with missing fields as empty strings.
                                if ("103000".equals(errorCode)) {
                                    if (jsonObject.has("token")) {
                                        String token = jsonObject.optString("token");
                                        String openId = jsonObject.optString("openId");
                                        String authType =
                                                jsonObject.optString("authType");
                                        String authTypeDesc =
                                                jsonObject.optString("authTypeDes");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("access_token", token);
                                        bundle.putString("net_type",
                                                "mobile");
                                        bundle.putString("openId", openId);
                                        bundle.putString("authType", authType);
                                        bundle.putString("authTypeDes", authTypeDesc);
                                        bundle.putString("raw_result", jsonObject.toString());
                                        sendOneKeyMessage(1011,
                                                new OnekeyResponseCallable<>(callback, bundle));
                                        if (mMonitor != null) {
                                            mMonitor.onEvent(GET_TOKEN_EVENT,
                                                    getMonitorJson(true, null, null, duration,
                                                            CM_EVENT_CARRIER, status, callback));
                                        }
                                        return;
                                    }
                                    // Code "103000" but no token: the error keeps that code with
                                    // "invalid_response". Any other code skips this block and
                                    // keeps errorMsg "unknown" with the SDK's resultCode.
                                    errorMsg = "invalid_response";
                                    errorCode = jsonObject.optString("resultCode");
                                }
                            } else {
                                // A null reply gives "-1" with "invalid_response".
                                errorMsg = "invalid_response";
                            }
                            postLoginErrorResponse(errorCode, errorMsg,
                                    "mobile",
                                    status,
                                    2,
                                    System.currentTimeMillis() - start,
                                    jsonObject, callback);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            postLoginErrorResponse("-1", error,
                    "mobile", status,
                    2,
                    System.currentTimeMillis() - start,
                    null, callback);
        }
    }

    /**
     * Shared by the telecom phone and token paths. event chooses which send event is logged,
     * whether the cached access code may be returned, and whether failures carry errorType 1 or 2.
     */
    private void getCtInfo(final String event, final int status,
                           final AuthorizeCallback callback) {

        // A cancelled flow exits without any callback or monitor event.
        if (isCancel) {
            return;
        }

        // The config is checked here for both paths, so CtAuth is never called when it was left
        // uninitialised in the constructor.
        if (mCTSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(event.equals(GET_PHONE_EVENT)
                        ? getErrorResponse("-3",
                        "sdk_init_error",
                        "telecom",
                        status,
                        1,
                        null)
                        : getErrorResponse("-3",
                        "sdk_init_error",
                        "telecom",
                        status,
                        2,
                        null));
            }

            if (mMonitor != null) {
                mMonitor.onEvent(event, getMonitorJson(false, "-3", "sdk_init_error", 0,
                        CT_EVENT_CARRIER, status, callback));
            }
            return;
        }

        // The send event is logged even when the cached code below ends the request without an SDK
        // call.
        if (mMonitor != null) {
            if (event.equals(GET_PHONE_EVENT)) {
                mMonitor.onEvent(GET_PHONE_SEND_EVENT,
                        getMonitorJson(CT_EVENT_CARRIER, status, callback));
            } else {
                mMonitor.onEvent(GET_TOKEN_SEND_EVENT,
                        getMonitorJson(CT_EVENT_CARRIER, status, callback));
            }
        }

        // 取号时已拿到的accessCode直接作为token返回
        if (event.equals(GET_TOKEN_EVENT) && !TextUtils.isEmpty(mCTAccessCode)) {
            // A token request that finds an access code from an earlier pre-login returns it as
            // access_token with net_type "telecom_v2" and monitor duration 0. The code is then
            // emptied, so a second token request runs a fresh pre-login.
            Bundle bundle = new Bundle();
            bundle.putString("net_type", "telecom_v2");
            bundle.putString("access_token", mCTAccessCode);
            sendOneKeyMessage(1011,
                    new OnekeyResponseCallable<>(callback, bundle));
            if (mMonitor != null) {
                mMonitor.onEvent(event, getMonitorJson(true, null, null,
                        0, CT_EVENT_CARRIER, status, callback));
            }
            mCTAccessCode = "";
            return;
        }

        // The configured timeout is cast to int and used for all three CtSetting values. A value
        // larger than Integer.MAX_VALUE would wrap on the cast.
        int overTime = (int) OnekeySettingManager.instance().getCTTimeout();
        // Both paths, phone and token, run the same requestPreLogin. A token request without a
        // cached code therefore gets its access_token from a new pre-login.
        CtSetting ctSetting = new CtSetting(overTime, overTime, overTime);
        final long start = System.currentTimeMillis();
        try {
            CtAuth.getInstance().requestPreLogin(ctSetting, new cn.com.chinatelecom.account.api.ResultListener() {

                @Override
                public void onResult(String resultStr) {
                    // Cleared on every reply, so a failed pre-login cannot leave an older code for
                    // the next token request.
                    mCTAccessCode = "";
                    String errorCode = "-1";
                    String errorMsg = "unknown";
                    long duration = System.currentTimeMillis() - start;

                    JSONObject jsonObject = null;
                    if (!TextUtils.isEmpty(resultStr)) {
                        try {
                            jsonObject = new JSONObject(resultStr);
                            // optInt gives 0 when "result" is missing or not numeric, so a reply
                            // with no "result" key still counts as success if data.number exists.
                            int result = jsonObject.optInt("result");
                            if (0 == result) {
                                JSONObject data = (JSONObject) jsonObject.opt("data");
                                // Success needs a data object holding "number". Its accessCode is
                                // cached and also returned as access_token, so after a successful
                                // phone request the next token request can use it without another
                                // SDK call.
                                if (data != null && data.has("number")) {
                                    String number = data.optString("number");
                                    // Stays cached whichever event started the pre-login, so a
                                    // successful token-path pre-login also leaves a code for the
                                    // next token request.
                                    mCTAccessCode = data.optString("accessCode");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("security_phone", number);
                                    bundle.putString("net_type", "telecom_v2");
                                    bundle.putString("access_token", mCTAccessCode);
                                    sendOneKeyMessage(1011,
                                            new OnekeyResponseCallable<>(callback, bundle));
                                    if (mMonitor != null) {
                                        mMonitor.onEvent(event,
                                                getMonitorJson(true, null, null, duration,
                                                        CT_EVENT_CARRIER, status, callback));
                                    }
                                    return;
                                }
                            }
                            // The numeric result becomes a string code, for example -8100 becomes
                            // "-8100", with "msg" as the message. If parsing or the cast throws,
                            // the catch keeps "-1" and "unknown".
                            errorCode = String.valueOf(jsonObject.optInt("result"));
                            errorMsg = jsonObject.optString("msg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        errorMsg = "invalid_response";
                    }

                    // The errorType follows the event: 1 reports under GET_PHONE_EVENT and 2 under
                    // GET_TOKEN_EVENT through getMonitorEvent.
                    if (event.equals(GET_PHONE_EVENT)) {
                        postLoginErrorResponse(errorCode, errorMsg,
                                "telecom_v2", status,
                                1,
                                System.currentTimeMillis() - start,
                                jsonObject, callback);
                    } else {
                        postLoginErrorResponse(errorCode, errorMsg,
                                "telecom_v2", status,
                                2,
                                System.currentTimeMillis() - start,
                                jsonObject, callback);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (event.equals(GET_PHONE_EVENT)) {
                postLoginErrorResponse("-1", error,
                        "telecom_v2", status,
                        1,
                        System.currentTimeMillis() - start,
                        null, callback);
            } else {
                postLoginErrorResponse("-1", error,
                        "telecom_v2", status,
                        2,
                        System.currentTimeMillis() - start,
                        null, callback);
            }
        }
    }

    /**
     * First step of the two-step unicom token flow. It gets an access code and, on success, calls
     * getCuAuthToken from inside the listener with the same start time and the timeout flag false,
     * so one timeout and one duration cover both steps. Errors here carry errorType 3, which
     * getMonitorEvent maps to GET_TOKEN_EVENT.
     */
    private void getCuAuthAccessCode(final int status,
                                     final AuthorizeCallback callback) {
        // Cleared first so a stale code cannot survive a failed attempt.
        mCUAccessCode = "";

        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error",
                        "unicom",
                        status,
                        3,
                        null));
            }

            if (mMonitor != null) {
                mMonitor.onEvent(GET_TOKEN_EVENT,
                        getMonitorJson(false, "-3", "sdk_init_error", 0,
                                CU_EVENT_CARRIER, status, callback));
            }
            return;
        }

        // The timeout response has errorType 3. When it fires, handleCuRequestTimeout reports it
        // under GET_TOKEN_EVENT because only errorType 1 maps to the phone event.
        long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
        OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8",
                "cu_request_time_out",
                "unicom",
                status,
                3, null);
        // Pending until getCuAuthToken's listener or this listener's failure path removes it. The
        // success path below leaves it in place on purpose so it keeps covering the token
        // exchange.
        sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT,
                new OnekeyResponseCallable<>(callback, errorResponse),
                cuTimeout);

        // No GET_TOKEN_SEND_EVENT is emitted here. getCuAuthToken emits it when the exchange
        // starts, so the send event marks the second step.
        final long start = System.currentTimeMillis();
        try {
            mUniAuthHelper.getAccesscode(mCUSettingConfig.mCUAppId,
                    mCUSettingConfig.mCUAppSecret,
                    new ResultListener() {
                        @Override
                        public void onResult(String resultStr) {
                            // Starts with the failure defaults, "-1" and "unknown". Only the
                            // success branch below returns before the failure handling at the end.
                            String errorCode = "-1";
                            String errorMsg = "unknown";
                            JSONObject cuData = null;
                            if (!TextUtils.isEmpty(resultStr)) {
                                try {
                                    cuData = new JSONObject(resultStr);
                                    String resultCode = cuData.optString("resultCode");
                                    if ("0".equals(resultCode)) {
                                        JSONObject data = (JSONObject) cuData.opt("resultData");
                                        // Success needs resultCode "0" and resultData holding
                                        // "accessCode". The timeout flag is not checked here
                                        // because getCuAuthToken checks mIsCuReqTimeout and stops
                                        // if the timeout already fired.
                                        if (data != null && data.has("accessCode")) {
                                            mCUAccessCode = data.optString("accessCode");
                                            getCuAuthToken(mCUAccessCode,
                                                    status, start,
                                                    false, callback);
                                            return;
                                        }
                                    }
                                    errorCode = cuData.optString("resultCode");
                                    errorMsg = cuData.optString("resultMsg");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                errorMsg = "invalid_response";
                            }

                            // Unlike the other unicom listeners, this one clears the access code
                            // before the timeout check, so the code is emptied even when a late
                            // reply is being dropped.
                            mCUAccessCode = "";
                            if(mIsCuReqTimeout){
                                return;
                            }

                            // Only on the failure path is the timeout removed here. On success it
                            // stays pending for the token step.
                            if (null != mainHandler
                                    && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                            }
                            postLoginErrorResponse(errorCode, errorMsg,
                                    "unicom", status,
                                    3,
                                    System.currentTimeMillis() - start,
                                    cuData, callback);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mainHandler) {
                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            }
            String error = e.getMessage();
            postLoginErrorResponse("-1", error,
                    "unicom", status,
                    3,
                    System.currentTimeMillis() - start,
                    null, callback);
        }
    }

    /**
     * Exchanges a unicom access code for a token. start is the clock origin for the reported
     * duration: the access-code step passes its own start so the total covers both steps.
     * hasRequestTimeOutFlag says whether this call must schedule its own timeout (true) or rely on
     * the one already pending from getCuAuthAccessCode (false).
     */
    public void getCuAuthToken(String accessCode,
                               final int status,
                               final long start,
                               boolean hasRequestTimeOutFlag,
                               final AuthorizeCallback callback) {

        // Checked again because this may run from the access-code listener after cancel. The
        // cached code is cleared so it is not reused.
        if (isCancel) {
            mCUAccessCode = "";
            return;
        }

        // Note that the monitor event below passes start, a clock time, in the duration position.
        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error",
                        "unicom",
                        status,
                        2,
                        null));
            }

            if (mMonitor != null) {
                mMonitor.onEvent(GET_TOKEN_EVENT,
                        getMonitorJson(false, "-3", "sdk_init_error", start,
                                CU_EVENT_CARRIER, status, callback));
            }
            mCUAccessCode = "";
            return;
        }

        // The timeout may fire during the access-code step. In that case the caller already has
        // "-8", so the exchange is skipped.
        if (mIsCuReqTimeout) {
            mCUAccessCode = "";
            return;
        }

        // Only the direct path from getAuthToken with a cached code sets this flag. The response
        // still uses errorType 3, which handleCuRequestTimeout reports under GET_TOKEN_EVENT.
        if (hasRequestTimeOutFlag) {
            long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
            OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8",
                    "cu_request_time_out",
                    "unicom",
                    status,
                    3, null);
            sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT,
                    new OnekeyResponseCallable<>(callback, errorResponse),
                    cuTimeout);
        }

        if (mMonitor != null) {
            mMonitor.onEvent(GET_TOKEN_SEND_EVENT,
                    getMonitorJson(CU_EVENT_CARRIER, status, callback));
        }

        try {
            mUniAuthHelper.getToken(mCUSettingConfig.mCUAppId,
                    mCUSettingConfig.mCUAppSecret,
                    accessCode,
                    new ResultListener() {
                        @Override
                        public void onResult(String resultStr) {

                            // The access code is used once: it is cleared on every reply, so a
                            // later getAuthToken starts from the access-code step.
                            mCUAccessCode = "";

                            // A reply after the timeout is dropped so the caller does not get a
                            // second outcome after "-8".
                            if(mIsCuReqTimeout){
                                return;
                            }

                            if (null != mainHandler
                                    && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                            }

                            String errorCode = "-1";
                            String errorMsg = "unknown";
                            JSONObject cuData = null;
                            long duration = System.currentTimeMillis() - start;
                            if (!TextUtils.isEmpty(resultStr)) {
                                try {
                                    cuData = new JSONObject(resultStr);
                                    String resultCode = cuData.optString("resultCode");
                                    // Success needs resultCode "0" and resultData holding
                                    // "access_token". expires_in is stored as a string from
                                    // optLong, so a missing value becomes "0", and open_id is
                                    // renamed openId in the Bundle.
                                    if ("0".equals(resultCode)) {
                                        JSONObject data = (JSONObject) cuData.opt("resultData");
                                        if (data != null && data.has("access_token")) {
                                            String token = data.optString("access_token");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("access_token", token);
                                            bundle.putString("net_type", "unicom");
                                            bundle.putString("expires_in",
                                                    String.valueOf(data.optLong("expires_in")));
                                            bundle.putString("openId", data.optString("open_id"));
                                            bundle.putString("raw_result", resultStr);
                                            sendOneKeyMessage(1011,
                                                    new OnekeyResponseCallable<>(callback, bundle));
                                            if (mMonitor != null) {
                                                mMonitor.onEvent(GET_TOKEN_EVENT,
                                                        getMonitorJson(true, null, null, duration,
                                                                CU_EVENT_CARRIER, status, callback));
                                            }
                                            return;
                                        }
                                        // Code "0" without access_token keeps "invalid_response":
                                        // the check below skips reading resultMsg when the code is
                                        // "0", so the error goes out as "0"/"invalid_response".
                                        errorMsg = "invalid_response";
                                    }
                                    errorCode = cuData.optString("resultCode");
                                    if (!"0".equals(resultCode)) {
                                        errorMsg = cuData.optString("resultMsg");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                errorMsg = "invalid_response";
                            }
                            // Uses the duration measured at the top of the listener, before
                            // parsing, unlike the other listeners that measure it again at this
                            // point.
                            postLoginErrorResponse(errorCode, errorMsg,
                                    "unicom", status,
                                    2,
                                    duration,
                                    cuData, callback);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mainHandler) {
                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            }
            String error = e.getMessage();
            postLoginErrorResponse("-1", error,
                    "unicom", status,
                    2,
                    System.currentTimeMillis() - start,
                    null, callback);
        }
    }

    /**
     * errorType: 1 is a phone-number request, 2 a token request, and 3
     * the unicom access-code step of a token request.
     */
    private OnekeyLoginErrorResponse getErrorResponse(String errorCode,
                                                      String errorMsg,
                                                      String type,
                                                      int status,
                                                      int errorType,
                                                      JSONObject rawData) {
        // Builds a new response object on every call. rawResult holds the carrier JSON when the
        // caller has one, and null for local check failures and exceptions.
        OnekeyLoginErrorResponse response = new OnekeyLoginErrorResponse();
        response.netType = type;
        response.netStatus = status;
        response.platformErrorCode = errorCode;
        response.platformErrorMsg = errorMsg;
        response.errorType = errorType;
        response.rawResult = rawData;
        return response;
    }

    /**
     * Reports the "-5" disabled-carrier error. It calls the callback directly on the current
     * thread, skipping mainHandler, unless the flow was cancelled, and logs the event with
     * duration 0 since no SDK call was made.
     */
    private void postCarrierDisableError(String type,
                                         int status,
                                         String event,
                                         int errorType,
                                         AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            callback.onError(getErrorResponse("-5", "carrier_disable_error",
                    type, status,
                    errorType,
                    null));
        }

        if (mMonitor != null) {
            mMonitor.onEvent(event, getMonitorJson(false, "-5", "carrier_disable_error", 0,
                    type, status, callback));
        }
    }

    /**
     * Reports the "-6" mobile-data error on the calling thread, like postCarrierDisableError. The
     * event and errorType passed in decide whether it counts as a phone or token failure.
     */
    private void postDataMobileDisableError(String type,
                                            int status,
                                            String event,
                                            int errorType,
                                            AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            callback.onError(getErrorResponse("-6",
                    "no_mobile_data_error", type,
                    status,
                    errorType,
                    null));
        }

        if (mMonitor != null) {
            mMonitor.onEvent(event, getMonitorJson(false, "-6",
                    "no_mobile_data_error", 0, type, status, callback));
        }
    }

    /**
     * Reports the "-7" missing READ_PHONE_STATE error directly to the callback, and to the monitor
     * under the event passed in.
     */
    private void postNoPermissionError(String type,
                                       int status,
                                       String event,
                                       int errorType,
                                       AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            callback.onError(getErrorResponse("-7",
                    "no_read_phone_state_permission_error", type,
                    status,
                    errorType,
                    null));
        }
        if (mMonitor != null) {
            mMonitor.onEvent(event, getMonitorJson(false, "-7",
                    "no_read_phone_state_permission_error", 0, type, status, callback));
        }
    }

    /**
     * Common failure path for SDK replies and SDK exceptions. The error goes through mainHandler
     * as message 1012 so the callback runs on the main looper. The monitor event and carrier are
     * derived from errorType and type, for example errorType 3 and "unicom" give GET_TOKEN_EVENT
     * with "china_unicom".
     */
    private void postLoginErrorResponse(String errorCode, String errorMsg,
                                        String type,
                                        int status,
                                        int errorType,
                                        long duration,
                                        JSONObject rawData,
                                        AuthorizeCallback callback) {
        OnekeyLoginErrorResponse errorResponse =
                getErrorResponse(errorCode, errorMsg, type,
                        status, errorType, rawData);
        // sendOneKeyMessage drops this after cancel, but the monitor event below is still sent.
        sendOneKeyMessage(1012,
                new OnekeyResponseCallable<>(callback, errorResponse));
        if (mMonitor != null) {
            // getMonitorEvent returns "" for an errorType other than 1, 2 or 3, in which case the
            // event name is empty.
            mMonitor.onEvent(getMonitorEvent(errorType),
                    getMonitorJson(false, errorCode, errorMsg,
                            duration, getCarrierEvent(type), status, callback));
        }
    }

    /**
     * Maps the class's carrier strings to the monitor carrier constants. Any other string,
     * including "telecom_v2", gives an empty string.
     */
    private String getCarrierEvent(String carrier) {
        String carrierEvent = "";
        switch (carrier) {
            case "telecom":
                carrierEvent = CT_EVENT_CARRIER;
                break;
            case "mobile":
                carrierEvent = CM_EVENT_CARRIER;
                break;
            case "unicom":
                carrierEvent = CU_EVENT_CARRIER;
                break;
            default:
                break;
        }
        return carrierEvent;
    }

    // 1003: 联通请求超时，1011: 成功回调，1012: 失败回调
    protected Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Field initializers run before the constructor body, so mainHandler exists before any
        // request can post to it. It is bound to the main looper whichever thread builds this
        // object, which is how SDK results reach callbacks on the main thread.
        @Override
        public void handleMessage(Message msg) {
            // Rechecked on delivery because a message may have been queued just before cancel ran.
            // That covers the window between the send-side check and removeCallbacksAndMessages.
            if (isCancel) {
                return;
            }
            // A message whose obj is not an OnekeyResponseCallable leaves callable null. Every
            // case below then does nothing except the timeout case, which still sets the flag.
            OnekeyResponseCallable callable = null;
            if (msg.obj != null) {
                if (msg.obj instanceof OnekeyResponseCallable) {
                    callable = (OnekeyResponseCallable) msg.obj;
                }
            }
            // 1011 needs a Bundle response and 1012 an OnekeyLoginErrorResponse. A mismatched pair
            // is ignored, so each sender must pair the code with the right response type.
            switch (msg.what) {
                case MSG_CU_REQUEST_TIME_OUT:
                    handleCuRequestTimeout(callable);
                    break;
                case 1011:
                    if (null != callable
                            && null != callable.mCallback
                            && callable.response instanceof Bundle) {
                        callable.mCallback.onSuccess((Bundle) callable.response);
                    }
                    break;
                case 1012:
                    if (null != callable
                            && null != callable.mCallback
                            && callable.response instanceof OnekeyLoginErrorResponse) {
                        callable.mCallback.onError(((OnekeyLoginErrorResponse) callable.response));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the main looper when the unicom timeout message fires. It first sets the flag that
     * makes every unicom listener drop later replies, then empties the cached code.
     */
    private void handleCuRequestTimeout(OnekeyResponseCallable callable) {
        // Set even when callable is unusable, so late replies are dropped whether or not an error
        // was delivered.
        mIsCuReqTimeout = true;
        mCUAccessCode = "";
        if (null != callable
                && null != callable.mCallback
                && callable.response instanceof OnekeyLoginErrorResponse) {
            OnekeyLoginErrorResponse response = ((OnekeyLoginErrorResponse) callable.response);
            callable.mCallback.onError(response);
            if (mMonitor != null) {
                // errorType 1 was used for the phone request, so it maps to GET_PHONE_EVENT. The 3
                // used by both token-path timeouts maps to GET_TOKEN_EVENT.
                String event = response.errorType == 1
                        ? GET_PHONE_EVENT : GET_TOKEN_EVENT;
                // The configured timeout is reported as the duration, not a measured time, since
                // the request never finished.
                long timeout = OnekeySettingManager.instance().getCUTimeout();
                mMonitor.onEvent(event,
                        getMonitorJson(false, response.platformErrorCode,
                                response.platformErrorMsg, timeout,
                                CU_EVENT_CARRIER, response.netStatus, callable.mCallback));
            }
        }
    }

    /**
     * Posts a result to mainHandler for immediate delivery on the main looper. Nothing is posted
     * after cancel, and an obj left null reaches handleMessage as null.
     */
    public void sendOneKeyMessage(int msg, Object obj) {
        if (isCancel) {
            return;
        }
        // Message.obtain takes from the platform's pool instead of allocating each time.
        Message message = Message.obtain();
        message.what = msg;
        if (obj != null) {
            message.obj = obj;
        }

        if (mainHandler != null) {
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Same as sendOneKeyMessage but delivered after delay milliseconds. The unicom timeout uses
     * it, and cancel or removeMessages can take it back before it fires.
     */
    public void sendOneKeyMessageDelay(int msg, Object obj, long delay) {
        if (isCancel) {
            return;
        }
        Message message = Message.obtain();
        message.what = msg;
        if (obj != null) {
            message.obj = obj;
        }

        if (mainHandler != null) {
            // sendMessageDelayed measures the delay in milliseconds from now, so getCUTimeout is
            // treated as milliseconds here.
            mainHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Builds the outcome payload for monitor events. The callback's extra fields go in first and
     * the fixed keys after, so a fixed key overwrites an extra of the same name. For example, an
     * extra "carrier":"x" is replaced by the real carrier.
     */
    public JSONObject getMonitorJson(boolean success,
                                     String errorCode,
                                     String errorMsg,
                                     long duration,
                                     String carrier, int status,
                                     AuthorizeCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // Extras are copied before the fixed fields, which is what lets the fixed fields win
            // on a clash.
            setExtraJsonData(callback, json);
            json.put("result_value", success ? 1 : 0);
            // error_code and error_msg are written only on failure. On success they are left out
            // entirely rather than sent as null.
            if (!success) {
                json.put("error_code", errorCode);
                json.put("error_msg", errorMsg);
            }
            json.put("duration", duration);
            json.put("carrier", carrier);
            json.put("network_type", getNetStatusStr(status));
            json.put("permission", hasReadPhoneStatePermission());
            json.put("params_for_special", "uc_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Payload for the *_SEND_EVENT events. It has the same extras and context fields as the
     * outcome payload, but no result_value, error or duration, since the request has only just
     * started.
     */
    public JSONObject getMonitorJson(String carrier, int status,
                                     AuthorizeCallback callback) {
        JSONObject json = new JSONObject();
        try {
            setExtraJsonData(callback, json);
            json.put("carrier", carrier);
            json.put("network_type", getNetStatusStr(status));
            json.put("permission", hasReadPhoneStatePermission());
            json.put("params_for_special", "uc_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Copies the extra fields a OneLoginCallback supplies through onSendEvent into the monitor
     * JSON, as strings. Any exception is swallowed, so keys copied before a failure stay and the
     * monitor event is still sent.
     */
    private void setExtraJsonData(AuthorizeCallback callback, JSONObject json) {

        if (json != null
                && callback != null) {
            try {
                // Callbacks of other AuthorizeCallback types add no extras.
                if (callback instanceof OneLoginCallback) {
                    OneLoginCallback loginCallback = (OneLoginCallback) callback;
                    JSONObject data = loginCallback.onSendEvent();
                    if (data != null && data.length() > 0) {
                        Iterator it = data.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            // getString also accepts non-string values, which arrive converted to
                            // text, so numbers and booleans from onSendEvent are stored as
                            // strings.
                            String value = data.getString(key);
                            json.put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the carrier string together with NetworkTypeHelper's carrier log and the
     * READ_PHONE_STATE flag. It runs on every getCarrier call, including the ones inside
     * getPhoneInfo and getAuthToken.
     */
    public void onGetCarrierEvent(String carrier) {
        if (mMonitor != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("carrier", carrier);
                json.put("carrier_log",
                        NetworkTypeHelper.getCarrierLog(mApplicationContext));
                json.put("permission", hasReadPhoneStatePermission());
                json.put("params_for_special", "uc_login");
                mMonitor.onEvent(GET_CARRIER_EVENT, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the network status as text, using the same mapping as the request events, plus
     * NetworkTypeHelper's network log.
     */
    public void onGetNetworkStatusEvent(int status) {
        if (mMonitor != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("network", getNetStatusStr(status));
                json.put("network_log",
                        NetworkTypeHelper.getNetTypeLog(mApplicationContext));
                json.put("permission", hasReadPhoneStatePermission());
                json.put("params_for_special", "uc_login");
                mMonitor.onEvent(GET_NETWORK_STATUS_EVENT, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 or 0 instead of a boolean so the "permission" field is numeric in every monitor
     * payload.
     */
    private int hasReadPhoneStatePermission() {
        boolean result = CommonUtils.hasPermission(mApplicationContext,
                Manifest.permission.READ_PHONE_STATE);
        return result ? 1 : 0;
    }

    /**
     * Maps the errorType of a response to its outcome event: 1 to the phone event, and both 2 and
     * the unicom access-code step 3 to the token event.
     */
    private String getMonitorEvent(int errorType) {
        String monitorEvent = "";
        switch (errorType) {
            case 1:
                monitorEvent = GET_PHONE_EVENT;
                break;
            case 2:
            case 3:
                monitorEvent = GET_TOKEN_EVENT;
                break;
            default:
                break;
        }
        return monitorEvent;
    }

    /**
     * Turns the status code from NetworkTypeHelper into text for monitor payloads. For example, 3
     * becomes "cellular&wifi", and a value outside -1..3 becomes an empty string.
     */
    private String getNetStatusStr(int status) {
        String strStatus = "";
        switch (status) {
            case -1:
                strStatus = "error";
                break;
            case 0:
                strStatus = "no_network";
                break;
            case 1:
                strStatus = "cellular";
                break;
            case 2:
                strStatus = "wifi";
                break;
            case 3:
                strStatus = "cellular&wifi";
                break;
            default:
                break;
        }

        return strStatus;
    }
}
