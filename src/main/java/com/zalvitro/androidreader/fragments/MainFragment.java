/*
 * Hosts the main web view: it inflates the layout, finds the WebView, and enables JavaScript, DOM
 * storage and universal access from file URLs. setupWebView and createWebViewClient are hooks that
 * subclasses override, calling super first, to change settings or the client.
 */
package com.zalvitro.androidreader.fragments;

import air.com.yudu.ReaderAIR3118732.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zalvitro.androidreader.AppApiWebViewClient;

public class MainFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.fragment_main, container, false);
        setupWebView(wrapper);
        return wrapper;
    }

    public WebView setupWebView(LinearLayout wrapper) {
        // Assigns the inherited field that BaseWebViewFragment uses from onViewCreated on.
        webView = wrapper.findViewById(R.id.main_web_view);
        // onAttach runs before onCreateView, so callbacks already holds the host activity here.
        webView.setWebViewClient(createWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundColor));

        return webView;
    }

    public WebViewClient createWebViewClient() {
        return new AppApiWebViewClient(callbacks, FragmentType.MAIN_FRAGMENT);
    }
}
