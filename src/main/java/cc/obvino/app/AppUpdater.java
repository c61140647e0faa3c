package cc.obvino.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//Self-update outside an app store: the page downloads a new APK into
//the app's own storage, then installs it through the system.
final class AppUpdater {

    private final Context context;
    private final WebView web;
    /**
     * The downloaded APK. A failed download deletes it, so it exists only complete.
     */
    private final File apk;

    AppUpdater(Context context, WebView web) {
        this.context = context;
        this.web = web;
        this.apk = new File(context.getFilesDir(), "update.apk");
    }

    //Fetches url in the background, then tells the page that version is
    //ready or that its download failed.
    void download(String version, String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                in.transferTo(out);
                tell("haaeUpdateReady", JSONObject.quote(version));
            } catch (Exception e) {
                apk.delete();
                tell("haaeUpdateFailed", JSONObject.quote(version));
            }
        }).start();
    }

    //Android 12 lets the installer of record update its own package
    //without asking the user.
    boolean silent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            return context.getPackageName().equals(context.getPackageManager()
                .getInstallSourceInfo(context.getPackageName()).getInstallingPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //Silently through a PackageInstaller session where allowed, else the
    //system's installer asks the user.
    void install() {
        if (!apk.exists()) {
            tell("haaeUpdateFailed", "null");
            return;
        }
        if (!silent()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk),
                    "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("app", 0, apk.length())) {
                in.transferTo(out);
            }
            // The session reports its outcome by opening the app again.
            session.commit(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } catch (Exception e) {
            tell("haaeUpdateFailed", "null");
        }
    }

    //Calls window.<name>(arg) if the page defines it.
    private void tell(String name, String arg) {
        String script = "window." + name + "&&window." + name + "(" + arg + ")";
        web.post(() -> web.evaluateJavascript(script, null));
    }
}
