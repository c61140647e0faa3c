/*
 * Tests MainActivity under Robolectric and holds the helpers the other test classes import: start
 * launches it, web reaches the bridge's WebView, loaded and script drain the main looper before
 * reading the last URL or script, and call invokes the page's HaaeNative object by method name.
 * The tests cover what a launch loads, which links and shared text reach the page, download
 * queueing, inset and keyboard reports, immersive mode and orientation locking. Readers idle the
 * looper first because the app posts its scripts to the WebView's thread.
 */
package cc.obvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    //Starts MainActivity as Android does, with the WebView package that
    //Capacitor's bridge asks for, and runs what it posted.
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible, so the bridge and
        // its WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    static String loaded(ActivityController<MainActivity> controller) {
        // Idling runs the loads the activity posted; without it the last URL could still be the
        // one from before the intent.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(controller)).getLastLoadedUrl();
    }

    //Calls a method of the HaaeNative object the page sees, as its script thread would.
    static Object call(ActivityController<MainActivity> app, String name, Object... args) throws Exception {
        Object page = shadowOf(web(app)).getJavascriptInterface("HaaeNative");
        // Matches by name only: the first public method with that name is invoked, and a wrong
        // argument count or type fails inside invoke.
        for (Method method : page.getClass().getMethods()) {
            if (method.getName().equals(name)) return method.invoke(page, args);
        }
        throw new NoSuchMethodException(name);
    }

    static String script(ActivityController<MainActivity> app) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(app)).getLastEvaluatedJavascript();
    }

    @Test
    public void launchStartsTheBridgeOnTheLiveApp() {
        var app = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The trailing slash is removed so the comparison holds whether or not the loaded URL ends
        // with one.
        assertEquals("https://app.shell.example", loaded(app).replaceAll("/$", ""));
        assertNotNull(shadowOf(web(app)).getJavascriptInterface("HaaeNative"));
        // Short-edges cutout mode lets the window draw into the display cutout on the screen's
        // short edges.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            app.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void linksToTheOwnHostLoadAtStartAndWhileRunning() {
        var app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shell.example/a?b=1")));
        assertEquals("https://app.shell.example/a?b=1", loaded(app));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shell.example/c")));
        assertEquals("https://app.shell.example/c", loaded(app));
        // Neither a different host nor plain http on the same host may load, so the last URL stays
        // at /c.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/d")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.shell.example/e")));
        assertEquals("https://app.shell.example/c", loaded(app));
    }

    @Test
    public void sharedTextOpensAFreshPageWithTheTrimmedCappedText() {
        // Two leading spaces plus 5005 characters make 5007; the cap applies before the trim, so
        // the page gets the first 4000 minus the two spaces, 3998 characters.
        String text = "  a b&c" + "x".repeat(5000);
        var app = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text));
        String url = loaded(app);
        // n must be digits, and the text follows #share= in URL-encoded form, so the & in it
        // cannot end the value; decoding gives back the capped, trimmed text.
        assertTrue(url, url.matches("https://app\\.shell\\.example/\\?n=\\d+#share=.*"));
        assertEquals(text.substring(0, 4000).trim(), Uri.decode(url.substring(url.indexOf("#share=") + 7)));
        // Whitespace-only text trims to nothing, so no new page loads and the last URL is still
        // the first share.
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " \n "));
        assertEquals(url, loaded(app));
    }

    @Test
    public void downloadsFromTheOwnHostAreQueuedIntoDownloads() {
        var app = start(new Intent(Intent.ACTION_MAIN));
        // A cookie for the host must reappear as a Cookie header on the queued request, alongside
        // the page's user agent.
        CookieManager.getInstance().setCookie("https://app.shell.example", "s=1");
        DownloadListener listener = shadowOf(web(app)).getDownloadListener();
        listener.onDownloadStart("https://app.shell.example/f/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 9);
        DownloadManager manager = app.get().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        var request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "s=1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        // The name comes from the content disposition, the file goes to the public Download
        // directory, and a toast shows the same name.
        assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("report.pdf", ShadowToast.getTextOfLatestToast());
        // A file from another host is not queued, so the count stays at one.
        listener.onDownloadStart("https://other.example/f/x.pdf", "UA/1", null, "application/pdf", 9);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void navigationBarAndKeyboardChangesReachThePage() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        InsetsController controller = app.get().getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        // bottom is the display's lower edge; both faked sources below take the last 50 pixels
        // above it.
        int bottom = state.getDisplayFrame().bottom;
        // Robolectric's WebView lays out with no height; a device's fills the window.
        web(app).addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> view.setBottom(bottom));
        state.peekSource(1).setFrame(0, bottom - 50, 320, bottom);
        state.getOrCreateSource(7, WindowInsets.Type.tappableElement()).setFrame(0, bottom - 50, 320, bottom);
        controller.onStateChanged(state);
        // The page gets the covered height and true, matching what navCover and navButtons then
        // return from native state.
        assertEquals("window.haaeInsets&&window.haaeInsets(50.0,true)", script(app));
        assertEquals(50f, call(app, "navCover"));
        assertEquals(true, call(app, "navButtons"));
        // The keyboard is added to a copy of the last state, so the navigation sources stay in
        // place.
        state = new InsetsState(state, true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, bottom - 200, 320, bottom).setVisible(true);
        controller.onStateChanged(state);
        // A visible keyboard frame 200 pixels tall reports shown and its height; imeShown then
        // answers the same.
        assertEquals("window.haaeIme&&window.haaeIme(true,200.0)", script(app));
        assertEquals(true, call(app, "imeShown"));
    }

    @Test
    public void immersiveHidesAndShowsTheSystemBars() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        call(app, "immersive", true);
        WindowInsetsController controller = app.get().getWindow().getInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Masking with both bar types and getting zero shows both were requested hidden, and the
        // behavior lets a swipe show them for a while.
        assertEquals(0, controller.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        call(app, "immersive", false);
        assertEquals(bars, controller.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void landscapeLocksAndReleasesTheOrientation() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        call(app, "landscape", true);
        // Sensor landscape allows either landscape side; false must return to unspecified, not to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.get().getRequestedOrientation());
        call(app, "landscape", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.get().getRequestedOrientation());
    }
}
