/*
 * Turns a resource's type and name into its id at run time, always through the context that
 * GameSdk holds and always in that context's package. There is a single shared instance, and it
 * keeps no state of its own.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;

import com.ss.union.game.sdk.GameSdk;

/**
 * Looks up the SDK's resources by name in the application's package.
 */
public class ResUtil {
    private static final ResUtil INSTANCE = new ResUtil();

    public static ResUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The resource's id, or 0 when there is none of that type and name.
     */
    public int getIdentifier(String type, String name) {
        Context context = GameSdk.getInstance().getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getString(String name) {
        // An unknown name gives id 0, and Context.getString throws Resources.NotFoundException for
        // that id instead of returning null.
        return GameSdk.getInstance().getContext().getString(getIdentifier("string", name));
    }
}
