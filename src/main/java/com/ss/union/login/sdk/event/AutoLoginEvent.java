/*
 * Holds an auto login's outcome with the requested login type echoed back; user is null whenever
 * the request failed.
 */
package com.ss.union.login.sdk.event;

import com.ss.union.login.sdk.model.User;

public class AutoLoginEvent {
    public User user;
    public int errorCode;
    public String errorMsg;
    public String loginType;
    /**
     * The server's answer, for the failure report.
     */
    public String extra;
}
