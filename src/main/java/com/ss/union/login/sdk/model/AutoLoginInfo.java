/*
 * Pairs a stored user with a flag saying whether that user may be used for automatic login.
 */
package com.ss.union.login.sdk.model;

/**
 * The stored record the next guest click logs in with, while enabled.
 */
public class AutoLoginInfo {
    public boolean enabled;
    public User user;

    public AutoLoginInfo(boolean enabled, User user) {
        this.enabled = enabled;
        this.user = user;
    }
}
