/*
 * The result of a real-name check reaches the game either as onSuccess, with whether the identity
 * is verified and whether the user is an adult, or as onFail with a coded exception.
 */
package com.ss.union.login.sdk.callback;

import com.ss.union.login.sdk.LGException;

/**
 * The game's answer for verification it opened itself (type 108).
 */
public interface LGRealNameAuthCallback {
    void onSuccess(boolean validated, boolean adult);

    void onFail(LGException e);
}
