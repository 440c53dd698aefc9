/*
 * Keeps the signed-in user and the auto-login record as JSON strings in the SDK preferences, read
 * back and parsed on every call. getCurrentUser feeds the token, the id and the login check. The
 * visitor and real-name choices build on isLoggedIn. saveUser and updateUser both write the user
 * first and then the auto-login record, so the two hold the same user after either call. They
 * differ only in the record's enabled flag.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.game.sdk.GameConfig;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.model.AutoLoginInfo;
import com.ss.union.login.sdk.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the auto-login record, kept in the SDK's preferences.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();
    private static final String KEY_USER = "current_user";
    private static final String KEY_AUTO_LOGIN = "auto_login_info";

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return GameSdk.getInstance().getPreferences();
    }

    public User getCurrentUser() {
        // Null when nothing is stored or the stored JSON cannot be parsed.
        return parse(preferences().getString(KEY_USER, null));
    }

    public String getToken() {
        User user = getCurrentUser();
        return user == null ? null : user.token;
    }

    public String getUserId() {
        User user = getCurrentUser();
        return user == null ? null : user.open_id;
    }

    public boolean isLoggedIn() {
        User user = getCurrentUser();
        // A stored user counts only when its mIsLogin flag is set. A user saved with isLogin false
        // leaves the device a visitor.
        return user != null && user.mIsLogin;
    }

    /**
     * Nobody is signed in: the device plays as a visitor.
     */
    public boolean isVisitor() {
        return !isLoggedIn();
    }

    /**
     * Whether the game asks for real-name verification: of the device for a visitor, of the
     * account otherwise.
     */
    public boolean isRealNameEnabled() {
        return isVisitor() ? GameConfig.getInstance().isDeviceRealNameEnabled() : GameConfig.getInstance().isAccountRealNameEnabled();
    }

    public boolean isNightMode() {
        return preferences().getBoolean("night_mode", false);
    }

    /**
     * Stores the user as the current one; it also becomes the enabled auto-login record.
     */
    public void saveUser(User user, boolean isLogin) {
        user.mIsLogin = isLogin;
        // apply() updates the in-memory preferences at once and writes to disk later, so reads
        // right after see the new user.
        preferences().edit().putString(KEY_USER, user.toJson().toString()).apply();
        // Always enabled: saving a user switches auto-login back on even if it had been turned
        // off.
        saveAutoLoginInfo(null, new AutoLoginInfo(true, user));
    }

    /**
     * Stores the user's new state, in the auto-login record too, which keeps its switch.
     */
    public void updateUser(User user, boolean isLogin) {
        user.mIsLogin = isLogin;
        preferences().edit().putString(KEY_USER, user.toJson().toString()).apply();
        AutoLoginInfo info = getAutoLoginInfo(null);
        // A missing or unreadable record counts as enabled. A record with enabled false stays
        // false while its user is replaced.
        saveAutoLoginInfo(null, new AutoLoginInfo(info == null || info.enabled, user));
    }

    public AutoLoginInfo getAutoLoginInfo(Context context) {
        try {
            String stored = preferences().getString(KEY_AUTO_LOGIN, null);
            if (stored == null) {
                return null;
            }
            JSONObject json = new JSONObject(stored);
            // A record without its user object, or with bad JSON, reads as no record at all.
            return new AutoLoginInfo(json.optBoolean("enabled"), User.fromJson(json.getJSONObject("user")));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveAutoLoginInfo(Context context, AutoLoginInfo info) {
        try {
            // Both info and info.user must be non-null.
            preferences().edit().putString(KEY_AUTO_LOGIN,
                    new JSONObject().put("enabled", info.enabled).put("user", info.user.toJson()).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static User parse(String json) {
        try {
            return json == null ? null : User.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
