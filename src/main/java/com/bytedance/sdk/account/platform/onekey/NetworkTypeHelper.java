/*
 * Reads the SIM operator, SIM state and connectivity through Android's system services. It turns
 * them into a carrier type, a numeric network status, and short strings for logs. getSimOperator
 * is the shared step that makes a missing telephony service or operator safe to switch on.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The SIM's carrier and the device's network, as Android reports them.
 */
class NetworkTypeHelper {

    /**
     * "mobile", "telecom" or "unicom" from the SIM operator code (MCC and MNC); "unknown" for
     * any other operator or no SIM.
     */
    static String getCarrierType(Context context) {
        // Exact match on the MCC+MNC string. For example, "46011" gives "telecom", and the empty
        // string for no SIM falls to "unknown".
        switch (getSimOperator(context)) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "mobile";
            case "46003":
            case "46005":
            case "46011":
                return "telecom";
            case "46001":
            case "46006":
            case "46009":
                return "unicom";
            default:
                return "unknown";
        }
    }

    /**
     * -1 error, 0 no network, 1 cellular, 2 wifi, 3 cellular and wifi.
     */
    @SuppressWarnings("deprecation")
    static int getNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Sums one bit per network type. Cellular and wifi both connected give 1 + 2 = 3; only
            // wifi gives 2.
            return (mobile != null && mobile.isConnected() ? 1 : 0) + (wifi != null && wifi.isConnected() ? 2 : 0);
        } catch (Exception e) {
            // Any failure gives -1, including a null ConnectivityManager, whose method call throws
            // inside the try.
            return -1;
        }
    }

    static boolean isMobileEnabled(int status) {
        // True when cellular is connected, with or without wifi. Error (-1), none (0) and
        // wifi-only (2) give false.
        return status == 1 || status == 3;
    }

    static String getCarrierLog(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives sim_state=-1, for example
        // "sim_operator=,sim_state=-1".
        return "sim_operator=" + getSimOperator(context) + ",sim_state=" + (tm == null ? -1 : tm.getSimState());
    }

    @SuppressWarnings("deprecation")
    static String getNetTypeLog(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives "none" without an active network, else the type name and state, such as
        // "WIFI,CONNECTED".
        return active == null ? "none" : active.getTypeName() + "," + active.getState();
    }

    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // Never returns null: a switch on a null String throws, so getCarrierType depends on this
        // empty fallback.
        return operator == null ? "" : operator;
    }
}
