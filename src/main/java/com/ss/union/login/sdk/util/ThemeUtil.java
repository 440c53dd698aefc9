/*
 * Maps a resource id to a night-mode variant by looking up its name at runtime.
 */
package com.ss.union.login.sdk.util;

import android.content.Context;
import android.content.res.Resources;

import com.ss.union.game.sdk.GameSdk;

public class ThemeUtil {

    /**
     * In night mode the resource's "_night" twin when there is one.
     */
    public static int getThemeRes(int res, boolean night) {
        if (!night) {
            return res;
        }
        Context context = GameSdk.getInstance().getContext();
        Resources resources = context.getResources();
        // The variant must share the type and app package. For a drawable named lg_bg this looks
        // up drawable lg_bg_night. getIdentifier answers 0 when there is none, so the day id is
        // kept.
        int nightRes = resources.getIdentifier(resources.getResourceEntryName(res) + "_night",
                resources.getResourceTypeName(res), context.getPackageName());
        return nightRes != 0 ? nightRes : res;
    }
}
