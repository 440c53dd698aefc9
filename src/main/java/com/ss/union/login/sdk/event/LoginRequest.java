/*
 * Carries a captcha, its scene and an error text, and defines the login types together with the
 * strings sent for them.
 */
package com.ss.union.login.sdk.event;

public class LoginRequest {
    public String captcha;
    public int captchaScene;
    public String errorMsg;

    public enum LoginType {
        LOGIN_TYPE_GUEST("guest"),
        LOGIN_TYPE_DY("douyin"),
        LOGIN_TYPE_TT("toutiao"),
        LOGIN_TYPE_PHONE("phone"),
        LOGIN_TYPE_CLOUD_PHONE("cloud_phone");

        /**
         * This is the string sent as "login_type" in the account requests, for example "phone" for
         * LOGIN_TYPE_PHONE.
         */
        private final String value;

        LoginType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
