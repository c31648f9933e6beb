/*
 * Robolectric tests of MainActivity: where launch and resume send the WebView, back navigation,
 * the chat sign-on redirect, retrying a failed login, leaving wp-admin, and the update check. A
 * loopback HttpServer answers every https request, and the static fields set through serve()
 * decide its reply. Pages are "loaded" by handing the URL to the WebViewClient that the Bridge
 * installed, which then tells the activity's listeners. After each test, awaitUpdateCheck joins
 * the update thread and drains the main looper, so one test's check cannot leak into the next.
 */
package nl.welteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://site.example";
    /**
     * Start page the tests expect for a logged-in user; LOGIN is where logged-out users are
     * expected to land.
     */
    private static final String HOME = SITE + "/?app=1";
    private static final String LOGIN = SITE + "/app/login";
    private static final String CHAT = "https://chat.example";
    private static final String APK = SITE + "/welteza.apk";

    // The version manifest is served on loopback, where https URLs are routed: chat.example has
    // no address here.
    private static volatile int status;
    /**
     * Written by the test thread and read by the server thread, hence volatile.
     */
    private static volatile String manifest;
    /**
     * Query string of the latest manifest request, so a test can check the parameters the app
     * sent.
     */
    private static volatile String query;
    /**
     * The server waits on this latch before replying; with count 0 it replies at once, and a test
     * swaps in a count-1 latch to hold the reply back.
     */
    private static volatile CountDownLatch answer = new CountDownLatch(0);
    /**
     * Counts manifest requests, so a test can prove no request was made.
     */
    private static final AtomicInteger fetches = new AtomicInteger();

    @BeforeClass
    public static void serveVersionManifest() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the redirect below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/version.json", exchange -> {
            fetches.incrementAndGet();
            query = exchange.getRequestURI().getQuery();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // The JVM accepts only one URL stream handler factory, so this runs once per class;
        // returning null for other protocols keeps their default handlers, and https to any host
        // reaches the loopback server.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // getFile keeps both path and query, so the server sees /app/version.json and its
                // t= parameter.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void serveNothing() {
        // Defaults to a 404, so tests that ignore updates get no dialog.
        serve(404, "{}");
    }

    private static void serve(int code, String json) {
        status = code;
        manifest = json;
    }

    @After
    public void awaitUpdateCheck() throws InterruptedException {
        // Joining every thread named melders-update lets the check finish before the looper is
        // drained, so any dialog it posts exists before assertions run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("melders-update")) thread.join();
        }
        idle(0);
    }

    private static ActivityController<MainActivity> controller() {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent is used, so these tests exercise the activity a launcher
        // would start.
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private MainActivity launch() throws InterruptedException {
        // setup drives create, start, resume and visible; the update check is then awaited before
        // the test goes on.
        MainActivity activity = controller().setup().get();
        awaitUpdateCheck();
        return activity;
    }

    private static void logIn(boolean in) {
        // The tests treat a wordpress_logged_in_ cookie for the site as being logged in, and no
        // cookies as logged out.
        if (in) CookieManager.getInstance().setCookie(SITE, "wordpress_logged_in_abc=1");
        else CookieManager.getInstance().removeAllCookies(null);
    }

    /** A page has loaded: the WebView reports it to the client that the Bridge installed. */
    private static void loaded(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        webView.loadUrl(url);
        // Robolectric only records the URL, so onPageFinished is called by hand to fire the
        // Bridge's listeners.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private static String url(MainActivity activity) {
        return activity.getBridge().getWebView().getUrl();
    }

    private static void idle(int millis) {
        // Advances the paused main looper's clock and runs tasks that have come due; 0 runs only
        // what is pending now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchGoesEdgeToEdgeAndSendsOnlyLoggedOutUsersToLogin() throws Exception {
        assertEquals(MainActivity.class.getName(), controller().getIntent().getComponent().getClassName());
        MainActivity activity = launch();
        assertEquals(LOGIN, url(activity));
        Window window = activity.getWindow();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // Both false means the bars are expected to use light icons on dark content.
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        logIn(true);
        assertEquals(HOME, url(launch()));
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() throws Exception {
        logIn(true);
        MainActivity activity = launch();
        // With history HOME then /nieuws, the first back returns to HOME and the second, with
        // nothing left, finishes the activity.
        shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(HOME);
        shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(SITE + "/nieuws");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HOME, url(activity));
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // Reopened from the background: back steps through history again.
        shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(SITE + "/nieuws");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HOME, url(activity));
    }

    @Test
    public void chatLoginPageStartsSingleSignOn() throws Exception {
        MainActivity activity = launch();
        String page = CHAT + "/login/?next=home";
        loaded(activity, page);
        // For CHAT/login/?next=home the expected target is the SSO redirect endpoint with the
        // whole page URL, URL-encoded, as redirectUrl.
        assertEquals(CHAT + "/_matrix/client/v3/login/sso/redirect?redirectUrl=" + URLEncoder.encode(page, "UTF-8"),
                url(activity));
    }

    @Test
    public void singleSignOnSkipsTokensAndRunsOncePerStart() throws Exception {
        MainActivity activity = launch();
        // A page that already carries a loginToken is left alone; the first tokenless login page
        // redirects and the second stays, so sign-on runs once per start.
        loaded(activity, CHAT + "/login/?loginToken=t");
        assertEquals(CHAT + "/login/?loginToken=t", url(activity));
        loaded(activity, CHAT + "/login/");
        assertTrue(url(activity).startsWith(CHAT + "/_matrix/"));
        loaded(activity, CHAT + "/login/");
        assertEquals(CHAT + "/login/", url(activity));
    }

    @Test
    public void failedLoginReloadsLoginAfter600Ms() throws Exception {
        MainActivity activity = launch();
        loaded(activity, LOGIN + "?fout=1");
        // At 599 ms nothing has happened yet; one more millisecond reaches 600 and the reload to
        // the bare LOGIN URL fires.
        idle(599);
        assertEquals(LOGIN + "?fout=1", url(activity));
        idle(1);
        assertEquals(LOGIN, url(activity));
    }

    @Test
    public void failedLoginRetriesOnceUntilALoggedInPage() throws Exception {
        MainActivity activity = launch();
        loaded(activity, LOGIN + "?fout=1");
        idle(600);
        // A second failure is not retried; once a logged-in page has loaded, a later failure is
        // retried again.
        loaded(activity, LOGIN + "?fout=2");
        idle(600);
        assertEquals(LOGIN + "?fout=2", url(activity));

        logIn(true);
        loaded(activity, HOME);
        logIn(false);
        loaded(activity, LOGIN + "?fout=3");
        idle(600);
        assertEquals(LOGIN, url(activity));
    }

    @Test
    public void loggedInUsersAreSentOutOfWpAdmin() throws Exception {
        logIn(true);
        MainActivity activity = launch();
        loaded(activity, SITE + "/wp-admin/profile.php");
        assertEquals(HOME, url(activity));
        loaded(activity, SITE + "/wp-admin/admin-ajax.php");
        // admin-ajax.php is exempt from the wp-admin redirect.
        assertEquals(SITE + "/wp-admin/admin-ajax.php", url(activity));
    }

    @Test
    public void laterResumeSendsLoggedOutUsersToLogin() {
        // Only create runs here, so the page is loaded before the first start and resume, which
        // leave it; a later pause and resume sends the logged-out user to LOGIN.
        ActivityController<MainActivity> controller = controller().create();
        loaded(controller.get(), SITE + "/nieuws");
        controller.start().resume();
        assertEquals(SITE + "/nieuws", url(controller.get()));
        controller.pause().resume();
        assertEquals(LOGIN, url(controller.get()));
    }

    @Test
    public void resumeLeavesWpLoginAjaxAndOtherSitesAlone() {
        ActivityController<MainActivity> controller = controller().setup();
        // Each page stays put across pause and resume: a wp-login.php page, admin-ajax.php, and a
        // page on another site.
        for (String page : new String[] {SITE + "/wp-login.php?action=lostpassword",
                SITE + "/wp-admin/admin-ajax.php", CHAT + "/home"}) {
            loaded(controller.get(), page);
            controller.pause().resume();
            assertEquals(page, url(controller.get()));
        }
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // versionCode 2 with a versionName and url is expected to count as newer and to offer the
        // update.
        serve(200, "{\"versionCode\": 2, \"versionName\": \"2.0\", \"url\": \"" + APK + "\"}");
        MainActivity activity = launch();
        assertTrue(query.startsWith("t="));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update beschikbaar", shadowOf(dialog).getTitle());
        assertEquals("Versie 2.0 van de Welteza-app staat klaar.", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Bijwerken", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The click is followed by idle(0) so that any work it posts runs before the started
        // intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(APK, view.getDataString());
    }

    @Test
    public void updateCheckStaysQuietWithoutANewerVersion() throws Exception {
        String newer = "{\"versionCode\": 2, \"url\": \"" + APK + "\"}";
        // A 203 reply, then an empty url, then versionCode 1 are each expected to show no dialog.
        serve(203, newer);
        launch();
        serve(200, "{\"versionCode\": 2, \"url\": \"\"}");
        launch();
        serve(200, "{\"versionCode\": 1, \"url\": \"" + APK + "\"}");
        launch();
        serve(200, newer);
        // Holding the reply until the activity has finished checks that no dialog appears for a
        // finishing activity.
        answer = new CountDownLatch(1);
        MainActivity finishing = controller().setup().get();
        finishing.finish();
        answer.countDown();
        awaitUpdateCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Context app = RuntimeEnvironment.getApplication();
        // With com.android.vending recorded as the installer, launching is expected to skip the
        // manifest request entirely, so the fetch count stays the same.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        int before = fetches.get();
        launch();
        assertEquals(before, fetches.get());
    }
}
