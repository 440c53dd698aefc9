/*
 * Receives the outcome of a one-key request: a data Bundle on success, or an error response.
 */
package com.bytedance.sdk.account.platform.base;

import android.os.Bundle;

public interface AuthorizeCallback {

    void onSuccess(Bundle data);

    void onError(OnekeyLoginErrorResponse response);
}
