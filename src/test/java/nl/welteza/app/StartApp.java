package nl.welteza.app;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: it takes the
 * manifest's launcher activity through create, start and resume, then prints the URL that its
 * WebView was given. Run by the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends BridgeActivity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        BridgeActivity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println(activity.getBridge().getWebView().getUrl());
    }
}
