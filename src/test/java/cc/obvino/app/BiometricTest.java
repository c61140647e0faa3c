/*
 * Exercises Biometric through HaaeNative, using Robolectric's biometric prompt shadow to settle
 * each prompt by hand and parsing the script sent to the page. The first test checks that the
 * public key handed over at enrolment verifies both the enrolment signature and a later unlock
 * signature, so both come from one stored key. The second covers the other outcomes: a cancelled
 * enrolment stores nothing, check reports false and then true, forget clears both the preferences
 * and the keystore, and unlock with nothing stored reports none without a prompt.
 */
package cc.obvino.app;

import static cc.obvino.app.MainActivityTest.call;
import static cc.obvino.app.MainActivityTest.script;
import static cc.obvino.app.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keystore.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        // Runs before the activity starts, since Biometric and the keystore asserts below both
        // load the AndroidKeyStore type.
        AndroidKeyStore.install();
        app = start(new Intent(Intent.ACTION_MAIN));
    }

    //The page's last script, as its name and string arguments.
    private List<String> told() {
        List<String> parts = new ArrayList<>();
        // JSONObject.quote escapes forward slashes as \/, and Base64 output can contain slashes;
        // undoing the escape gives back the raw key and signature text.
        String script = script(app).replace("\\/", "/");
        // Index 7 skips the leading window. and the first & ends the name, so
        // window.haaeBioNone&&window.haaeBioNone() gives haaeBioNone.
        parts.add(script.substring(7, script.indexOf('&')));
        // Collects each quoted argument in order; booleans and other unquoted values are left out,
        // and an argument holding an escaped quote would be cut short.
        Matcher strings = Pattern.compile("\"([^\"]*)\"").matcher(script);
        while (strings.find()) parts.add(strings.group(1));
        return parts;
    }

    private static boolean verifies(PublicKey key, String context, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(context.getBytes("UTF-8"));
        // Base64.DEFAULT also decodes the NO_WRAP output that Biometric writes.
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    @Test
    public void enrollThenUnlockSignWithTheKeyThePageGot() throws Exception {
        call(app, "bioEnroll", "hello", "Ann", "to sign in", "Sign in", "Cancel");
        // The prompt stays open until the shadow settles it; success runs key generation and
        // signing inside the callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The parts are name, id, public key and signature, in the order tell received them.
        List<String> enrolled = told();
        assertEquals("haaeBioEnrolled", enrolled.get(0));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.decode(enrolled.get(2), Base64.DEFAULT)));
        assertTrue(verifies(key, "hello", enrolled.get(3)));
        assertEquals(true, call(app, "bioStored"));
        assertEquals(enrolled.get(1), call(app, "bioId"));

        call(app, "bioUnlock", "again", "to sign in", "Sign in");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        List<String> unlocked = told();
        // Unlock must report the same id as enrolment, and its signature must verify with the
        // enrolment key, which shows the stored key signed it.
        assertEquals(List.of("haaeBioUnlocked", enrolled.get(1)), unlocked.subList(0, 2));
        assertTrue(verifies(key, "again", unlocked.get(2)));
    }

    @Test
    public void cancelForgetAndNothingStoredReachThePage() throws Exception {
        call(app, "bioEnroll", "hello", "Ann", "to sign in", "Sign in", "Cancel");
        // Cancelling fires the error path, so the page gets haaeBioFailed and the key generation
        // step never runs, leaving no id stored.
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals("haaeBioFailed", told().get(0));
        assertEquals(false, call(app, "bioStored"));

        call(app, "bioCheck", "to pay", "Pay", "Cancel");
        ShadowBiometricPrompt.cancelCurrentSession();
        // check sends a bare boolean, which told() would drop, so the whole script is compared.
        assertEquals("window.haaeBioChecked&&window.haaeBioChecked(false)", script(app));
        call(app, "bioCheck", "to pay", "Pay", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.haaeBioChecked&&window.haaeBioChecked(true)", script(app));

        call(app, "bioEnroll", "hello", "Ann", "to sign in", "Sign in", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("haaeBioEnrolled", told().get(0));
        call(app, "bioForget");
        assertEquals(false, call(app, "bioStored"));
        assertEquals(null, call(app, "bioId"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Zero entries shows forget removed the key pair itself, not only the preferences.
        assertEquals(0, store.size());
        call(app, "bioUnlock", "again", "to sign in", "Sign in");
        // With no id stored, unlock reports none at once, so there is no prompt for the shadow to
        // settle.
        assertEquals("window.haaeBioNone&&window.haaeBioNone()", script(app));
    }
}
