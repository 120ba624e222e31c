/*
 * Base for fragments that host a WebView whose page talks to the app. Subclasses assign webView in
 * onCreateView. This class forwards pause and resume to the WebView and exposes navigation calls.
 * A URL given before the view exists is held and loaded in onViewCreated, just after a JavaScript
 * interface is registered. The host activity must implement WebAppBridge and is held as callbacks
 * from attach to detach.
 */
package com.zalvitro.androidreader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.WebAppBridge;
import com.zalvitro.androidreader.preferences.EditionPreferenceType;
import com.zalvitro.androidreader.helpers.UriUtils;
import com.zalvitro.androidreader.helpers.UrlDecoder;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewFragment extends Fragment {

    public enum FragmentType {
        MAIN_FRAGMENT, SIDE_FRAGMENT
    }

    public enum SubfragmentType {
        MAIN_SUBFRAGMENT, IN_APP_BROWSER_SUBFRAGMENT
    }

    /**
     * Cast from the activity in onAttach and cleared in onDetach; subclasses hand it to their web
     * view clients.
     */
    protected WebAppBridge callbacks;
    /**
     * Set by subclasses in onCreateView. Apart from loadUrl and isWebViewNull, the methods here
     * assume it is non-null.
     */
    protected WebView webView;
    /**
     * Only the latest URL is kept, so an earlier one given before the view existed is overwritten.
     */
    protected String pendingUrl;

    @Override
    public void onDestroyView() {
        loadUrl("about:blank");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Builds a javascript: URL that calls func only when each part of its dotted path exists on
     * window. For example, a.b with args 1 and "x" gives javascript:if (window.a && window.a.b)
     * {a.b(1,"x");}. Arguments are inserted verbatim, so strings must already be quoted literals.
     */
    public void callJavascript(String func, String... args) {
        StringBuilder ret = new StringBuilder();

        ret.append("javascript:");
        String[] split = func.split("\\.");
        // Only a name made of dots, such as ".", splits into an empty array and is ignored.
        if (split.length < 1) return;

        // Only call the function when every part of its path exists on window
        ret.append("if (");
        StringBuilder functionName = new StringBuilder("window.");
        for (int i = 0; i < split.length; i++) {
            if (i != 0) {
                ret.append(" && ");
                functionName.append('.');
            }
            functionName.append(split[i]);
            ret.append(functionName.toString());
        }
        ret.append(			") {")
                .append(		func)
                .append(	'(');
        for (int i = 0; i < args.length; i++) {
            ret.append(args[i]);
            if (i < args.length - 1) ret.append(",");
        }
        ret.append(	");}");

        loadUrl(ret.toString());
    }

    /**
     * With a view, the load is posted so that it runs on the UI thread even when called from a
     * bridge thread. Without a view, the URL waits in pendingUrl.
     */
    public void loadUrl(final String url) {
        if(webView != null){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }else {
            pendingUrl = url;
        }
    }

    /**
     * Parses the decoded url as JSON and applies each key and value to the current page URL
     * through UriUtils.setQueryParameter, then loads and returns the result. If parsing fails, the
     * current URL is loaded unchanged. Unlike loadUrl, it calls the view directly, so it must run
     * on the UI thread.
     */
    public String loadUrlWithParams(final String url) {
        String finalUrl = webView.getUrl();
        try {
            JSONObject urlParams = new JSONObject(UrlDecoder.decode(url));
            Iterator<String> paramIter = urlParams.keys();
            while (paramIter.hasNext()) {
                String key = paramIter.next();
                String value = urlParams.getString(key);
                finalUrl = UriUtils.setQueryParameter(finalUrl, key, value);
            }
        } catch (JSONException e) {
            finalUrl = webView.getUrl();
        }
        webView.loadUrl(finalUrl);
        return finalUrl;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean isWebViewNull() {
        return webView == null;
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Runs after the subclass has set webView. The interface is added before the queued URL loads,
     * because pages see an interface only after they are loaded following its addition.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.addJavascriptInterface(new JsBridge(), "yuduinterface");

        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            loadUrl(url);
        }
    }

    /**
     * Fails at once with a clear message when the host does not implement WebAppBridge.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callbacks = (WebAppBridge) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WebAppBridge");
        }
    }

    final class JsBridge {

        public JsBridge() {
        }

        @JavascriptInterface
        public String getPreferenceValue(String key) {
            return EditionPreferenceType.getValueByKey(key);
        }

        @JavascriptInterface
        public int getVersion() {
            return Reader.getAppInfo().getVersionCode();
        }

        @JavascriptInterface
        public String getPlatform() {
            return "android";
        }
    }

}
