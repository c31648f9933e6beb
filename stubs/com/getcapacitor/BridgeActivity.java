/*
 * Stand-in for Capacitor's BridgeActivity (npm @capacitor/android). The real one extends
 * AppCompatActivity and needs Theme.AppCompat's resources, which Debian's aapt cannot build, so
 * this small replacement does the part the app uses: it opens server.url of
 * capacitor.config.json in a WebView that its Bridge holds.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(webView);
        setContentView(webView);
        webView.loadUrl(serverUrl());
    }

    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return config.getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json gives no server.url", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
