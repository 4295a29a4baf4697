package com.ibm.net.ssl;

/**
 * Holds a javax.net.ssl key manager for use where this package's key managers are taken.
 */
public class KeyManagerHolder {

	private final javax.net.ssl.X509KeyManager keyManager;

	public KeyManagerHolder(javax.net.ssl.X509KeyManager keyManager) {
		this.keyManager = keyManager;
	}

	public javax.net.ssl.X509KeyManager getHeldKeyManager() {
		return keyManager;
	}
}
