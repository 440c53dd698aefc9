/*
 * Small UI helpers. One picks an error string resource by code; the other builds a themed progress
 * dialog that the caller must show.
 */
package com.ss.union.sdk.article.base.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ss.union.gamecommon.util.ResUtil;

public class UiHelper {

    /**
     * The text for an error that came without a message: -1 is a request that got no answer.
     */
    public static int getErrorMessageRes(int error) {
        // Any code other than -1, including 0, gets the server error text.
        return ResUtil.getInstance().getIdentifier("string", error == -1 ? "lg_error_network" : "lg_error_server");
    }

    public static ProgressDialog createLoadingDialog(Activity activity, boolean night) {
        return new ProgressDialog(activity, night ? android.R.style.Theme_DeviceDefault_Dialog
                : android.R.style.Theme_DeviceDefault_Light_Dialog);
    }
}
