/*
 * Holds the outcome of either bind request; user is null whenever the bind failed.
 */
package com.ss.union.login.sdk.event;

import com.ss.union.login.sdk.model.User;

public class VisitorBindEvent {
    public User user;
    public LoginRequest.LoginType loginType;
    public int errorCode;
    public String errorMsg;
}
