package cc.obvino.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.UUID;
import java.util.function.Consumer;

//Biometric sign-in for the page: a key pair in the Android Keystore
//whose private key signs only for the authenticated user. Every outcome
//reaches the page as a script, so the page never waits forever.
final class Biometric {

    //Keystore alias of the key, and the preferences with its id and name.
    private static final String KEY = "haae-bio";
    private static final String STORE = "AndroidKeyStore";

    private final Activity activity;
    private final WebView web;
    private final SharedPreferences prefs;

    Biometric(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.prefs = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    //A strong biometric can authenticate the user now.
    boolean available() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        return activity.getSystemService(BiometricManager.class).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    //A secure lock screen, without which no key can be bound to the user.
    boolean canLock() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        return ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    boolean stored() { return id() != null; }

    String id() { return prefs.getString("id", null); }

    //Prompt, then a new key pair; the page gets its id, the public key
    //and the signature of context.
    void enroll(String context, String name, String reason, String title, String button) {
        prompt(title, reason, button, () -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
            // The prompt just passed opens the key for the next 30 seconds, long enough to sign.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(30)
                .build());
            KeyPair pair = generator.generateKeyPair();
            String id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).putString("name", name).apply();
            tell("haaeBioEnrolled", id, base64(pair.getPublic().getEncoded()), sign(pair.getPrivate(), context));
        }, this::failed);
    }

    //Prompt without a cancel button (the screen lock may stand in),
    //then the stored key signs context.
    void unlock(String context, String reason, String title) {
        if (!stored()) { tell("haaeBioNone"); return; }
        prompt(title, reason, null, () -> tell("haaeBioUnlocked", id(),
            sign((PrivateKey) keystore().getKey(KEY, null), context)), this::failed);
    }

    //The prompt alone: whether the user passed it.
    void check(String reason, String title, String button) {
        prompt(title, reason, button, () -> tell("haaeBioChecked", true), message -> tell("haaeBioChecked", false));
    }

    void forget() {
        try { keystore().deleteEntry(KEY); } catch (Exception ignored) {}
        prefs.edit().clear().apply();
    }

    private interface Step { void run() throws Exception; }

    //The system prompt; then runs after a success, fail gets the rest. A
    //null button lets the screen lock stand in for a cancel button.
    private void prompt(String title, String reason, String button, Step then, Consumer<String> fail) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { fail.accept("unsupported"); return; }
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title).setDescription(reason);
        if (button == null) builder.setDeviceCredentialAllowed(true);
        else builder.setNegativeButton(button, activity.getMainExecutor(), (dialog, which) -> fail.accept("cancelled"));
        builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    try { then.run(); } catch (Exception e) { fail.accept(String.valueOf(e.getMessage())); }
                }

                public void onAuthenticationError(int code, CharSequence message) {
                    fail.accept(String.valueOf(message));
                }
            });
    }

    private void failed(String message) { tell("haaeBioFailed", message); }

    private static KeyStore keystore() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        return store;
    }

    private static String sign(PrivateKey key, String context) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(context.getBytes(StandardCharsets.UTF_8));
        return base64(signature.sign());
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    //Calls window.<name>(args) if the page defines it; strings are quoted.
    private void tell(String name, Object... args) {
        StringBuilder script = new StringBuilder("window." + name + "&&window." + name + "(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) script.append(',');
            script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : args[i]);
        }
        String call = script.append(')').toString();
        web.post(() -> web.evaluateJavascript(call, null));
    }
}
