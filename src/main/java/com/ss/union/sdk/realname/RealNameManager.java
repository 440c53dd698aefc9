/*
 * Decides when real-name verification opens and keeps the device's result in the SDK preferences.
 * It routes visitors and accounts to the anti-addiction pages through
 * MobileActivity.startWithArguments, which takes a page code and a type code. openAntiAddiPage is
 * the shared decision: a verified adult never sees a page and gets onAntiAddiPassed instead. The
 * device path runs setDeviceRealNameResult, then the saved record, then the page; the account path
 * reads the current user in startAccountAntiAddi.
 */
package com.ss.union.sdk.realname;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.applog.AppLog;
import com.ss.union.game.sdk.GameConfig;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.LogUtils;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.callback.LGRealNameAuthCallback;
import com.ss.union.login.sdk.model.User;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.realname.model.AccountAntiAddiInfo;
import com.ss.union.sdk.realname.model.DeviceRealNameInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-name verification: when it opens, what it found, and the anti-addiction pages that follow.
 * Page 202 is for the unverified, 203 for a minor, 204 for one not adult and not known minor.
 */
public class RealNameManager {
    private static final RealNameManager INSTANCE = new RealNameManager();
    private static final String TAG = "RealNameManager";
    private static final String KEY_DEVICE_INFO = "device_real_name_info";

    /**
     * The singleton holds this until setCallback replaces it; nothing here clears it.
     */
    private LGRealNameAuthCallback callback;
    private final DeviceAntiAddiHandler deviceAntiAddiHandler = new DeviceAntiAddiHandler();

    public static RealNameManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens verification after the server refused to create a visitor (type 103).
     */
    public void start(Activity activity) {
        MobileActivity.startWithArguments(activity, MobileActivity.CODE_REAL_NAME, null, false, null, false, 103);
    }

    /**
     * Opens verification in place of the activity, which closes, for a user who still needs it
     * (type 100); the login result goes back once verification ends. False when the user needs none.
     */
    public boolean checkRealName(Activity activity, User user, Bundle result, boolean fromLogin) {
        // Stops here when there is no user, when the user is already verified, or when the game
        // does not ask for verification in the current mode.
        if (user == null || user.is_identify_validated || !AccountManager.getInstance().isRealNameEnabled()) {
            return false;
        }
        MobileActivity.startWithArguments(activity, MobileActivity.CODE_REAL_NAME, user, fromLogin, result, false, 100);
        // The calling activity closes, so a caller must not keep using it after a true return.
        activity.finish();
        return true;
    }

    public DeviceRealNameInfo getDeviceRealNameInfo() {
        DeviceRealNameInfo info = new DeviceRealNameInfo();
        // The device id always comes fresh from AppLog, never from the stored copy.
        info.did = AppLog.getDid();
        try {
            // With nothing stored, the empty object gives false for both flags. A damaged value is
            // logged and also leaves both false.
            JSONObject stored = new JSONObject(GameSdk.getInstance().getPreferences().getString(KEY_DEVICE_INFO, "{}"));
            info.isIdentifyValidated = stored.optBoolean("is_identify_validated");
            info.isAdult = stored.optBoolean("is_adult");
        } catch (JSONException e) {
            LogUtils.e(TAG, "device info: " + e);
        }
        return info;
    }

    public void saveDeviceRealNameInfo(DeviceRealNameInfo info) {
        GameSdk.getInstance().getPreferences().edit().putString(KEY_DEVICE_INFO, info.toJsonObject().toString()).apply();
    }

    /**
     * A verification that ended without a result.
     */
    public void setError(int code, String message) {
        LogUtils.e(TAG, "real-name ended: " + code + " " + message);
    }

    public LGRealNameAuthCallback getCallback() {
        return callback;
    }

    public void setCallback(LGRealNameAuthCallback callback) {
        this.callback = callback;
    }

    public void updateRealNameResult(boolean validated, boolean adult) {
        LogUtils.debug(TAG, "real-name result: validated " + validated + ", adult " + adult);
    }

    public void onAntiAddiPassed() {
        LogUtils.debug(TAG, "anti-addiction passed");
    }

    /**
     * Stores the device's result and opens the visitor's anti-addiction page.
     */
    public void setDeviceRealNameResult(boolean validated, boolean adult) {
        // Rewrites the whole stored record, so the device id is refreshed along the way.
        DeviceRealNameInfo info = getDeviceRealNameInfo();
        info.isIdentifyValidated = validated;
        info.isAdult = adult;
        saveDeviceRealNameInfo(info);
        // The device counts as minor exactly when it is verified and not adult. So verified adult
        // passes, unverified opens 202, and verified non-adult opens 203.
        openAntiAddiPage(validated, adult, validated && !adult);
    }

    public DeviceAntiAddiHandler getDeviceAntiAddiHandler() {
        return deviceAntiAddiHandler;
    }

    /**
     * Opens the signed-in account's anti-addiction page, when the game asks for it.
     */
    public void startAccountAntiAddi() {
        AccountAntiAddiInfo info = getAccountAntiAddiInfo();
        User user = AccountManager.getInstance().getCurrentUser();
        if (!info.isAntiEnabled() || user == null) {
            onAntiAddiPassed();
            return;
        }
        // isMinor comes from getAccountAntiAddiInfo. For example, validated true and adult false
        // gives minor true and page 203.
        openAntiAddiPage(user.is_identify_validated, user.is_adult, info.isMinor);
    }

    public AccountAntiAddiInfo getAccountAntiAddiInfo() {
        User user = AccountManager.getInstance().getCurrentUser();
        // limitTime is always 0 here, the unknown value.
        return new AccountAntiAddiInfo(GameConfig.getInstance().isAccountAntiAddiEnabled(), 0,
                user != null && user.is_identify_validated && !user.is_adult);
    }

    private void openAntiAddiPage(boolean validated, boolean adult, boolean minor) {
        if (validated && adult) {
            onAntiAddiPassed();
            return;
        }
        // Once the adult case has passed, an unverified user gets 202 whatever the other flags
        // are.
        openPage(GameSdk.getInstance().getContext(), !validated ? 202 : minor ? 203 : 204);
    }

    private static void openPage(Context context, int page) {
        // No user, login flag or result Bundle goes along, and the type code is 0.
        MobileActivity.startWithArguments(context, page, null, false, null, false, 0);
    }

    /**
     * The visitor's anti-addiction pages when the game does not run device anti-addiction.
     */
    public static class DeviceAntiAddiHandler {

        public void show(Activity activity, boolean payAllowed, boolean minor) {
            // Here the first flag picks 202 directly. With it false, minor picks 203, otherwise
            // 204.
            openPage(activity, payAllowed ? 202 : minor ? 203 : 204);
        }
    }
}
