/*
 * shouldCopy is a plain string prefix test. Null gives false, and any path that is not under the
 * external storage root gives true.
 */
package com.ss.union.sdk.videoshare;

import android.os.Environment;

public class ShareFileUtils {

    /**
     * A video outside shared storage must be copied there before another app can share it.
     */
    public static boolean shouldCopy(String path) {
        return path != null && !path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }
}
