/*
 * A plain holder: the constructor sets both tokens once, and they stay public for later reads.
 */
package com.ss.union.login.sdk.event;

/**
 * A phone login's tokens: the login token, and the token that binds the phone to a visitor.
 */
public class LoginSuccessEvent {
    public String token;
    public String bindToken;

    public LoginSuccessEvent(String token, String bindToken) {
        this.token = token;
        this.bindToken = bindToken;
    }
}
