package com.ibm.net.ssl;

/**
 * Holds a javax.net.ssl trust manager for use where this package's trust managers are taken.
 */
public class TrustManagerHolder {

	private final javax.net.ssl.X509TrustManager trustManager;

	public TrustManagerHolder(javax.net.ssl.X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public javax.net.ssl.X509TrustManager getHeldTrustManager() {
		return trustManager;
	}
}
