package com.ibm.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of this provider: it carries the adapter that registers it with the handshake layer and
 * decides through the trust manager that adapter holds.
 */
final class JsseTrustManager implements X509TrustManager {

	final ManagerAdapter trustAdapter;

	JsseTrustManager(ManagerAdapter trustAdapter) {
		this.trustAdapter = trustAdapter;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustAdapter.trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustAdapter.trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustAdapter.trustManager.getAcceptedIssuers();
	}
}
