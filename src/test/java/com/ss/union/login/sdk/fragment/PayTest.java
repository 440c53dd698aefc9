/*
 * Robolectric tests of the pay screen: each test opens MobileActivity with CODE_PAY and the
 * arguments from LGPayFragment.newInstance, then calls the WebViewClient installed on its web view
 * directly with URLs or errors. All windows in a test open from one game activity created per
 * test, so several can be opened in a row. Outcomes come from the result intent once the window is
 * finishing (error_code, error_msg, pay_way); for weixin links that result appears only after the
 * controller is paused and resumed.
 */
package com.ss.union.login.sdk.fragment;

import static com.ss.union.TestSdk.view;
import static com.ss.union.TestSdk.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ss.union.TestSdk;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Each order number is appended to this prefix, so the first page loaded must equal CASHIER
     * plus the order.
     */
    private static final String CASHIER = "https://pay.example.com/cashier?order=";
    private Activity game;

    @Before
    public void setUp() {
        game = TestSdk.startGame("pay-" + UUID.randomUUID(), new JSONObject());
    }

    /**
     * Returns the controller rather than the activity, because the weixin cases must pause and
     * resume it; other callers just take get().
     */
    private ActivityController<MobileActivity> open(String orderNo) {
        MobileActivity.start(game, MobileActivity.CODE_PAY,
                LGPayFragment.newInstance(CASHIER + orderNo, orderNo, "example.com", "收银台").getArguments());
        return TestSdk.next(game, MobileActivity.class);
    }

    private static WebView webView(Activity window) {
        return view(window, "ss_webview");
    }

    /**
     * Calls shouldOverrideUrlLoading as a navigation would; true means the screen claimed the URL
     * instead of letting the web view load it.
     */
    private static boolean load(Activity window, String url) {
        return shadowOf(webView(window)).getWebViewClient().shouldOverrideUrlLoading(webView(window), url);
    }

    /**
     * Reads the result only once isFinishing holds, after the screen has had the chance to set it.
     */
    private static Intent result(Activity window) {
        waitUntil(window::isFinishing);
        return shadowOf(window).getResultIntent();
    }

    @Test
    public void alipayPaidOrderReturnsSuccess() {
        MobileActivity window = open("A100").get();
        assertEquals("收银台", ((TextView) view(window, "title")).getText().toString());
        assertEquals(CASHIER + "A100", shadowOf(webView(window)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(window).getSettings().getMixedContentMode());

        // Marking A100 paid before the cashier URL is intercepted is what lets this run end with
        // RESULT_OK, error_code 0 and pay_way 1.
        PayTask.markPaid("A100");
        assertTrue(load(window, "https://mclient.alipay.com/cashier?out_trade_no=A100"));
        Intent result = result(window);
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        assertEquals(0, result.getIntExtra("error_code", -1));
        assertEquals(1, result.getIntExtra("pay_way", 0));
    }

    @Test
    public void alipayUnpaidAndFailedCodes() {
        // An intercepted URL for an order never marked paid gives 104; a cashier URL with no
        // out_trade_no gives 102 with error_msg 4000.
        MobileActivity left = open("A200").get();
        load(left, "https://mclient.alipay.com/cashier?out_trade_no=A200");
        assertEquals(104, result(left).getIntExtra("error_code", 0));

        MobileActivity broken = open("A201").get();
        load(broken, "https://mclient.alipay.com/cashier");
        Intent failed = result(broken);
        assertEquals(102, failed.getIntExtra("error_code", 0));
        assertEquals("4000", failed.getStringExtra("error_msg"));
    }

    @Test
    public void wechatPayIsQueriedOnReturn() {
        // With nothing installed yet the weixin link is still claimed, but only a toast is
        // expected.
        MobileActivity noWechat = open("W100").get();
        assertTrue(load(noWechat, "weixin://wap/pay?prepayid=W100"));
        assertEquals("尚未安装微信,请使用其他方式支付", ShadowToast.getTextOfLatestToast());

        // Installing the package the screen looks for makes the next weixin link start an activity
        // whose data is that same URI.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        ActivityController<MobileActivity> signedOut = open("W101");
        load(signedOut.get(), "weixin://wap/pay?prepayid=W101");
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=W101"), shadowOf(signedOut.get()).getNextStartedActivity().getData());
        // The result appears only after a pause and resume, as on returning from the other app;
        // with nobody logged in it is 102.
        signedOut.pause().resume();
        assertEquals(102, result(signedOut.get()).getIntExtra("error_code", 0));

        // After a guest login the return gives 104 with 104:UNPAID for W102, never marked paid,
        // and error_code 0 with pay_way 2 for W103, marked paid on TestSdk.SERVER first.
        TestSdk.guestLogin(game);
        ActivityController<MobileActivity> unpaid = open("W102");
        load(unpaid.get(), "weixin://wap/pay?prepayid=W102");
        unpaid.pause().resume();
        Intent cancelled = result(unpaid.get());
        assertEquals(104, cancelled.getIntExtra("error_code", 0));
        assertEquals("104:UNPAID", cancelled.getStringExtra("error_msg"));

        TestSdk.SERVER.markOrderPaid("W103");
        ActivityController<MobileActivity> paid = open("W103");
        load(paid.get(), "weixin://wap/pay?prepayid=W103");
        paid.pause().resume();
        Intent success = result(paid.get());
        assertEquals(0, success.getIntExtra("error_code", -1));
        assertEquals(2, success.getIntExtra("pay_way", 0));
    }

    @Test
    public void loadErrorShowsErrorLayoutAndReloads() {
        MobileActivity window = open("E100").get();
        WebViewClient client = shadowOf(webView(window)).getWebViewClient();
        // Describes a main-frame GET for the cashier URL, the kind of failure the assertions below
        // expect to replace the web view with the failure layout.
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(CASHIER + "E100");
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
        client.onReceivedError(webView(window), request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
        assertEquals(View.VISIBLE, view(window, "ll_loading_fail").getVisibility());
        assertEquals(View.GONE, webView(window).getVisibility());

        // Reload must call WebView.reload exactly once and show the web view again.
        view(window, "btn_reload").performClick();
        assertEquals(1, shadowOf(webView(window)).getReloadInvocations());
        assertEquals(View.VISIBLE, webView(window).getVisibility());

        // Robolectric creates the handler without a constructor; its shadow records whether the
        // screen cancelled, and the window must stay open after an SSL error.
        SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView(window), ssl, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(ssl)).wasCancelCalled());
        assertFalse(window.isFinishing());
    }

    @Test
    public void backCancels() {
        MobileActivity window = open("B100").get();
        // Back press gives RESULT_CANCELED and the same error_code 104 as an unpaid order.
        window.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(window).getResultCode());
        assertEquals(104, result(window).getIntExtra("error_code", 0));
    }
}
