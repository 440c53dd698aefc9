/*
 * Builds every endpoint once, as constants joined from one base address. Only the settings,
 * privacy and agreement addresses are exposed through methods, and those methods read the same
 * base as the constants.
 */
package com.ss.union.login.sdk;

/**
 * The account server's addresses, all on one base URL: the system property
 * "union.api.base_url", read when this class loads.
 */
public class ApiConstants {
    /**
     * When the property is unset, the local default is used; setting the property after the class
     * loads changes none of these values.
     */
    public static final String BASE_URL = System.getProperty("union.api.base_url", "http://localhost:8080");

    /**
     * Each constant is computed at class initialisation, so every endpoint always shares the
     * BASE_URL chosen then.
     */
    public static final String ORDER_QUERY_URL = BASE_URL + "/order/query";
    public static final String GUEST_LOGIN_URL = BASE_URL + "/user/guest_login";
    public static final String AUTO_LOGIN_URL = BASE_URL + "/user/auto_login";
    public static final String LOGIN_URL = BASE_URL + "/user/login";
    public static final String BIND_URL = BASE_URL + "/user/bind";
    public static final String CAPTCHA_URL = BASE_URL + "/user/captcha";
    public static final String REAL_NAME_DEVICE_URL = BASE_URL + "/realname/device";
    public static final String REAL_NAME_ACCOUNT_URL = BASE_URL + "/realname/account";
    public static final String REAL_NAME_QUERY_URL = BASE_URL + "/realname/query";

    /**
     * This is built again on each call, but always from the same fixed BASE_URL, so it returns the
     * same text every time.
     */
    public static String getSettingsUrl() {
        return BASE_URL + "/sdk/settings";
    }

    public static String getPrivacyPolicyUrl() {
        return BASE_URL + "/privacy";
    }

    public static String getUserAgreementUrl() {
        return BASE_URL + "/agreement";
    }
}
