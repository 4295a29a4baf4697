package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl trust manager that wraps a trust manager of this package, or a holder of one, and decides
 * through it.
 */
public class WrappedTrustManager implements javax.net.ssl.X509TrustManager {

	private final Object wrapped;

	private final javax.net.ssl.X509TrustManager trustManager;

	public WrappedTrustManager(X509TrustManager trustManager) {
		this.wrapped = trustManager;
		this.trustManager = trustManager;
	}

	public WrappedTrustManager(TrustManagerHolder holder) {
		this.wrapped = holder;
		this.trustManager = holder.getHeldTrustManager();
	}

	/**
	 * @return the trust manager or holder this one wraps
	 */
	public Object getWrappedTrustManager() {
		return wrapped;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
