package com.ibm.jsse;

import javax.net.ssl.KeyManager;

/**
 * The key manager of this provider: it carries the adapter that registers it with the handshake layer.
 */
final class JsseKeyManager implements KeyManager {

	final ManagerAdapter keyAdapter;

	JsseKeyManager(ManagerAdapter keyAdapter) {
		this.keyAdapter = keyAdapter;
	}
}
