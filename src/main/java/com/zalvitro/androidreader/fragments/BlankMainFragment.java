/*
 * Main fragment that starts with an empty page, loading about:blank as soon as the web view is set
 * up.
 */
package com.zalvitro.androidreader.fragments;

import android.webkit.WebView;
import android.widget.LinearLayout;

public class BlankMainFragment extends MainFragment {

    @Override
    public WebView setupWebView(LinearLayout wrapper) {
        WebView webView = super.setupWebView(wrapper);
        webView.loadUrl("about:blank");
        return webView;
    }

}
