/*
 * Debug helpers that join their parts with single spaces and log them under the tag DebugLog.
 */
package com.ss.union.sdk.debug;

import com.ss.union.gamecommon.util.LogUtils;

/**
 * The account flow's debug log.
 */
public class DebugLog {

    public static void log(String... parts) {
        LogUtils.d("DebugLog", String.join(" ", parts));
    }

    public static void logError(int code, String msg) {
        // For code 5 and message x the logged line reads "error 5:x".
        log("error", code + ":" + msg);
    }

    public static void logAutoLogin() {
        log("auto login");
    }

    public static void logGuestLogin() {
        log("guest login");
    }

    public static void markPhoneLogin() {
        log("phone login");
    }

    public static void markCaptchaShow() {
        log("captcha shown");
    }
}
