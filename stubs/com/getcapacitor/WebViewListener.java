/*
 * Stand-in for Capacitor's WebViewListener (npm @capacitor/android; see BridgeActivity for why):
 * the callback that the Bridge calls when a page in its WebView has loaded.
 */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {
    }
}
