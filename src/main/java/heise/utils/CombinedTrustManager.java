/*
 * Checks certificate chains against the platform's default trust store first. Only when that
 * rejects a chain does it try a trust manager built from the given key store; if both reject, the
 * local manager's exception reaches the caller. The accepted issuers are those of both managers
 * combined.
 */
package heise.utils;

import com.google.common.collect.ObjectArrays;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class CombinedTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustManager;
	private X509TrustManager localTrustManager;

	public CombinedTrustManager(KeyStore localKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
		defaultTrustManager = createTrustManager(null);
		localTrustManager = createTrustManager(localKeyStore);
	}

	private X509TrustManager createTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
		// A null key store makes the factory use the default system trust store. The first
		// returned manager is cast to X509TrustManager, so any other type there would throw
		// ClassCastException.
		TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmFactory.init(store);
		return (X509TrustManager)tmFactory.getTrustManagers()[0];
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(certificates, authType);
		} catch (CertificateException e) {
			Timber.d("!!! checkServerTrusted failed for default trust manager");
			localTrustManager.checkServerTrusted(certificates, authType);
			Timber.d("!!! checkServerTrusted successful for local trust manager");
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkClientTrusted(certificates, authType);
		} catch (CertificateException e) {
			localTrustManager.checkClientTrusted(certificates, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Default issuers come first in the combined array, followed by the local ones.
		return ObjectArrays.concat(defaultTrustManager.getAcceptedIssuers(),
				localTrustManager.getAcceptedIssuers(),
				X509Certificate.class);
	}


}
