package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl key manager that wraps a key manager of this package, or a holder of one, and answers through
 * it.
 */
public class WrappedKeyManager implements javax.net.ssl.X509KeyManager {

	private final Object wrapped;

	private final javax.net.ssl.X509KeyManager keyManager;

	public WrappedKeyManager(X509KeyManager keyManager) {
		this.wrapped = keyManager;
		this.keyManager = keyManager;
	}

	public WrappedKeyManager(KeyManagerHolder holder) {
		this.wrapped = holder;
		this.keyManager = holder.getHeldKeyManager();
	}

	/**
	 * @return the key manager or holder this one wraps
	 */
	public Object getWrappedKeyManager() {
		return wrapped;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyManager.getClientAliases(keyType, issuers);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return keyManager.chooseClientAlias(keyType, issuers, socket);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return keyManager.getServerAliases(keyType, issuers);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return keyManager.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return keyManager.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return keyManager.getPrivateKey(alias);
	}
}
