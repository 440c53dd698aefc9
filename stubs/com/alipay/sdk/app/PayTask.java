package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Alipay's SDK (billing, not rebuilt; called members only). It takes the cashier's
 * URLs (hosts under alipay.com) and answers on a worker thread. Nobody pays here: an order a test
 * marked paid (markPaid) answers 9000; a URL without the order's out_trade_no answers 4000; any
 * other answers 6001, the user left without paying.
 */
public class PayTask {
    private static final Set<String> PAID_ORDERS = ConcurrentHashMap.newKeySet();

    public PayTask(Activity activity) {
    }

    /** For tests only: the order counts as paid from now on. */
    public static void markPaid(String tradeNo) {
        PAID_ORDERS.add(tradeNo);
    }

    /**
     * In this stub showLoading is ignored and no payment page opens, whereas the Alipay SDK takes
     * the user through its cashier.
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        String tradeNo = uri.getQueryParameter("out_trade_no");
        final String code = tradeNo == null ? "4000" : PAID_ORDERS.contains(tradeNo) ? "9000" : "6001";
        new Thread(() -> callback.onPayResult(new H5PayResultModel(code))).start();
        return true;
    }
}
