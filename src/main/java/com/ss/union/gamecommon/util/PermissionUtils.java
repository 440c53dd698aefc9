/*
 * Checks whether the given context has been granted a permission, by comparing
 * checkSelfPermission's answer with PERMISSION_GRANTED.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
