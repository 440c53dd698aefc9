/*
 * Immutable code-and-message pair describing an outcome.
 */
package com.ss.union.gamecommon.error;

/**
 * A result's code and message; the empty one is success.
 */
public class ErrorResult {
    private final int code;
    private final String message;

    public ErrorResult() {
        // Success is code 0 with an empty message.
        this(0, "");
    }

    public ErrorResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
