package cc.obvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    //Starts MainActivity as Android does, with the WebView package that
    //Capacitor's bridge asks for, and runs what it posted.
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView web(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    static String loaded(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(controller)).getLastLoadedUrl();
    }

    @Test
    public void launchStartsTheBridgeOnTheLiveApp() {
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("https://app.shell.example", loaded(app).replaceAll("/$", ""));
        assertNotNull(shadowOf(web(app)).getJavascriptInterface("HaaeNative"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            app.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void linksToTheOwnHostLoadAtStartAndWhileRunning() {
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shell.example/a?b=1")));
        assertEquals("https://app.shell.example/a?b=1", loaded(app));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shell.example/c")));
        assertEquals("https://app.shell.example/c", loaded(app));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/d")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.shell.example/e")));
        assertEquals("https://app.shell.example/c", loaded(app));
    }

    @Test
    public void sharedTextOpensAFreshPageWithTheTrimmedCappedText() {
        String text = "  a b&c" + "x".repeat(5000);
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text));
        String url = loaded(app);
        assertTrue(url, url.matches("https://app\\.shell\\.example/\\?n=\\d+#share=.*"));
        assertEquals(text.substring(0, 4000).trim(), Uri.decode(url.substring(url.indexOf("#share=") + 7)));
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " \n "));
        assertEquals(url, loaded(app));
    }
}
