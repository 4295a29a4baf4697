package com.ibm.jsse;

/**
 * The session context of one side of a context's connections.
 */
final class SessionContextImpl {

	/** The side whose sessions this context holds: 0 for the client, 1 for the server. */
	int side;

	void setSide(int side) {
		this.side = side;
	}
}
