/*
 * Base class of both submits; RealNameRequester tells them from a query by it. The error fields
 * are set only on failure.
 */
package com.ss.union.sdk.realname.request;

/**
 * A real-name submit's answer, filled in by RealNameRequester.
 */
public class AuthResult {
    public boolean isIdentifyValidated;
    public boolean isAdult;
    public int errorCode;
    public String errorMessage;
}
