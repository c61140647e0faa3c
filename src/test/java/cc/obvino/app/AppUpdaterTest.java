/*
 * Drives AppUpdater through the page's HaaeNative object against a local HTTP server, then reads
 * back the script each step sends to the page. The download test runs in a fixed order: an install
 * before any download must fail, a served file must be reported ready and handed to the system
 * installer as a content URI with matching bytes, and a path the server lacks must report failure
 * with its version. The second test switches the recorded installer from another package to the
 * app itself and expects updateSilently to flip from false to true.
 */
package cc.obvino.app;

import static cc.obvino.app.MainActivityTest.call;
import static cc.obvino.app.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    //Waits for the download thread's report to reach the page.
    private static String report(ActivityController<MainActivity> app, String prefix) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, because the download thread
        // posts its report at no fixed moment; null means nothing with the prefix arrived, which
        // then fails the caller's assertEquals.
        for (int i = 0; i < 500; i++) {
            String script = MainActivityTest.script(app);
            if (script != null && script.startsWith(prefix)) return script;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void downloadKeepsTheFileAndInstallHandsItToTheSystem() throws Exception {
        byte[] apk = "an update".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which the lines below read back to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            var app = start(new Intent(Intent.ACTION_MAIN));
            // Before any download, installUpdate is expected to report failure with null instead
            // of a version.
            call(app, "installUpdate");
            assertEquals("window.haaeUpdateFailed&&window.haaeUpdateFailed(null)", report(app, "window.haaeUpdate"));
            call(app, "downloadUpdate", "2.0", base + "/app.apk");
            assertEquals("window.haaeUpdateReady&&window.haaeUpdateReady(\"2.0\")", report(app, "window.haaeUpdateReady"));
            call(app, "installUpdate");
            // With no install source set, silent() is false, so install starts an ACTION_VIEW
            // activity; reading its URI through the content resolver shows the FileProvider serves
            // exactly the downloaded bytes.
            Intent install = shadowOf(app.get()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(apk, app.get().getContentResolver().openInputStream(install.getData()).readAllBytes());
            // The server has no context for this path, so its 404 makes openStream throw, and
            // AppUpdater deletes the file and reports this version as failed.
            call(app, "downloadUpdate", "3.0", base + "/missing.apk");
            assertEquals("window.haaeUpdateFailed&&window.haaeUpdateFailed(\"3.0\")", report(app, "window.haaeUpdateFailed"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyTheAppsOwnInstallerUpdatesSilently() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        var packages = shadowOf(app.get().getPackageManager());
        // Another package as installer of record: silent() compares the installer with the app's
        // own package name, so the answer must be false.
        packages.setInstallSourceInfo("cc.obvino.app", "com.android.vending", "com.android.vending");
        assertEquals(false, call(app, "updateSilently"));
        packages.setInstallSourceInfo("cc.obvino.app", "cc.obvino.app", "cc.obvino.app");
        assertEquals(true, call(app, "updateSilently"));
    }
}
