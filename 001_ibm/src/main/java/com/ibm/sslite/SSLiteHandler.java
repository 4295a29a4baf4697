package com.ibm.sslite;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The protocol handler that secure socket contexts are built on. It keeps the protocol flags, the
 * cipher suite list and the key and trust managers; a subclass supplies the record and verify
 * callbacks of the handshake.
 */
public abstract class SSLiteHandler
{
	/** True to print debug information. */
	protected boolean debug;

	/** The protocols enabled for the handshake. */
	protected boolean primaryProtocolEnabled;

	protected boolean secondaryProtocolEnabled;

	protected boolean additionalProtocolsEnabled;

	/** True to ask the client for its certificate. */
	protected boolean clientAuthRequested;

	/** The enabled cipher suites, separated by spaces. */
	private String cipherSuiteList = "";

	/** The key and trust managers registered with the handshake layer. */
	private final Vector managers = new Vector();

	/**
	 * Sets the cipher suites enabled for the handshake.
	 * 
	 * @param list
	 *            The suite names, separated by spaces
	 */
	public void setCipherSuiteList(String list)
		{
		cipherSuiteList = list;
		}

	/**
	 * Returns the cipher suites enabled for the handshake.
	 */
	public String[] getCipherSuiteList()
		{
		StringTokenizer names = new StringTokenizer(cipherSuiteList);
		String[] suites = new String[ names.countTokens() ];
		for (int i = 0; i < suites.length; i++)
			suites[ i ] = names.nextToken();
		return suites;
		}

	/**
	 * Registers a key or trust manager with the handshake layer.
	 */
	public void addManager(Object manager)
		{
		managers.addElement(manager);
		}

	/** Records the authentication type of the peer's certificate record. */
	protected abstract boolean recordAuthType(Object h, SSLiteRecord record);

	/** Processes a peer certificate record read in the handshake. */
	protected abstract boolean processRecord(Object h, SSLiteRecord record, byte[] data);

	/** Verifies a peer certificate chain. */
	protected abstract boolean verifyChain(Object h, SSLiteSession chain);

	/** Decides whether a handshake without a peer certificate chain is alright. */
	protected abstract boolean verifyEmptyChain(Object h);

	/** Verifies the peer's certificates. */
	protected abstract boolean verifyPeerCertificates(Object h, SSLiteSession chain);

	/** Verifies a peer certificate chain against a bound. */
	protected abstract boolean verifyCertificatesWithBounds(Object h, SSLiteSession chain, SSLiteSession bound,
			SSLiteAlertException e);

} // end of class SSLiteHandler
