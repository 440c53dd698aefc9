/*
 * Query that sends token, open id and the type's name. The four fields after type are written only
 * on a successful answer.
 */
package com.ss.union.sdk.realname.request;

/**
 * Asks the anti-addiction state of the account or the device. birthTime is in seconds, 0 when
 * not verified; limitTime is the play time left in seconds, 0 without a limit.
 */
public class RealNameQuery {
    public enum Type {
        ACCOUNT, DEVICE
    }

    public String token;
    public String openId;
    /**
     * Must be set before the request is sent.
     */
    public Type type;
    public boolean antiEnabled;
    public long birthTime;
    public long limitTime;
    public boolean isMinor;

    public boolean isAntiEnabled() {
        return antiEnabled;
    }
}
