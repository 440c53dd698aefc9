/*
 * Groups the account callbacks; AccountCallback has a single method that is called when the user
 * confirms.
 */
package com.ss.union.login.sdk.module.user;

public interface UserCallbacks {

    interface AccountCallback {
        void onConfirm();
    }
}
