/*
 * Main fragment for in-app browsing. It keeps MainFragment's setup but turns off both kinds of
 * file-URL access, and it marks its client as the in-app browser subfragment.
 */
package com.zalvitro.androidreader.fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zalvitro.androidreader.AppApiWebViewClient;

public class InAppBrowserFragment extends MainFragment {

    @Override
    public WebView setupWebView(LinearLayout wrapper) {
        WebView webView = super.setupWebView(wrapper);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        return webView;
    }

    @Override
    public WebViewClient createWebViewClient() {
        // The cast holds as long as MainFragment.createWebViewClient returns an
        // AppApiWebViewClient.
        AppApiWebViewClient webViewClient = (AppApiWebViewClient) super.createWebViewClient();
        webViewClient.setSubFragmentType(SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT);
        return webViewClient;
    }

}
