package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

/** Stand-in for Alipay's SDK (called members only). */
public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
