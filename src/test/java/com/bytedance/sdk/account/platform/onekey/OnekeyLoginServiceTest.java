/*
 * Robolectric tests of the one-key login service built by OnekeyLoginConfig. setUp grants
 * permissions, enables all three carriers, clears the extra requirements, and fakes a mobile SIM
 * with a line number on a mobile network. device and network reshape the telephony and
 * connectivity shadows, and tests call them to switch cases mid-test. service builds the service
 * with or without carrier configs. phoneInfo and authToken make one call and then drain the main
 * looper, because results arrive there. OnekeySettingManager.instance() holds settings that
 * survive between tests, so setUp resets them every time.
 */
package com.bytedance.sdk.account.platform.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.OneLoginCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginServiceTest {
    /**
     * These are the permissions checked when the service is created.
     * constructionNamesEveryMissingPermission denies two of them.
     */
    private static final String[] NETWORK_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE};

    private Application app;
    /**
     * events and eventParams are parallel lists that record fills in call order, so index i of
     * each belongs to the same monitor event.
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> eventParams = new ArrayList<>();

    /** Records what the service answers, and on which thread. */
    static class Recorder implements OneLoginCallback {
        Bundle success;
        OnekeyLoginErrorResponse error;
        boolean onMainThread;

        @Override
        public void onSuccess(Bundle data) {
            success = data;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(OnekeyLoginErrorResponse response) {
            error = response;
        }

        @Override
        public JSONObject onSendEvent() {
            try {
                return new JSONObject().put("scene", "login").put("step", 2);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted separately because phoneInfoErrorCodes denies and re-grants
        // it on its own.
        shadowOf(app).grantPermissions(NETWORK_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // From phoneInfoErrorCodes, the three flags are mobile, telecom and unicom: (false, true,
        // true) blocks the mobile SIM and (true, false, true) blocks the telecom SIM.
        OnekeySettingManager.instance().setCarrierEnable(true, true, true);
        OnekeySettingManager.instance().setNeedDataMobile(false, false);
        OnekeySettingManager.instance().setNeedCMPhonePermission(false);
        device("46000", "13812345678");
        network(true, false);
    }

    /**
     * The operator code decides the carrier: in these tests 46000 is mobile, 46001 unicom, 46003
     * and 46011 telecom, and 31026 unknown. A null number makes the line-number step fail.
     */
    private void device(String operator, String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    /**
     * The active network is wifi when wifi is connected, mobile when only mobile is, and null when
     * neither is. getNetworkStatus maps these states to 2, 1, 3 with both up, and 0.
     */
    private void network(boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
        NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    private static NetworkInfo info(int type, boolean connected) {
        // The detailed state and the state are kept consistent with the connected flag, and the
        // subtype is always 0.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Without configs all three carrier configs are null, and getPhoneInfo then fails with "-3".
     * Both variants route monitor events to record.
     */
    private IOnekeyLoginService service(boolean withConfigs) {
        OnekeyLoginConfig config = withConfigs
                ? new OnekeyLoginConfig(new OnekeyLoginConfig.CMSettingConfig("cm-id", "cm-key"),
                new OnekeyLoginConfig.CTSettingConfig("ct-key", "ct-secret", true, "ct"),
                new OnekeyLoginConfig.CUSettingConfig("cu-id", "cu-secret"), this::record)
                : new OnekeyLoginConfig(null, null, null, this::record);
        return config.createService(app);
    }

    private void record(String event, JSONObject params) {
        events.add(event);
        eventParams.add(params);
    }

    private static Recorder phoneInfo(IOnekeyLoginService service) {
        Recorder recorder = new Recorder();
        service.getPhoneInfo(recorder);
        // Results are posted to the main looper. Without this idle, the recorder's fields would
        // still be null when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    private static Recorder authToken(IOnekeyLoginService service) {
        Recorder recorder = new Recorder();
        service.getAuthToken(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void mobileLineGivesMaskedNumberAndToken() {
        IOnekeyLoginService service = service(true);
        assertEquals("mobile", service.getCarrier());

        Recorder phone = phoneInfo(service);
        // The masked number keeps the first 3 and last 4 digits: "13812345678" becomes
        // "138****5678".
        assertEquals("138****5678", phone.success.getString("security_phone"));
        assertEquals("mobile", phone.success.getString("net_type"));
        assertTrue(phone.onMainThread);

        Recorder token = authToken(service);
        assertTrue(token.success.getString("access_token").startsWith("CM"));
        assertEquals("mobile", token.success.getString("net_type"));
    }

    @Test
    public void carrierAndNetworkFollowTheDevice() {
        // The same service changes its answer after device and network calls, so carrier and
        // network are read on each call, not fixed at construction.
        IOnekeyLoginService service = service(true);
        device("46011", "13312345678");
        assertEquals("telecom", service.getCarrier());
        device("46001", "13012345678");
        assertEquals("unicom", service.getCarrier());
        device("31026", "13012345678");
        assertEquals("unknown", service.getCarrier());

        assertEquals(1, service.getNetworkStatus());
        network(false, true);
        assertEquals(2, service.getNetworkStatus());
        network(true, true);
        assertEquals(3, service.getNetworkStatus());
        network(false, false);
        assertEquals(0, service.getNetworkStatus());
    }

    @Test
    public void telecomHandsOutThePreLoginCodeOnce() {
        device("46003", "13312345678");
        IOnekeyLoginService service = service(true);
        Recorder phone = phoneInfo(service);
        assertEquals("133****5678", phone.success.getString("security_phone"));
        assertEquals("telecom_v2", phone.success.getString("net_type"));
        String code = phone.success.getString("access_token");

        // For telecom, the first getAuthToken returns the code handed out by getPhoneInfo; the
        // next call has none left and gets a new "CT" token.
        assertEquals(code, authToken(service).success.getString("access_token"));
        String next = authToken(service).success.getString("access_token");
        assertTrue(next.startsWith("CT"));
        assertNotEquals(code, next);
    }

    @Test
    public void unicomReusesTheCachedAccessCode() {
        device("46001", "13012345678");
        IOnekeyLoginService service = service(true);
        Recorder phone = phoneInfo(service);
        assertEquals("130****5678", phone.success.getString("security_phone"));
        assertEquals("unicom", phone.success.getString("net_type"));

        // without a line the access-code step fails, so only the cached code can give a token
        device("46001", null);
        Recorder token = authToken(service);
        assertTrue(token.success.getString("access_token").startsWith("CUT"));
        assertEquals("3600", token.success.getString("expires_in"));

        Recorder again = authToken(service);
        // Once the cached code has been used and the line is still missing, the call fails with
        // platform code "1" and errorType 3.
        assertNull(again.success);
        assertEquals("1", again.error.platformErrorCode);
        assertEquals(3, again.error.errorType);
    }

    @Test
    public void phoneInfoErrorCodes() {
        device("31026", "13812345678");
        Recorder unknown = new Recorder();
        // No idle is run here, yet the error is already set, so "-2" for an unknown carrier and
        // "-3" for missing configs are reported synchronously.
        service(true).getPhoneInfo(unknown);
        assertEquals("-2", unknown.error.platformErrorCode);

        device("46000", "13812345678");
        Recorder noConfig = new Recorder();
        service(false).getPhoneInfo(noConfig);
        assertEquals("-3", noConfig.error.platformErrorCode);

        IOnekeyLoginService service = service(true);
        OnekeySettingManager.instance().setCarrierEnable(false, true, true);
        assertEquals("-5", phoneInfo(service).error.platformErrorCode);
        device("46003", "13312345678");
        OnekeySettingManager.instance().setCarrierEnable(true, false, true);
        assertEquals("-5", phoneInfo(service).error.platformErrorCode);
        device("46000", "13812345678");
        // Each check restores its setting afterwards, because the service checks in sequence and a
        // leftover setting would fail the later checks early with the wrong code.
        OnekeySettingManager.instance().setCarrierEnable(true, true, true);

        OnekeySettingManager.instance().setNeedDataMobile(true, false);
        network(false, true);
        // With mobile data required and only wifi connected, the answer is "-6".
        assertEquals("-6", phoneInfo(service).error.platformErrorCode);
        network(true, false);

        OnekeySettingManager.instance().setNeedCMPhonePermission(true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Recorder noPermission = phoneInfo(service);
        // When the mobile-carrier phone permission is required but READ_PHONE_STATE is denied, the
        // answer is "-7" with errorType 1.
        assertEquals("-7", noPermission.error.platformErrorCode);
        assertEquals(1, noPermission.error.errorType);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        device("46000", null);
        Recorder refused = phoneInfo(service);
        // With every check passing but no line number, the carrier step fails and its own code and
        // message are passed through.
        assertEquals("200027", refused.error.platformErrorCode);
        assertEquals("no line number", refused.error.platformErrorMsg);
    }

    @Test
    public void cancelDropsQueuedResults() {
        IOnekeyLoginService service = service(true);
        Recorder recorder = new Recorder();
        service.getPhoneInfo(recorder);
        // cancel runs before the looper drains, so the queued success is dropped and neither
        // callback method ever runs.
        service.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder.success);
        assertNull(recorder.error);
    }

    @Test
    public void monitorGetsEventsWithCallbackKeys() throws Exception {
        phoneInfo(service(true));
        // The carrier and network lookups report before the number request is sent and answered,
        // and these four are the only events.
        assertEquals(List.of("one_click_carrier_response", "one_click_network_response",
                "one_click_number_request_send", "one_click_number_request_response"), events);
        JSONObject response = eventParams.get(3);
        assertEquals(1, response.getInt("result_value"));
        assertEquals("china_mobile", response.getString("carrier"));
        assertEquals("cellular", response.getString("network_type"));
        assertEquals("login", response.getString("scene"));
        // The callback put step as the int 2, but it reads back as the string "2", so callback
        // values are stored as text.
        assertEquals("2", response.get("step"));
    }

    @Test
    public void constructionNamesEveryMissingPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        try {
            service(true);
            fail();
        } catch (IllegalStateException e) {
            // Both missing permissions appear in one message, so every permission is checked
            // before the exception is thrown.
            assertEquals("please request permission as listed: [android.permission.ACCESS_WIFI_STATE, "
                    + "android.permission.CHANGE_NETWORK_STATE]", e.getMessage());
        }
    }
}
