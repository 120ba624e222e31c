/*
 * Hosts the side panel's web view with the same JavaScript, DOM storage and file-URL settings as
 * the main one. It loads the bundled wrapper page at once instead of waiting for a URL.
 */
package com.zalvitro.androidreader.fragments;

import air.com.yudu.ReaderAIR3118732.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvitro.androidreader.AppApiWebViewClient;

public class SideFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.fragment_side, container, false);

        webView = wrapper.findViewById(R.id.side_web_view);
        // callbacks is already set by onAttach, which runs before onCreateView.
        webView.setWebViewClient(new AppApiWebViewClient(callbacks, FragmentType.SIDE_FRAGMENT));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        String url = "file:///android_asset/content/wrapper/index.html";
        webView.loadUrl(url);
        return wrapper;
    }
}
