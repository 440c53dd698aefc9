/*
 * Plain holder of a failed one-key request: the network at that time, the carrier's code and
 * message, and the carrier's raw reply.
 */
package com.bytedance.sdk.account.platform.base;

import org.json.JSONObject;

public class OnekeyLoginErrorResponse {
    public String netType;
    public int netStatus;
    public String platformErrorCode;
    public String platformErrorMsg;
    /**
     * 1 a phone-number request, 2 a token request, 3 the unicom access-code step of a token request.
     */
    public int errorType;
    public JSONObject rawResult;
}
