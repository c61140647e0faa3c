// A plain stand-in for the device's Android Keystore, which Robolectric lacks; tests install it. It
// keeps software EC key pairs in memory under the alias their KeyGenParameterSpec names, and
// enforces no user authentication.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;

public final class AndroidKeyStore extends Provider {

    private static final Map<String, KeyPair> KEYS = new HashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1", "software stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    //Installs an empty keystore in place of any earlier one.
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is kept here, and the spec's key size, curve and purposes are
            // ignored, unlike the Android Keystore, which applies them.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null;
        }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public int engineSize() { return KEYS.size(); }
        public void engineLoad(InputStream stream, char[] password) {}
        /**
         * This stub always returns null, while the Android Keystore gives a generated key pair a
         * self-signed certificate, so code that reads the public key from that certificate gets
         * nothing here.
         */
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        //Keys come only from the generator; nothing is stored.
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        public void engineSetCertificateEntry(String alias, Certificate cert) {}
        public void engineStore(OutputStream stream, char[] password) {}
    }
}
