/*
 * A single runtime permission check for the one-key classes; it is true only when the permission
 * is currently granted.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

class CommonUtils {

    static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
