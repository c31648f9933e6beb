/*
 * Stand-in for Capacitor's Bridge (npm @capacitor/android; see BridgeActivity for why): it holds
 * the WebView and, as Capacitor does, tells each added WebViewListener when a page has loaded.
 */
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }
}
