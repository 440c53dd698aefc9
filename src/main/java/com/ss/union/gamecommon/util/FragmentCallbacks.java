/*
 * Small contracts between the SDK's host activities and their fragments or listeners for back
 * handling. Callback also gates MessageHandler's delivery.
 */
package com.ss.union.gamecommon.util;

/**
 * What the SDK's host activities ask their fragments on back, and MessageHandler before a message.
 */
public interface FragmentCallbacks {

    /**
     * MessageHandler drops messages for a Callback listener while isActive is false.
     */
    interface Callback {
        boolean isActive();

        /**
         * True when the fragment consumed the back press.
         */
        boolean onBackPressed();
    }

    interface BackHandler {
        /**
         * True when back must do nothing on this screen.
         */
        boolean isBackHandled();
    }

    interface Listener {
        /**
         * False when back must do nothing on this screen.
         */
        boolean supportsBackPress();
    }
}
