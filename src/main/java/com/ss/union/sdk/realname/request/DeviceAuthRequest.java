/*
 * Device submit with no account fields; the requester adds the device id.
 */
package com.ss.union.sdk.realname.request;

/**
 * Verifies the device, for a visitor.
 */
public class DeviceAuthRequest extends AuthResult {
    public String idCard;
    public String realName;
}
