/*
 * Hosts the web app in a Capacitor WebView and connects it to native features. onCreate attaches
 * the updater, voice and biometric helpers, the HaaeNative JavaScript interface, the download
 * handler and the inset watchers, but only when the bridge exists. Launch and later intents both
 * pass through handle, which uses target to choose a URL. The inset fields are written on the UI
 * thread by readInsets and measureNavBar. Native reads them from JavaScript, and changes are also
 * pushed to the page through optional window callbacks.
 */
package cc.obvino.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;

//A full-screen shell around the live web app.
public class MainActivity extends BridgeActivity {

    /**
     * Used to build share URLs. VIEW links and downloads are checked against the host separately.
     */
    private static final String BASE = "https://app.shell.example";
    /**
     * These helpers are created in onCreate once the bridge exists, and Native forwards to them.
     */
    private AppUpdater updater;
    private Voice voice;
    private Biometric biometric;
    //Last measured insets (see readInsets / measureNavBar), reported to
    //the page on change and readable through Native.
    private volatile float navCover;    //dp of the WebView under the navigation bar
    private volatile boolean navButtons;  //3-button (visible) vs gesture nav
    /**
     * These fields are volatile because Native's getters run on the WebView's JavaScript thread,
     * not the UI thread that writes them. imeShown records whether the keyboard was visible at the
     * last reading.
     */
    private volatile boolean imeShown;
    /**
     * The keyboard's overlap with the WebView in dp, and 0 whenever the keyboard is hidden.
     */
    private volatile float imeHeight;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Short-edges mode lets the window draw into a display cutout. The attribute exists only
        // from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Without a bridge there is no WebView, so none of the helpers or listeners are attached.
        if (getBridge() != null) {
            updater = new AppUpdater(this, getBridge().getWebView());
            voice = new Voice(this, getBridge().getWebView());
            biometric = new Biometric(this, getBridge().getWebView());
            // The page reaches Native as window.HaaeNative. An interface added with
            // addJavascriptInterface becomes visible from the next page load.
            getBridge().getWebView().addJavascriptInterface(new Native(), "HaaeNative");
            //Hand downloads to Android's download manager, into Downloads.
            getBridge().getWebView().setDownloadListener(
                (url, ua, disposition, mime, size) -> download(url, ua, disposition, mime)
            );

            //Measure insets on every layout of the decor view, and again
            //when an inset animation ends. readInsets reports only on
            //change, so the duplication is harmless.
            watchInsets(getBridge().getWebView());
        }
        // Handles the intent that launched the activity. Intents that arrive later come through
        // onNewIntent.
        handle(getIntent());
    }

    private void watchInsets(View web) {
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> readInsets(web));
        // With DISPATCH_MODE_CONTINUE_ON_SUBTREE, child views still receive the animation
        // callbacks. onProgress returns the insets unchanged, so nothing is consumed during the
        // animation.
        ViewCompat.setWindowInsetsAnimationCallback(decor, new WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            public void onEnd(WindowInsetsAnimationCompat animation) {
                // Posting defers the measurement to a later UI-thread message instead of running
                // it inside the animation callback.
                web.post(() -> readInsets(web));
            }

            public WindowInsetsCompat onProgress(
                WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> running
            ) {
                return insets;
            }
        });
    }

    /**
     * Returns early when the view has no root insets yet. The nav bar is measured before the
     * keyboard check, so an unchanged keyboard does not hide a nav-bar change.
     */
    private void readInsets(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets == null) return;
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets touch = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
        //A tappable bottom inset means navigation buttons.
        measureNavBar(view, nav.bottom, touch.bottom > 0);
        boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
        float density = getResources().getDisplayMetrics().density;
        //Where the keyboard's top edge cuts the WebView, in dp.
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        int screen = getWindow().getDecorView().getHeight();
        // Example: decor height 2400 px, ime bottom inset 900, WebView top at 0 with height 2400.
        // Then keyboardTop is 1500 and the overlap is 900 px, which is 300 dp at density 3. If the
        // WebView already ends above the keyboard, max gives 0.
        int keyboardTop = screen - insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        int visibleBottom = pos[1] + view.getHeight();
        float height = ime ? Math.max(0, visibleBottom - keyboardTop) / density : 0;
        // Exact comparison with the last values skips the script on repeated layouts, so the page
        // hears only real changes.
        if (ime == imeShown && height == imeHeight) return;
        imeShown = ime;
        imeHeight = height;
        //Tell the page whether the keyboard is shown and how much of the
        //WebView it covers.
        String script = "window.haaeIme&&window.haaeIme(" + ime + "," + height + ")";
        view.post(() -> getBridge().getWebView()
            .evaluateJavascript(script, null));
    }

    //How much of the WebView the navigation bar covers, in dp, and
    //whether it has buttons; reported to the page on change.
    private void measureNavBar(View view, int navBottom, boolean buttons) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        int screen = getWindow().getDecorView().getHeight();
        // Example: decor height 2400 with a 144 px nav bar and a WebView ending at 2400 gives 144
        // px, which is 48 dp at density 3. A WebView ending at 2256 gives 0.
        float cover = Math.max(0,
            pos[1] + view.getHeight() - (screen - navBottom)
        ) / getResources().getDisplayMetrics().density;
        if (cover == navCover && buttons == navButtons) return;
        navCover = cover;
        navButtons = buttons;
        String script = "window.haaeInsets&&window.haaeInsets(" + cover + "," + buttons + ")";
        view.post(() -> getBridge().getWebView().evaluateJavascript(script, null));
    }

    /**
     * Anything that is not https on the app's host is dropped without a message.
     */
    private void download(String url, String agent, String disposition, String mime) {
        Uri source = Uri.parse(url);
        //Only downloads from the app's own host.
        if (!"https".equals(source.getScheme()) || !"app.shell.example".equals(source.getHost())) return;
        try {
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request request = new DownloadManager.Request(source);
            // The request carries the WebView's cookies and user agent, so the download runs with
            // the page's session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", agent);
            request.setMimeType(mime);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes into the shared Downloads folder. Below that it goes into
            // the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            }
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            // The short toast with the file name confirms the download was queued. Failures
            // instead show the exception message in a long toast.
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the text-to-speech engine before the activity is torn down.
        if (voice != null) voice.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to a running activity are routed the same way as the launch intent.
        handle(intent);
    }

    private void handle(Intent intent) {
        String target = target(intent);
        if (target != null && getBridge() != null) {
            // The load is posted to the WebView's queue.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
        }
    }

    /**
     * JavaScript calls these methods on the WebView's bridge thread. Calls that touch the window,
     * prompts, speech, orientation or installation hop to runOnUiThread, while getters return the
     * stored fields directly.
     */
    private class Native {
        //Insets as last measured; 0 before the first measurement.
        @JavascriptInterface
        public float navCover() { return navCover; }

        @JavascriptInterface
        public boolean imeShown() { return imeShown; }

        @JavascriptInterface
        public boolean navButtons() { return navButtons; }

        //Hide or show the system bars; hidden bars come back
        //transiently on swipe.
        @JavascriptInterface
        public void immersive(boolean on) {
            runOnUiThread(() -> {
                var controller = WindowCompat.getInsetsController(
                    getWindow(), getWindow().getDecorView()
                );
                if (on) {
                    // The swipe behaviour is set before hiding the bars so it applies to this
                    // hide.
                    controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars());
                }
            });
        }

        //Biometrics; prompts run on the UI thread.
        @JavascriptInterface
        public boolean bioAvailable() { return biometric.available(); }

        @JavascriptInterface
        public boolean bioStored() { return biometric.stored(); }

        @JavascriptInterface
        public String bioId() { return biometric.id(); }

        @JavascriptInterface
        public void bioEnroll(String context, String name, String reason, String title, String button) {
            runOnUiThread(() -> biometric.enroll(context, name, reason, title, button));
        }

        @JavascriptInterface
        public void bioUnlock(String context, String reason, String title) {
            runOnUiThread(() -> biometric.unlock(context, reason, title));
        }

        @JavascriptInterface
        public boolean bioCanLock() { return biometric.canLock(); }

        @JavascriptInterface
        public void bioCheck(String reason, String title, String button) {
            runOnUiThread(() -> biometric.check(reason, title, button));
        }

        @JavascriptInterface
        public void bioForget() { biometric.forget(); }

        //Always false in this build.
        @JavascriptInterface
        public boolean fromPlay() { return "play".equals("direct"); }

        //Text-to-speech through the system engines.
        @JavascriptInterface
        public void speak(String text, String lang) {
            runOnUiThread(() -> voice.speak(text, lang));
        }

        @JavascriptInterface
        public void stopSpeaking() {
            runOnUiThread(() -> voice.stop());
        }

        @JavascriptInterface
        public boolean updateSilently() { return updater.silent(); }

        @JavascriptInterface
        public void downloadUpdate(String version, String url) { updater.download(version, url); }

        @JavascriptInterface
        public void installUpdate() { runOnUiThread(() -> updater.install()); }

        //Lock to sensor landscape, or release the orientation.
        @JavascriptInterface
        public void landscape(boolean on) {
            // UNSPECIFIED hands the orientation choice back to the system.
            runOnUiThread(() -> setRequestedOrientation(
                on
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            ));
        }
    }

    //Shared text opens a fresh page with the text in the fragment;
    //VIEW links to the app's own host open as they are.
    static String target(Intent intent) {
        // Returns null for any intent that should not change the page.
        if (intent == null) return null;
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null || text.trim().isEmpty()) return null;
            // Shared text is cut to 4000 characters before trimming. The millisecond timestamp
            // makes each share URL distinct. Example: " hi there" becomes #share=hi%20there.
            if (text.length() > 4000) text = text.substring(0, 4000);
            return BASE + "/?n=" + System.currentTimeMillis() + "#share=" + Uri.encode(text.trim());
        }
        Uri uri = intent.getData();
        // Only an exact https match on the app's host passes, so other hosts, including
        // subdomains, give null.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null
            && "https".equals(uri.getScheme()) && "app.shell.example".equals(uri.getHost())) return uri.toString();
        return null;
    }
}
