/*
 * Decides whether a minor must confirm before the result goes back, and picks the confirmation
 * text for that from the flow's result code.
 */
package com.ss.union.login.sdk.module.user;

import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.model.User;

public class UserHelper {

    public static class AccountUtil {

        /**
         * A verified minor confirms that play time is limited before the result goes back.
         */
        public static boolean shouldConfirm(User user) {
            return user != null && user.is_identify_validated && !user.is_adult;
        }

        public static String getConfirmMessage(String resultCode) {
            // A null result code is switched as "", which falls to the login text. For example
            // "switch_account" gives the switch text, and null or "login" give the login text.
            switch (resultCode == null ? "" : resultCode) {
                case "switch_account":
                    return ResUtil.getInstance().getString("lg_confirm_minor_switch_account");
                case "visitor_bind":
                    return ResUtil.getInstance().getString("lg_confirm_minor_visitor_bind");
                default:
                    return ResUtil.getInstance().getString("lg_confirm_minor_login");
            }
        }
    }
}
