package com.alipay.sdk.util;

/** Stand-in for Alipay's SDK (called members only): the result of a cashier page. */
public class H5PayResultModel {
    private final String resultCode;

    public H5PayResultModel(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultCode() {
        return resultCode;
    }
}
