/*
 * Describes the result of an account switch. Its one constant carries a message text, which
 * getError_msg returns.
 */
package com.ss.union.login.sdk.result;

public enum LGAccountSwitchResult {
    CANCEL_SWITCH("用户取消切换帐号");

    private final String error_msg;

    LGAccountSwitchResult(String errorMsg) {
        this.error_msg = errorMsg;
    }

    public String getError_msg() {
        return error_msg;
    }
}
