/*
 * Collects WebView options and writes them onto a WebView's settings in apply.
 */
package com.ss.union.sdk.article.base.web.settings;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The SDK's WebView settings: with(context).setJsEnabled(true).apply(webView).
 */
public class WebViewConfigurator {
    private boolean jsEnabled;

    /**
     * Each call gives a fresh configurator with JavaScript off until setJsEnabled changes it.
     */
    public static WebViewConfigurator with(Context context) {
        return new WebViewConfigurator();
    }

    public WebViewConfigurator setJsEnabled(boolean enabled) {
        jsEnabled = enabled;
        return this;
    }

    public void apply(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(jsEnabled);
        // DOM storage is turned on for every WebView, whatever the JavaScript choice.
        settings.setDomStorageEnabled(true);
    }
}
