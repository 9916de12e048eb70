/*
 * Builds and caches, once per process, an in-memory KeyStore holding one X.509 certificate read
 * from the raw resource isrgroot. getInstance creates the single instance on its first call from
 * the application context, and GlideConfiguration passes the key store to CombinedTrustManager.
 */
package heise.utils;

import android.content.Context;

import androidx.annotation.RawRes;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class HeiseKeystore {
    /**
     * The application context, so the cached singleton keeps no Activity alive.
     */
    private final Context context;
    private final CertificateFactory certificateFactory;
    private final KeyStore keyStore;

    private static HeiseKeystore instance;

    private HeiseKeystore(Context context) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        this.context = context.getApplicationContext();
        this.certificateFactory = CertificateFactory.getInstance("X.509");

        this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password creates an empty key store, which must happen
        // before any entry can be set.
        this.keyStore.load(null, null);
        this.keyStore.setCertificateEntry("isrgroot", createCertificate(R.raw.isrgroot));
    }

    private X509Certificate createCertificate(@RawRes int resId) throws CertificateException, IOException {
        // try-with-resources closes the resource stream even if parsing fails; failures reach the
        // caller as CertificateException or IOException.
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            return (X509Certificate) certificateFactory.generateCertificate(inputStream);
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public static HeiseKeystore getInstance(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Later calls return the cached instance and ignore their context. A failed construction
        // leaves instance null, so the next call tries again.
        if (instance == null) {
            // checkNotNull throws NullPointerException for a null context before anything is
            // built.
            instance = new HeiseKeystore(Preconditions.checkNotNull(context).getApplicationContext());
        }
        return instance;
    }
}
