/*
 * Account submit: open id, token, ID card and name all go into the form.
 */
package com.ss.union.sdk.realname.request;

/**
 * Verifies the signed-in account.
 */
public class AccountAuthRequest extends AuthResult {
    public String openId;
    public String token;
    public String idCard;
    public String realName;
}
