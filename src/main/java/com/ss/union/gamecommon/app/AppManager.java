/*
 * Lifecycle listener that tracks the SDK's activities from creation to destruction, so all of them
 * can be finished together. The list is filled and emptied only by the lifecycle callbacks;
 * finishAllActivities only asks the tracked activities to finish.
 */
package com.ss.union.gamecommon.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the SDK's open activities; registered on the application when the SDK is initialised.
 */
public class AppManager implements Application.ActivityLifecycleCallbacks {
    private static final AppManager INSTANCE = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void finishAllActivities() {
        // Iterates a copy, because finishing leads to onActivityDestroyed removing entries from
        // the live list.
        for (Activity activity : new ArrayList<>(activities)) {
            // Skips activities already finishing, so finish is not called twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Tracks only classes under com.ss.union., so the game's own activities are never finished
        // here.
        if (activity.getClass().getName().startsWith("com.ss.union.")) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing an untracked activity changes nothing.
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
