/*
 * Process-wide one-key switches and timeouts held in a single instance. Any code may change them
 * at any time, and every reader sees the latest values.
 */
package com.bytedance.sdk.account.platform.onekey;

/**
 * Which carriers are switched on, whether each needs mobile data or READ_PHONE_STATE, and the
 * carriers' timeouts in milliseconds. All carriers start on, with no data or permission need.
 */
public class OnekeySettingManager {
    /**
     * A single eager instance, so settings persist for the whole process and apply to every
     * service made after them.
     */
    private static final OnekeySettingManager INSTANCE = new OnekeySettingManager();

    private boolean cmEnable = true;
    private boolean ctEnable = true;
    private boolean cuEnable = true;
    private boolean needCMDataMobile;
    private boolean needCUDataMobile;
    private boolean needCMPhonePermission;
    /**
     * Three seconds per carrier until setTimeouts changes it.
     */
    private long cmTimeout = 3000;
    private long ctTimeout = 3000;
    private long cuTimeout = 3000;

    public static OnekeySettingManager instance() {
        return INSTANCE;
    }

    public boolean isCMEnable() {
        return cmEnable;
    }

    public boolean isCTEnable() {
        return ctEnable;
    }

    public boolean isCUEnable() {
        return cuEnable;
    }

    public boolean needCMDataMobile() {
        return needCMDataMobile;
    }

    public boolean needCUDataMobile() {
        return needCUDataMobile;
    }

    public boolean needCMPhonePermission() {
        return needCMPhonePermission;
    }

    public long getCMTimeout() {
        return cmTimeout;
    }

    public long getCTTimeout() {
        return ctTimeout;
    }

    public long getCUTimeout() {
        return cuTimeout;
    }

    /**
     * Sets all three at once. To change one carrier, pass the current values of the others from
     * their getters.
     */
    public void setCarrierEnable(boolean cm, boolean ct, boolean cu) {
        cmEnable = cm;
        ctEnable = ct;
        cuEnable = cu;
    }

    public void setNeedDataMobile(boolean cm, boolean cu) {
        needCMDataMobile = cm;
        needCUDataMobile = cu;
    }

    public void setNeedCMPhonePermission(boolean need) {
        needCMPhonePermission = need;
    }

    /**
     * Values are stored as given; nothing checks for zero or negative timeouts.
     */
    public void setTimeouts(long cm, long ct, long cu) {
        cmTimeout = cm;
        ctTimeout = ct;
        cuTimeout = cu;
    }
}
