/*
 * Inflates a browser layout by resource name, sets the title text and loads the page address, both
 * taken from the arguments.
 */
package com.ss.union.login.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResUtil;

/**
 * Shows the page of "extra_url" under "extra_title"; "index" is the screen back returns to.
 */
public class BrowserFragment extends AbsMobileFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResUtil res = ResUtil.getInstance();
        // Layout and view ids are looked up by name, so these resource names must exist in the
        // app's package.
        View view = inflater.inflate(res.getIdentifier("layout", "lg_tt_ss_browser_fragment_layout"), container, false);
        // The arguments are read without a null check, so the fragment must always be created with
        // arguments set.
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(res.getIdentifier("id", "title"))).setText(arguments.getString("extra_title"));
        ((WebView) view.findViewById(res.getIdentifier("id", "ss_webview"))).loadUrl(arguments.getString("extra_url"));
        return view;
    }
}
