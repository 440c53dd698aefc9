/*
 * Checks whether the package com.tencent.mm is installed. getPackageInfo throws
 * NameNotFoundException for an absent package, and that becomes false.
 */
package com.ss.union.sdk.article.base.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

    public static boolean isWechatInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
