package com.ss.union.login.sdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.net.HttpRequester;
import com.ss.union.gamecommon.net.NameValuePair;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.LogUtils;
import com.ss.union.gamecommon.util.OrientationUtils;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.ToastUtils;
import com.ss.union.login.sdk.ApiConstants;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.article.base.web.settings.WebViewConfigurator;
import com.ss.union.sdk.article.base.app.AppInstallChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LGPayFragment extends AbsMobileFragment implements FragmentCallbacks.Callback {
    private WebView webView;
    private TextView pageTitleView;
    private LinearLayout loadErrorLayout;
    private Button reloadButton;
    private ProgressBar progressBar;
    /**
     * These two flags drive the error layout. The reload button sets isReloading so that
     * onPageStarted keeps the error page up, and showLoadError sets loadFailed so that
     * onPageFinished does not show the WebView over it.
     */
    boolean isReloading = false;
    boolean loadFailed = false;
    String orderNo;
    int payWay = -1;
    String referUrl;
    private Activity activity;
    /**
     * Limits the script-based redirect used on releases 4.4.3 and 4.4.4 to one time per fragment
     * instance.
     */
    boolean firstLoad = true;

    /**
     * Runs on a fresh thread because the HTTP request blocks. It never touches views and hands
     * every outcome to messageHandler as what 2, so the UI work stays in handleMsg.
     */
    private Runnable payQueryTask = new Runnable() {
        @Override
        public void run() {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("type", "CLIENT"));
            params.add(new NameValuePair("app_id", GameSdk.getInstance().getAppId()));
            params.add(new NameValuePair("user_id", AccountManager.getInstance().getUserId()));
            params.add(new NameValuePair("token", AccountManager.getInstance().getToken()));
            params.add(new NameValuePair("order_no", orderNo));
            try {
                // Queries ORDER_QUERY_URL with type CLIENT, the app id, the user id, the token and
                // the order number taken from the arguments.
                String resultStr = HttpRequester.getInstance().request(ApiConstants.ORDER_QUERY_URL, params);
                // An empty response is only logged and no message is posted, so the page stays
                // open until the next resume or a user action.
                if (TextUtils.isEmpty(resultStr)) {
                    Log.e("LGPayFragment", "run: response is null ");
                    return;
                }
                JSONObject response = new JSONObject(resultStr);
                String message = response.optString("message");
                JSONObject data = response.optJSONObject("data");
                // Any message other than "success" is a failure. Code 102 and a generic text are
                // used unless data carries its own error_code and error_msg.
                if (!"success".equals(message)) {
                    String errMsg = "创建订单接口请求失败,未获取到失败信息!";
                    int errCode = 102;
                    if (data != null) {
                        errMsg = data.optString("error_msg");
                        errCode = data.optInt("error_code");
                    }
                    notifyFailed(errCode, errMsg);
                } else {
                    String status = data.optString("trade_status");
                    // Only trade_status PAID counts as paid. Any other status is sent as code 104
                    // with the status text as the message, and handleMsg treats code 104 as a
                    // cancel.
                    if ("PAID".equals(status)) {
                        notifyPaid();
                    } else {
                        notifyFailed(104, status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error and any other exception both become code 102, each with its own
                // prefix before the exception message.
                notifyFailed(102, "订单查询结果解析出错:" + e.getMessage());
            } catch (Exception e) {
                notifyFailed(102, "订单查询接口请求出错:" + e.getMessage());
            }
        }

        // Posts a successful PayResult as what 2. When messageHandler is null the result is
        // dropped and nothing is reported.
        private void notifyPaid() {
            if (messageHandler != null) {
                Message msg = new Message();
                msg.what = 2;
                PayResult result = new PayResult();
                result.success = true;
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        }

        // Posts a failed PayResult as what 2, carrying the code and text that handleMsg combines
        // into error_msg. When messageHandler is null the result is dropped.
        private void notifyFailed(int errCode, String errMsg) {
            if (messageHandler != null) {
                Message msg = new Message();
                msg.what = 2;
                PayResult result = new PayResult();
                result.success = false;
                result.errorCode = errCode;
                result.errorMsg = errMsg;
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to set the orientation is only printed, so the cashier still opens;
            // onDestroy resets the orientation.
            OrientationUtils.setOrientation(getLifecycleActivity(), -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 收银台窗口展示
        EventTracker.onEvent("Light_GAME", "window_show", "cashier_desk_window");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up by resource name through ResUtil, so the layout must contain the ids
        // ss_webview, title, ll_loading_fail, btn_reload and progress_bar.
        View view = inflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_tt_ss_browser_fragment_layout"), container, false);
        webView = view.findViewById(ResUtil.getInstance().getIdentifier("id", "ss_webview"));
        pageTitleView = view.findViewById(ResUtil.getInstance().getIdentifier("id", "title"));
        loadErrorLayout = view.findViewById(ResUtil.getInstance().getIdentifier("id", "ll_loading_fail"));
        reloadButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "btn_reload"));
        progressBar = view.findViewById(ResUtil.getInstance().getIdentifier("id", "progress_bar"));
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isReloading is set before reload() so that onPageStarted sees it and keeps the
                // error layout showing. loadFailed is cleared so that onPageFinished may reveal
                // the WebView once the reload succeeds.
                isReloading = true;
                loadFailed = false;
                webView.reload();
                showWebView();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("LGPayFragment", "onResume: the pay way --- " + payWay);
        // Coming back from the external payment app triggers onResume. Each resume while payWay is
        // 2 starts another query thread, and handleMsg ignores results that arrive after the
        // activity is finishing.
        if (payWay == 2) {
            new Thread(payQueryTask).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("LGPayFragment", "onPause: ");
    }

    /**
     * Empty values are left out of the bundle, so onActivityCreated reads null for them; a missing
     * URL means nothing is loaded.
     */
    public static LGPayFragment newInstance(String url, String orderNo, String referUrl, String title) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(url)) {
            bundle.putString("extra_url", url);
        }
        if (!TextUtils.isEmpty(referUrl)) {
            bundle.putString("extra_refer", "http://www." + referUrl);
        }
        if (!TextUtils.isEmpty(orderNo)) {
            bundle.putString("extra_order", orderNo);
        }
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("extra_title", title);
        }
        LGPayFragment fragment = new LGPayFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getLifecycleActivity();
        // If the fragment has no activity yet, it returns before any view is wired or any URL is
        // loaded.
        if (activity == null) {
            return;
        }
        // Arguments must have been set, as newInstance always does; the fields orderNo and
        // referUrl are filled here, before any navigation can use them.
        Bundle arguments = getArguments();
        String url = arguments.getString("extra_url");
        orderNo = arguments.getString("extra_order");
        referUrl = arguments.getString("extra_refer");
        String title = arguments.getString("extra_title");
        if (!TextUtils.isEmpty(title)) {
            pageTitleView.setText(title);
        }

        // backView is wired only when present and reports the same cancel as onBackPressed:
        // RESULT_CANCELED with error code 104.
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventTracker.onEvent("Light_GAME", "click_button", "click_cancel_pay");
                    Intent i = new Intent();
                    i.putExtra("result_code", "result_pay");
                    i.putExtra("error_code", 104);
                    i.putExtra("error_msg", "用户点击返回按钮取消支付");
                    activity.setResult(Activity.RESULT_CANCELED, i);
                    activity.finish();
                }
            });
        }

        // The clients must be installed before loadUrl so that the first navigation already passes
        // through PayWebViewClient.
        setUpWebView();

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void setUpWebView() {
        // JavaScript is turned on for the cashier page. On Lollipop and later, mixed HTTP content
        // is also refused.
        WebViewConfigurator.with(getLifecycleActivity()).setJsEnabled(true).apply(webView);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new PayWebViewClient());
        webView.setWebChromeClient(new PayWebChromeClient());
    }

    @Override
    public boolean onBackPressed() {
        EventTracker.onEvent("Light_GAME", "click_button", "click_cancel_pay");
        Intent i = new Intent();
        i.putExtra("result_code", "result_pay");
        i.putExtra("error_code", 104);
        i.putExtra("error_msg", "用户点击返回按钮取消支付");
        activity.setResult(Activity.RESULT_CANCELED, i);
        activity.finish();
        return false;
    }

    @Override
    public void handleMsg(Message msg) {
        FragmentActivity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        switch (msg.what) {
            case 1:
                // The Alipay result codes map as follows: 6001 gives RESULT_CANCELED with code
                // 104, 9000 gives RESULT_OK with code 0, and any other code gives RESULT_CANCELED
                // with code 102 and the raw code as error_msg. A null result is ignored and the
                // activity stays open.
                H5PayResultModel result = (H5PayResultModel) msg.obj;
                if (result != null) {
                    // 判断resultCode 为9000则代表支付成功
                    String resultCode = result.getResultCode();
                    if ("6001".equals(resultCode)) {
                        EventTracker.onEvent("Light_GAME", "click_button", "click_cancel_pay", 6001);
                        //  用户中途取消
                        Intent i = new Intent();
                        i.putExtra("result_code", "result_pay");
                        i.putExtra("error_code", 104);
                        i.putExtra("error_msg", "6001:用户中途取消");
                        i.putExtra("pay_way", 1);
                        activity.setResult(Activity.RESULT_CANCELED, i);
                        activity.finish();
                    } else {
                        if ("9000".equals(resultCode)) {
                            EventTracker.onEvent("Light_GAME",
                                    "pay_result",
                                    "client_pay_result",
                                    "success",
                                    9000);
                            //  支付成功
                            Intent i = new Intent();
                            i.putExtra("result_code", "result_pay");
                            i.putExtra("error_code", 0);
                            i.putExtra("error_msg", "9000:支付成功");
                            i.putExtra("pay_way", 1);
                            activity.setResult(Activity.RESULT_OK, i);
                            activity.finish();
                        } else {
                            // 支付出错
                            try {
                                // A result code that is not numeric makes parseInt throw. The
                                // exception is caught so that the failure result below is still
                                // delivered.
                                EventTracker.onEvent("Light_GAME",
                                        "pay_result",
                                        "client_pay_result",
                                        "fail",
                                        Integer.parseInt(resultCode));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent i = new Intent();
                            i.putExtra("result_code", "result_pay");
                            i.putExtra("error_code", 102);
                            i.putExtra("error_msg", resultCode);
                            i.putExtra("pay_way", 1);
                            activity.setResult(Activity.RESULT_CANCELED, i);
                            activity.finish();
                        }
                    }
                }
                break;
            case 2:
                // The order query outcome, always reported with pay_way 2.
                final PayResult payResult = (PayResult) msg.obj;
                if (payResult.success) {
                    EventTracker.onEvent("Light_GAME",
                            "pay_result",
                            "client_pay_result",
                            "success",
                            0);
                    Intent i = new Intent();
                    i.putExtra("result_code", "result_pay");
                    i.putExtra("error_code", 0);
                    i.putExtra("error_msg", "PAID:支付成功");
                    i.putExtra("pay_way", 2);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                } else {
                    // A failure from the server with error_code 5 and error_msg "x" becomes
                    // error_msg "5:x" with error_code 102. A non-PAID status "s" becomes "104:s"
                    // with error_code 104.
                    String errMsg = payResult.errorCode + ":" + payResult.errorMsg;
                    Intent i = new Intent();
                    i.putExtra("result_code", "result_pay");
                    // Code 104, which comes from a non-PAID status, is logged as a cancel click.
                    // Every other code is logged as a payment failure and reported to the caller
                    // as 102.
                    if (payResult.errorCode == 104) {
                        EventTracker.onEvent("Light_GAME",
                                "click_button",
                                "click_cancel_pay",
                                payResult.errorMsg);
                        i.putExtra("error_code", 104);
                    } else {
                        EventTracker.onEvent("Light_GAME",
                                "pay_result",
                                "client_pay_result",
                                "fail",
                                payResult.errorCode);
                        i.putExtra("error_code", 102);
                    }
                    i.putExtra("error_msg", errMsg);
                    i.putExtra("pay_way", 2);
                    activity.setResult(Activity.RESULT_CANCELED, i);
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves loadErrorLayout as it is; onPageStarted and onPageFinished decide when the error
     * layout is hidden.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also sets loadFailed and clears isReloading, so the next onPageFinished keeps the WebView
     * hidden and the next onPageStarted hides the error page unless reload is pressed again.
     */
    private void showLoadError() {
        webView.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.VISIBLE);
        isReloading = false;
        loadFailed = true;
    }

    /**
     * Progress runs from 0 to 100. For example, 60 updates the bar, and 100 also hides the bar
     * until onPageStarted shows it again.
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from destroy are swallowed so the orientation reset below still runs. The field
        // is nulled after the WebView is destroyed.
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable t) {
                // 销毁失败时忽略
            }
            webView = null;
        }
        try {
            OrientationUtils.resetOrientation(getLifecycleActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class PayWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtils.v("LGPayFragment", "onLoadResource " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("LGPayFragment", "shouldOverrideUrlLoading: url --" + url);
            // payWay is set to 2 before launching so that onResume, on the way back, queries the
            // order. The URL is always consumed, whether or not an app was opened.
            if (url.startsWith("weixin://")) {
                payWay = 2;
                if (AppInstallChecker.isWechatInstalled(getLifecycleActivity())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.show(getLifecycleActivity(), "尚未安装微信,请使用其他方式支付");
                    } catch (Exception e) {
                        // 打开失败时忽略
                    }
                } else {
                    ToastUtils.show(getLifecycleActivity(), "尚未安装微信,请使用其他方式支付");
                }
                return true;
            }

            // Every other URL is first offered to the Alipay PayTask. If it takes the URL, its
            // callback later posts the H5PayResultModel as what 1.
            boolean handled = new PayTask(getLifecycleActivity())
                    .payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            // 支付结果返回
                            if (messageHandler != null) {
                                Message.obtain(messageHandler, 1, result)
                                        .sendToTarget();
                            }
                        }
                    });

            if (handled) {
                payWay = 1;
            }

            // Only http and https URLs are loaded here. Any other scheme that PayTask did not take
            // is consumed by the final return true without loading.
            if (url.startsWith("http") || url.startsWith("https")) {
                if (url.contains("wx.tenpay.com")) {
                    // 微信
                    // 对4.4.3及4.4.4系统版本的微信支付兼容处理
                    if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                        if (firstLoad) {
                            view.loadDataWithBaseURL(referUrl, "<script>window.location.href=" + JSONObject.quote(url) + ";</script>", "text/html", "utf-8", null);
                            firstLoad = false;
                        }
                        return false;
                    }

                    // On other releases the tenpay page is reloaded with referUrl as an explicit
                    // Referer header.
                    HashMap<String, String> extraHeader = new HashMap<>(1);
                    extraHeader.put("Referer", referUrl);
                    view.loadUrl(url, extraHeader);
                } else {
                    // Other http URLs are loaded in place, unless PayTask already took them, in
                    // which case the Alipay flow owns the navigation.
                    if (!handled) {
                        view.loadUrl(url);
                    }
                }
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.e("LGPayFragment", "errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
            // From M onward, errors are handled by the overload that takes a WebResourceRequest.
            // Returning here avoids showing the error page twice and avoids showing it for
            // sub-resource failures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            showLoadError();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Sub-resource failures, such as an image, leave the page as it is.
            if (request.isForMainFrame()) {
                // 只在主frame请求出错时显示错误页
                showLoadError();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, and the WebView reports it through
            // onReceivedError.
            handler.cancel();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (LogUtils.isDebug()) {
                LogUtils.d("LGPayFragment", "doUpdateVisitedHistory " + view.getUrl() + " " + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.d("LGPayFragment", "onPageFinished:" + url);
            super.onPageFinished(view, url);

            // Once a load has failed, finishing a page does not bring the WebView back; only the
            // reload button clears loadFailed.
            if (!loadFailed) {
                loadErrorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            LogUtils.d("LGPayFragment", "onPageStarted " + url);
            progressBar.setVisibility(View.VISIBLE);

            // After reload is pressed the error layout stays visible during the new load.
            // Otherwise a fresh navigation hides it as soon as the page starts.
            if (loadErrorLayout.getVisibility() == View.VISIBLE) {
                // 点击重新加载后先不隐藏错误页
                if (!isReloading) {
                    loadErrorLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    class PayWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LogUtils.v("LGPayFragment", "onProgressChanged:" + newProgress);
            // Every progress step goes to updateProgress, which hides the bar at 100.
            updateProgress(newProgress);
        }

    }

    /**
     * Carries the order query outcome from the query thread to handleMsg. errorCode and errorMsg
     * are only filled in when success is false.
     */
    static class PayResult {
        boolean success;
        int errorCode;
        String errorMsg;
    }

}
