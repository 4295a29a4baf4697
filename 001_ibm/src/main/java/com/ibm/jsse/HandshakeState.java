package com.ibm.jsse;

import com.ibm.sslite.SSLiteRecord;

/**
 * The state of one handshake, handed to the context's record and verify callbacks.
 */
final class HandshakeState {

	/** True on the client side of the handshake. */
	final boolean isClient;

	/** True when the peer has asked for a certificate. */
	boolean certificateRequested;

	/** The peer's certificate record, once read. */
	SSLiteRecord peerRecord;

	HandshakeState(boolean isClient) {
		this.isClient = isClient;
	}

	/**
	 * Keep the peer's certificate record.
	 * 
	 * @return true: the record is taken
	 */
	boolean handleRecord(SSLiteRecord record) {
		peerRecord = record;
		return true;
	}
}
