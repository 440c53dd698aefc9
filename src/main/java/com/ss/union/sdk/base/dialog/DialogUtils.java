/*
 * Shows a message dialog with a single confirm button. Clicking it calls the account callback's
 * onConfirm.
 */
package com.ss.union.sdk.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.module.user.UserCallbacks;

public class DialogUtils {

    public static class ConfirmDialogUtil {

        /**
         * A message the user must confirm; the callback runs on confirm.
         */
        public static void show(Activity activity, String message, final UserCallbacks.AccountCallback callback) {
            // Not cancelable, so the back key does nothing and the button is the only way out. The
            // button label is the lg_confirm_ok string.
            new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                    .setPositiveButton(ResUtil.getInstance().getString("lg_confirm_ok"), (dialog, which) -> callback.onConfirm())
                    .show();
        }
    }
}
