/*
 * Holds the outcome of a login by auth code or phone token, tagged with the requested type; user
 * is null on failure.
 */
package com.ss.union.login.sdk.event;

import com.ss.union.login.sdk.model.User;

public class DouyinAuthResult {
    public LoginRequest.LoginType loginType;
    public User user;
    public int errorCode;
    public String errorMsg;
}
