/*
 * Adds an error code to the captcha fields inherited from LoginRequest.
 */
package com.ss.union.login.sdk.event;

import android.text.TextUtils;

/**
 * A refused phone login: it asks for a captcha when it carries one, or for the user's
 * authorisation otherwise.
 */
public class LoginResultEvent extends LoginRequest {
    public int errorCode;

    public boolean isValid() {
        // An error code of 0 counts as not valid; any other code, including a negative one, counts
        // as valid.
        return errorCode != 0;
    }

    public boolean needCaptcha() {
        // A null captcha and an empty captcha both mean no captcha is needed, so needAuth then
        // returns true.
        return !TextUtils.isEmpty(captcha);
    }

    public boolean needAuth() {
        return !needCaptcha();
    }
}
