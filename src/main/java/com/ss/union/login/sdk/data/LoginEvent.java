/*
 * Filled in by the guest login request: user is null on failure, and errorCode is 0 on success.
 */
package com.ss.union.login.sdk.data;

import com.ss.union.login.sdk.model.User;

/**
 * A guest login's result.
 */
public class LoginEvent {
    public User user;
    public int errorCode;
    public String errorMsg;
    /**
     * The server's answer, for the failure report.
     */
    public String detail;
}
