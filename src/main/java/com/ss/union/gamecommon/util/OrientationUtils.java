/*
 * Remembers one previous requested orientation per activity, so a screen can force an orientation
 * and later restore it.
 */
package com.ss.union.gamecommon.util;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sets an activity's requested orientation for a screen, and puts the one before back.
 */
public class OrientationUtils {
    /**
     * Weak keys let destroyed activities drop out of the map without a matching reset.
     */
    private static final Map<Activity, Integer> PREVIOUS = new WeakHashMap<>();

    public static void setOrientation(Activity activity, int orientation) {
        // Each call overwrites the saved value. Setting twice and resetting once restores the
        // orientation from before the second call, not the first.
        PREVIOUS.put(activity, activity.getRequestedOrientation());
        activity.setRequestedOrientation(orientation);
    }

    public static void resetOrientation(Activity activity) {
        Integer previous = PREVIOUS.remove(activity);
        // A reset with no earlier set does nothing.
        if (previous != null) {
            activity.setRequestedOrientation(previous);
        }
    }
}
