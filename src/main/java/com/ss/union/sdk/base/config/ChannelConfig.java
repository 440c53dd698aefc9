/*
 * Reads a boolean switch from the application's manifest meta-data, fresh on every call.
 */
package com.ss.union.sdk.base.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ss.union.game.sdk.GameSdk;

public class ChannelConfig {

    /**
     * The channel's simple mode, from the app's manifest meta-data "lg_simple_mode": only Douyin
     * and guest login, without their extras.
     */
    public static boolean isSimpleMode() {
        Context context = GameSdk.getInstance().getContext();
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // No meta-data, a missing key, or a value that is not a boolean all read false.
            // Bundle.getBoolean falls back to its default for the missing key and the wrong type.
            return meta != null && meta.getBoolean("lg_simple_mode");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
