package com.ibm.jsse;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * The key manager of this provider: it carries the adapter that registers it with the handshake layer and
 * answers through the key manager that adapter holds.
 */
final class JsseKeyManager implements X509KeyManager {

	final ManagerAdapter keyAdapter;

	JsseKeyManager(ManagerAdapter keyAdapter) {
		this.keyAdapter = keyAdapter;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyAdapter.keyManager.getClientAliases(keyType, issuers);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return keyAdapter.keyManager.chooseClientAlias(keyType, issuers, socket);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return keyAdapter.keyManager.getServerAliases(keyType, issuers);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return keyAdapter.keyManager.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return keyAdapter.keyManager.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return keyAdapter.keyManager.getPrivateKey(alias);
	}
}
