/*
 * Singleton that starts DouyinAuth authorization and translates its listener into AuthCallback. An
 * authorization yields onSuccess with the code; a refusal yields onFailure with the code and error
 * passed through unchanged.
 */
package com.ss.union.sdk.login;

import android.app.Activity;

import douyinauth.DouyinAuth;

/**
 * Douyin authorisation: hands the request to Douyin and answers an auth code or an error.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public interface AuthCallback {
        void onSuccess(String code);

        void onFailure(int code, String error);
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void authorize(Activity activity, final AuthCallback callback) {
        // Each call registers its own listener, so overlapping calls each answer their own
        // callback.
        DouyinAuth.authorize(activity, new DouyinAuth.Listener() {
            @Override
            public void onAuthorized(String code) {
                callback.onSuccess(code);
            }

            @Override
            public void onRefused(int code, String error) {
                callback.onFailure(code, error);
            }
        });
    }
}
