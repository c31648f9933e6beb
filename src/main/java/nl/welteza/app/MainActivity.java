/*
 * Hosts the site in the Capacitor WebView and routes the user around the WordPress login state,
 * which is read fresh from the site's cookies at every check rather than kept in a field. At
 * startup the WebView is sent to the login page when no login cookie exists. A page-loaded
 * listener then starts chat single sign-on once, retries a failed login once, and moves logged-in
 * users out of wp-admin. Later resumes repeat the login redirect for site pages. Installs not made
 * by Play also fetch a version manifest on a background thread and offer an update dialog on the
 * UI thread.
 */
package nl.welteza.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Laadt de site in de Capacitor WebView; wie niet ingelogd is (geen
 * WordPress-logincookie) wordt naar de slanke inlogpagina gestuurd.
 */
public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://site.example";
    private static final String HOME = SITE + "/?app=1";
    private static final String LOGIN = SITE + "/app/login"; // slanke frontend-inlog
    // De chat-client die via SSO inlogt.
    private static final String CHAT = "https://chat.example";
    // Versie-manifest voor updates buiten Play.
    private static final String VERSIE_URL = CHAT + "/app/version.json";

    /**
     * onResume also runs right after onCreate on launch, so this flag lets that first call pass
     * without repeating the startup login check.
     */
    private boolean firstResume = true;
    private int loginRetries = 0; // loop-veiligheid: max 1 herstart-poging na een mislukte login
    private boolean chatSsoGestart = false; // raak de chat-login-pagina maar één keer aan

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge met lichte iconen op donkere balken.
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);

        // Terug-knop: eerst door de WebView-geschiedenis, anders normaal gedrag.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null && wv.canGoBack()) {
                    wv.goBack();
                    return;
                }
                // The callback is disabled before re-dispatching; otherwise the dispatcher would
                // call this same callback again and default back handling (leaving the activity)
                // would never run. It is enabled again for when the app is reopened.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // Niet ingelogd: direct naar de slanke inlog-view.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null && !isLoggedIn()) {
            // Any load already under way is cancelled so that LOGIN replaces it instead of racing
            // it.
            wv.stopLoading();
            wv.loadUrl(LOGIN);
        }

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                String url = view.getUrl();
                if (url == null) return;

                // Op de chat-loginpagina zonder loginToken: start zelf de
                // SSO-redirect, met de huidige pagina als terugkeeradres.
                // Eén keer per app-start.
                if (!chatSsoGestart && url.startsWith(CHAT + "/login/") && !url.contains("loginToken=")) {
                    chatSsoGestart = true;
                    try {
                        String redirectUrl = CHAT + "/_matrix/client/v3/login/sso/redirect?redirectUrl=" + URLEncoder.encode(url, "UTF-8");
                        view.loadUrl(redirectUrl);
                    } catch (Exception ignored) {
                    }
                }

                // The cookie is checked again on every page load, so a login that has just
                // succeeded is seen on the next page.
                if (!isLoggedIn()) {
                    // Na een mislukte inlog ("fout="): één automatische
                    // herstart van de inlog-view (max 1x, loop-veilig).
                    if (url.contains("/app/login") && url.contains("fout=") && loginRetries < 1) {
                        // The counter resets only when a load finds the cookie. First "fout="
                        // page: 0 < 1, the count becomes 1 and LOGIN reloads after 600 ms. A
                        // second "fout=" page fails 1 < 1 and stays shown.
                        loginRetries++;
                        view.postDelayed(() -> view.loadUrl(LOGIN), 600);
                    }
                } else {
                    loginRetries = 0;
                    // Ingelogd maar in wp-admin beland: terug naar de app-startpagina.
                    if (url.contains("/wp-admin/") && !url.contains("admin-ajax.php")) {
                        view.loadUrl(HOME);
                    }
                }
            }
        });

        controleerUpdate();
    }

    /** Geïnstalleerd via de Play Store? */
    private boolean vanPlay() {
        try {
            // getInstallSourceInfo exists only from API 30. Older devices return false, so they
            // always run the update check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo si = getPackageManager().getInstallSourceInfo(getPackageName());
                return "com.android.vending".equals(si.getInstallingPackageName());
            }
        } catch (Exception e) { return false; }
        return false;
    }

    @SuppressWarnings("deprecation")
    private long mijnVersieCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions fall back to the int field. An
            // unknown package gives 0, so any positive manifest versionCode counts as newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    // Self-update buiten Play: vergelijkt de eigen versionCode met het
    // niet-gecachete versie-manifest; offline/fout blijft stil.
    private void controleerUpdate() {
        if (vanPlay()) return; // Play regelt updates zelf
        final long mijn = mijnVersieCode();
        // Android does not allow network calls on the main thread, so the fetch runs on its own
        // named thread.
        new Thread(() -> {
            try {
                // The millisecond timestamp makes each request URL unique, so caches cannot serve
                // an old manifest.
                HttpURLConnection c = (HttpURLConnection) new URL(VERSIE_URL + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Accept", "application/json");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return; }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    // Reads in 8 KB chunks until read returns -1 at end of stream.
                    byte[] stuk = new byte[8192]; int n;
                    while ((n = in.read(stuk)) > 0) buf.write(stuk, 0, n);
                }
                JSONObject m = new JSONObject(buf.toString("UTF-8"));
                // A missing versionCode becomes 0 and never triggers a prompt. With mijn 12, a
                // manifest with 13 and a url shows the dialog; 13 with an empty url shows nothing.
                final long nieuw = m.optLong("versionCode", 0);
                final String versieNaam = m.optString("versionName", "");
                final String url = m.optString("url", "");
                if (nieuw > mijn && !url.isEmpty()) {
                    // Dialogs must be built on the UI thread, so the result is handed back there.
                    runOnUiThread(() -> toonUpdate(versieNaam, url));
                }
            } catch (Exception e) {
                // offline/net-fout = geen prompt; stilzwijgen
            }
        }, "melders-update").start();
    }

    private void toonUpdate(String versieNaam, final String url) {
        // The check may finish after the user has left, and a dialog on a finishing activity
        // cannot be shown.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("Update beschikbaar")
            .setMessage("Versie " + versieNaam + " van de Welteza-app staat klaar.")
            .setPositiveButton("Bijwerken", (d, w) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            .setNegativeButton("Later", null)
            .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false; // de eerste resume overslaan
            return;
        }
        // Bij terugkeer op de site zonder ingelogde sessie: naar de
        // slanke inlog-view.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null || isLoggedIn()) return;
        String url = wv.getUrl();
        // Only pages on SITE qualify. The standard wp-login.php page and admin-ajax.php URLs are
        // left alone. LOGIN itself starts with SITE, so resuming on it reloads it.
        if (url != null && url.startsWith(SITE) && !url.startsWith(SITE + "/wp-login.php")
                && !url.contains("admin-ajax.php")) {
            wv.loadUrl(LOGIN);
        }
    }

    /** Ingelogd = WP-logincookie aanwezig op de site. */
    private boolean isLoggedIn() {
        String cookies = CookieManager.getInstance().getCookie(SITE);
        // getCookie returns every cookie for SITE as one "name=value; …" string, or null when
        // there are none. The substring test therefore matches the prefix whatever suffix follows
        // it.
        return cookies != null && cookies.contains("wordpress_logged_in_");
    }

}
