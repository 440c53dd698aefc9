/*
 * Singleton that shows toasts through ToastUtils with the SDK context, so callers need no
 * activity. showByKey first looks up the text by its string resource name.
 */
package com.ss.union.sdk.base.toast;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.ToastUtils;

/**
 * Shows toasts from the SDK's application context.
 */
public class Toaster {
    private static final Toaster INSTANCE = new Toaster();

    public static Toaster getInstance() {
        return INSTANCE;
    }

    public void show(String msg) {
        ToastUtils.show(GameSdk.getInstance().getContext(), msg);
    }

    public void showByKey(String stringName) {
        show(ResUtil.getInstance().getString(stringName));
    }
}
