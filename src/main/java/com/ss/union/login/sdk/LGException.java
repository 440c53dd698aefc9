/*
 * A checked exception that pairs its message with an integer code, which callers read through
 * getCode to tell failures apart.
 */
package com.ss.union.login.sdk;

public class LGException extends Exception {
    private final int code;

    public LGException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
