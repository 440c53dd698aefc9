/*
 * Stores one preview count per video id in a private preferences file.
 */
package com.ss.union.sdk.common.stat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How often each video was previewed, kept on the device.
 */
public class ShareStatistics {
    private final SharedPreferences preferences;

    private ShareStatistics(Context context) {
        preferences = context.getSharedPreferences("lg_share_statistics", Context.MODE_PRIVATE);
    }

    public static ShareStatistics getInstance(Context context) {
        // Every call builds a new object over the same file, so writes from any instance land
        // together.
        return new ShareStatistics(context);
    }

    public void savePreviewCount(int videoId, int count) {
        // Video id 7 gives the key preview_count_7. A new count replaces the old one.
        preferences.edit().putInt("preview_count_" + videoId, count).apply();
    }
}
