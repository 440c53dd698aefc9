/*
 * A mutable holder for a single error number: whoever reports the failure sets it, and the
 * receiver reads it through getErrno.
 */
package com.ss.union.sdk.videoshare.result;

/**
 * Why screen recording could not start: -2001 no screen-capture consent screen, -2003 storage
 * permissions refused, -1004 capture refused.
 */
public class LGScreenRecordResult {
    private int errno;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }
}
