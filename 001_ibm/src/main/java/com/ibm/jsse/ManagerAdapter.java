package com.ibm.jsse;

import java.security.SecureRandom;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Hands a key manager or a trust manager, and the secure random source to use with it, to the handshake layer.
 */
final class ManagerAdapter {

	final X509KeyManager keyManager;

	final X509TrustManager trustManager;

	final SecureRandom random;

	ManagerAdapter(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
		this.keyManager = keyManager;
		this.trustManager = trustManager;
		this.random = random;
	}
}
