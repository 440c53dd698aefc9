/*
 * Pairs a result of any type with the callback meant for it, so both travel as one object.
 */
package com.bytedance.sdk.account.platform.onekey;

import com.bytedance.sdk.account.platform.base.AuthorizeCallback;

/**
 * A result waiting on the main handler for the callback it goes to.
 */
class OnekeyResponseCallable<T> {
    final AuthorizeCallback mCallback;
    final T response;

    OnekeyResponseCallable(AuthorizeCallback callback, T response) {
        mCallback = callback;
        this.response = response;
    }
}
