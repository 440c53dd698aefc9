/*
 * Holds a freshly fetched captcha, or null when the captcha refresh request failed.
 */
package com.ss.union.login.sdk.event;

public class CaptchaEvent {
    public String captcha;

    public CaptchaEvent(String captcha) {
        this.captcha = captcha;
    }
}
