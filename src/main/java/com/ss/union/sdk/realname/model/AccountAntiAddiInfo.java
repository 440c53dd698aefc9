/*
 * Holds the account's anti-addiction state. Only the enabled flag is fixed at construction; the
 * limit and the minor flag stay public and writable.
 */
package com.ss.union.sdk.realname.model;

/**
 * The signed-in account's anti-addiction state as the SDK knows it: limitTime is the play time
 * left in seconds, 0 when unknown.
 */
public class AccountAntiAddiInfo {
    private final boolean antiEnabled;
    public long limitTime;
    public boolean isMinor;

    public AccountAntiAddiInfo(boolean antiEnabled, long limitTime, boolean isMinor) {
        this.antiEnabled = antiEnabled;
        this.limitTime = limitTime;
        this.isMinor = isMinor;
    }

    public boolean isAntiEnabled() {
        return antiEnabled;
    }
}
