package com.ss.union.sdk.realname;

import android.app.Activity;
import android.os.Bundle;

import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.model.User;
import com.ss.union.sdk.article.base.AccountManager;

/**
 * Real-name verification: when it opens, and what it found.
 */
public class RealNameManager {
    private static final RealNameManager INSTANCE = new RealNameManager();
    private static final int CODE_REAL_NAME = 17;

    public static RealNameManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens verification after the server refused to create a visitor (type 103).
     */
    public void start(Activity activity) {
        MobileActivity.startWithArguments(activity, CODE_REAL_NAME, null, false, null, false, 103);
    }

    /**
     * Opens verification in place of the activity, which closes, for a user who still needs it
     * (type 100); the login result goes back once verification ends. False when the user needs none.
     */
    public boolean checkRealName(Activity activity, User user, Bundle result, boolean fromLogin) {
        if (user == null || user.is_identify_validated || !AccountManager.getInstance().isRealNameEnabled()) {
            return false;
        }
        MobileActivity.startWithArguments(activity, CODE_REAL_NAME, user, fromLogin, result, false, 100);
        activity.finish();
        return true;
    }
}
