/*
 * Holds one immutable set of carrier credentials plus an optional monitor, and is the factory for
 * the service. createService passes the whole config to the service, which reads each carrier's
 * settings through the getters. A null carrier config means that carrier is not set up.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;

/**
 * The app's keys for each carrier and the monitor that receives the service's events. A carrier
 * without a config answers sdk_init_error (-3).
 */
public class OnekeyLoginConfig {
    private final CMSettingConfig cmSettingConfig;
    private final CTSettingConfig ctSettingConfig;
    private final CUSettingConfig cuSettingConfig;
    private final IOnekeyMonitor monitor;

    /**
     * No argument is checked here; any carrier config and the monitor may be null, as the
     * example's null monitor shows.
     */
    public OnekeyLoginConfig(CMSettingConfig cm, CTSettingConfig ct, CUSettingConfig cu, IOnekeyMonitor monitor) {
        this.cmSettingConfig = cm;
        this.ctSettingConfig = ct;
        this.cuSettingConfig = cu;
        this.monitor = monitor;
    }

    /**
     * Creates the one-key login service. Throws IllegalStateException when the app lacks one of
     * the network permissions the service needs.
     */
    public IOnekeyLoginService createService(Context context) {
        // Builds a new service on each call; the config itself is shared, not copied, by each
        // service made from it.
        return new OnekeyLoginServiceImpl(context, this);
    }

    public CMSettingConfig getCMSettingConfig() {
        return cmSettingConfig;
    }

    public CTSettingConfig getCTSettingConfig() {
        return ctSettingConfig;
    }

    public CUSettingConfig getCUSettingConfig() {
        return cuSettingConfig;
    }

    public IOnekeyMonitor getMonitor() {
        return monitor;
    }

    /** China Mobile. */
    public static class CMSettingConfig {
        /**
         * Key fields are package-private with no getters, so only classes in this package can read
         * them.
         */
        final String mCMAppId;
        final String mCMAppKey;

        public CMSettingConfig(String appId, String appKey) {
            mCMAppId = appId;
            mCMAppKey = appKey;
        }
    }

    /** China Telecom; its SDK logs through a logger with the given tag when showLog is set. */
    public static class CTSettingConfig {
        final String mCTAppKey;
        final String mCTAppSecret;
        private final boolean showLog;
        private final String logTag;

        /**
         * logTag may be null when showLog is false; the example passes exactly that.
         */
        public CTSettingConfig(String appKey, String appSecret, boolean showLog, String logTag) {
            mCTAppKey = appKey;
            mCTAppSecret = appSecret;
            this.showLog = showLog;
            this.logTag = logTag;
        }

        public boolean isShowLog() {
            return showLog;
        }

        public String getLogTag() {
            return logTag;
        }
    }

    /** China Unicom. */
    public static class CUSettingConfig {
        final String mCUAppId;
        final String mCUAppSecret;

        public CUSettingConfig(String appId, String appSecret) {
            mCUAppId = appId;
            mCUAppSecret = appSecret;
        }
    }
}
