package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.SSLiteAlertException;
import com.ibm.sslite.SSLiteHandler;
import com.ibm.sslite.SSLiteRecord;
import com.ibm.sslite.SSLiteSession;

/**
 * An implementation of the secure socket layer context, built on the underlying protocol handler.
 */
final class JsseSslContext extends SSLiteHandler {

	/** This is our internal version of the client cache, if needed. */
	SessionContextImpl clientSessionContext;

	/** This is our internal version of the server cache, if needed. */
	SessionContextImpl serverSessionContext;

	/**
	 * This is the set of KeyManagers that we have.
	 */
	KeyManager keyManagers[];

	/**
	 * This is the set of TrustManagers that we have. We use these for trust decisions.
	 */
	TrustManager trustManagers[];

	SecureRandom secureRandom;

	/**
	 * This class' singular JsseSslContext, used by providers.
	 */
	private static JsseSslContext defaultInstance;

	/**
	 * This variable is true if we should dump debug info in class methods
	 */
	private static boolean debugEnabled;

	/**
	 * The current session's authentication type. This is set during the recordAuthType() call within the handshake.
	 */
	private String authType;

	/*
	 * Modes for the clientAuth values
	 */
	private byte clientAuthMode = 0;

	/*
	 * Protocol modes selecting which protocol flags are enabled.
	 */
	private final int MODE_NONE = 0; // constant for new object

	private final int MODE_A = 20;

	private final int MODE_C = 30;

	private final int MODE_D = 31;

	private final int MODE_B = 10;

	private final int[] modeCodes = { MODE_A, MODE_C, MODE_D, MODE_D, MODE_B, MODE_NONE };

	private final String[] modeNames = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/*
	 * Cipher suite names this context accepts.
	 */
	static final String cipherSuiteNames[] = { decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("") };

	/**
	 * Read the debug setting through a privileged action.
	 */
	static {
		final String debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());

		if (debugProperty != null) {
			debugEnabled = debugProperty.equalsIgnoreCase(decode(""));
		}

	}

	/**
	 * Create a context using the default protocol mode.
	 */
	JsseSslContext() {
		super();
		clientSessionContext = new SessionContextImpl();
		clientSessionContext.setSide(0);
		serverSessionContext = new SessionContextImpl();
		serverSessionContext.setSide(1);
		debug = debugEnabled;
		setModeFlags(MODE_NONE);
		setEnabledCipherSuites(cipherSuiteNames);
	}

	/**
	 * Create a context using the given protocol mode.
	 * 
	 * @param mode
	 *            the protocol mode to enable
	 */
	JsseSslContext(int mode) {
		super();
		clientSessionContext = new SessionContextImpl();
		clientSessionContext.setSide(0);
		serverSessionContext = new SessionContextImpl();
		serverSessionContext.setSide(1);
		debug = debugEnabled;
		setModeFlags(mode);
		setEnabledCipherSuites(cipherSuiteNames);
	}

	/**
	 * Convert an internal peer certificate chain into an X509Certificate[] for provider interaction.
	 */
	static final X509Certificate[] toX509Certificates(SSLiteSession chain) {
		if (chain != null) {
			int count = 1;
			SSLiteSession current = chain;
			SSLiteSession entry;
			while ((entry = current.getNext()) != null && current != entry) {
				current = entry;
				count++;
			}

			X509Certificate certificates[] = new X509Certificate[count];
			try {
				for (int i = 0; i < count; i++) {
					certificates[i] = X509Certificate.getInstance(chain.getEncoded());
					chain = chain.getNext();
				}
				return certificates;
			} catch (CertificateException e) {
				if (debugEnabled) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Convert an internal peer certificate chain into an java.security.cert.Certificate[] for provider interaction.
	 */
	static final Certificate[] toCertificates(SSLiteSession chain) {
		if (chain != null) {
			SSLiteSession current = chain;
			SSLiteSession entry;
			int count = 1;
			while ((entry = current.getNext()) != null && current != entry) {
				current = entry;
				count++;
			}
			java.security.cert.X509Certificate certificates[] = new java.security.cert.X509Certificate[count];
			try {
				for (int i = 0; i < count; i++) {

					certificates[i] = (java.security.cert.X509Certificate) CertificateFactory.getInstance(decode(""))
							.generateCertificate(new ByteArrayInputStream(chain.getEncoded()));

					chain = chain.getNext();
				}
				return certificates;
			} catch (java.security.cert.CertificateException e) {
				if (debugEnabled) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Obtain the singular default JsseSslContext for global provider-based services.
	 */
	static synchronized JsseSslContext getDefault() {
		if (defaultInstance != null) {
			return defaultInstance;
		}
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(null, null);
			JsseSslContext sslc = new JsseSslContext();
			sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			defaultInstance = sslc;
		} catch (Exception e) {
			throw new RuntimeException(decode("") + e.getMessage());
		}
		return defaultInstance;
	}

	/**
	 * Establish the set of cipher suites that can be negotiated by this context. We use the exported names per the
	 * JSSE specification.
	 */
	final void setEnabledCipherSuites(String suites[]) {

		StringBuffer list = new StringBuffer();
		for (int i = 0; i < suites.length; i++) {
			boolean found = false;
			if (suites[i] == null)
				continue;

			for (int j = 0; j < cipherSuiteNames.length; j++) {
				if (suites[i].compareTo(cipherSuiteNames[j]) == 0) {
					list.append(suites[i]);
					list.append(" ");
					found = true;
					break;
				}
			}
			if (!found) {
				throw new IllegalArgumentException(suites[i]);
			}
		}

		try {
			setCipherSuiteList(list.toString());
		} catch (SSLiteAlertException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Obtain the set of cipher suites enabled for use during handshake.
	 */
	final String[] getEnabledCipherSuites() {

		return getCipherSuiteList();

	}

	/**
	 * Obtain the set of protocols enabled for use during handshake
	 */
	final synchronized String[] getEnabledProtocols() {
		Vector protocols = null;
		String names[] = null;
		try {
			protocols = new Vector();

			if (primaryProtocolEnabled) {
				protocols.add(decode(""));
			}
			if (secondaryProtocolEnabled) {
				protocols.add(decode(""));
			}

			if (additionalProtocolsEnabled) {
				protocols.add(decode(""));
				protocols.add(decode(""));
				if (primaryProtocolEnabled && secondaryProtocolEnabled)
					protocols.add(decode(""));
			} else if (primaryProtocolEnabled && secondaryProtocolEnabled)
				protocols.add(decode(""));

			if (debugEnabled) {
				System.out.println(decode("") + protocols.toString());
			}

			names = (String[]) protocols.toArray(new String[0]);
		} catch (Exception e) {
			System.out.println(decode(""));
		}

		return names;
	}

	/**
	 * Establish the set of protocols that can be negotiated by this context.
	 */
	final void setEnabledProtocols(String protocols[]) throws IllegalArgumentException {

		StringBuffer list = new StringBuffer();
		int mode = MODE_NONE;

		if (protocols == null) {
			throw new IllegalArgumentException(decode(""));
		}

		for (int i = 0; i < protocols.length; i++) {
			boolean found = false;
			for (int j = 0; j < modeNames.length; j++) {
				if (protocols[i].equals(modeNames[j])) {
					list.append(protocols[i]);
					list.append(" ");
					found = true;
					break;
				}
			}
			if (!found) {
				throw new IllegalArgumentException(protocols[i]);
			}
		}

		// Apply the mode of each accepted protocol name in turn.

		StringTokenizer names = new StringTokenizer(list.toString());

		synchronized (this) {
			while (names.hasMoreTokens()) {
				String name = names.nextToken();

				for (int j = 0; j < modeNames.length; j++)
					if (name.equals(modeNames[j]))
						mode = modeCodes[j];
				setModeFlags(mode);
			}
		}
	}

	/**
	 * This function allows us to track when we need client auth.
	 * 
	 * @param val
	 *            true if client authentication is required
	 */
	public void setNeedClientAuth(boolean val) {
		clientAuthMode = (val ? (byte) 2 : (byte) 0);
		if (clientAuthMode != 0)
			clientAuthRequested = true;
		else
			clientAuthRequested = false;
	}

	/**
	 * This function allows us to track when we need client auth.
	 * 
	 * @return current client auth mode
	 */
	public boolean getNeedClientAuth() {
		return (clientAuthMode == 2);
	}

	/**
	 * This function allows us to track when we want client auth.
	 * 
	 * @param val
	 *            true if client authentication is requested
	 */
	public void setWantClientAuth(boolean val) {
		clientAuthMode = (val ? (byte) 1 : (byte) 0);
		if (clientAuthMode == 0)
			clientAuthRequested = false;
		else
			clientAuthRequested = true;

	}

	/**
	 * This function allows us to track when we want client auth.
	 * 
	 * @return current client auth mode
	 */
	public boolean getWantClientAuth() {
		return (clientAuthMode == 1);
	}

	/**
	 * Initialize the SSL context w/ the set of X509KeyManagers, X509TrustManagers, And a secure random implementation
	 * to use.
	 */
	final void init(KeyManager km[], TrustManager tm[], SecureRandom random) throws KeyManagementException {
		/*
		 * Save the managers for later use.
		 */
		keyManagers = km;
		trustManagers = tm;
		/*
		 * Walk the array of KeyManagers and register each one with the handshake layer.
		 */
		for (int i = 0; keyManagers != null && i < keyManagers.length; i++) {
			if (keyManagers[i] != null) {
				if (keyManagers[i] instanceof JsseKeyManager) {
					addManager(((JsseKeyManager) keyManagers[i]).keyAdapter);
				} else if (keyManagers[i] instanceof com.ibm.net.ssl.WrappedKeyManager) {
					Object wrapped = ((com.ibm.net.ssl.WrappedKeyManager) keyManagers[i]).getWrappedKeyManager();
					if (wrapped instanceof com.ibm.net.ssl.KeyManagerHolder) {
						Object held = ((com.ibm.net.ssl.KeyManagerHolder) wrapped).getHeldKeyManager();
						if (held instanceof JsseKeyManager) {
							addManager(((JsseKeyManager) held).keyAdapter);
						} else {
							addManager(new ManagerAdapter(
									(X509KeyManager) keyManagers[i],
									null, random));
						}
					} else if (wrapped instanceof com.ibm.net.ssl.X509KeyManager) {
						addManager(new ManagerAdapter(
								(X509KeyManager) keyManagers[i],
								null, random));
					} else {
						throw new KeyManagementException();
					}
				} else if (keyManagers[i] instanceof X509KeyManager) {
					addManager(new ManagerAdapter((X509KeyManager) keyManagers[i],
							null, random));
				} else {
					throw new KeyManagementException();
				}
			}
		}
		/*
		 * Walk the array of TrustManagers and register each one with the handshake layer.
		 */
		for (int i = 0; (tm != null) && (i < trustManagers.length); i++) {
			if (trustManagers[i] != null) {
				if (trustManagers[i] instanceof JsseTrustManager) {
					addManager(((JsseTrustManager) trustManagers[i]).trustAdapter);
				} else if (trustManagers[i] instanceof com.ibm.net.ssl.WrappedTrustManager) {
					Object wrapped = ((com.ibm.net.ssl.WrappedTrustManager) trustManagers[i]).getWrappedTrustManager();
					if (wrapped instanceof com.ibm.net.ssl.TrustManagerHolder) {
						Object held = ((com.ibm.net.ssl.TrustManagerHolder) wrapped).getHeldTrustManager();
						if (held instanceof JsseTrustManager) {
							addManager(((JsseTrustManager) held).trustAdapter);
						} else {
							addManager(new ManagerAdapter(null,
									(X509TrustManager) trustManagers[i],
									random));
						}
					} else if (wrapped instanceof com.ibm.net.ssl.X509TrustManager) {
						addManager(new ManagerAdapter(null, (X509TrustManager) trustManagers[i],
								random));
					} else {
						throw new KeyManagementException();
					}
				} else if (trustManagers[i] instanceof X509TrustManager) {
					addManager(new ManagerAdapter(null, (X509TrustManager) trustManagers[i],
							random));
				} else {
					throw new KeyManagementException();
				}
			}
		}
	}

	/**
	 * The handshaker calls us to allow us to record the received record authentication algorithm as the type here.
	 * 
	 * @param h
	 *            the handshaker's internal state object
	 * @param record
	 *            the certificate record
	 * @return the handshake state's certificate-request flag
	 */
	protected boolean recordAuthType(Object h, SSLiteRecord record) {
		if (debug) {
			System.out.println(decode("") + h
					+ "");
		}

		authType = mapAuthType(record.getAlgorithm());
		return (((HandshakeState) h).certificateRequested);
	}

	/**
	 * The handshake layer has read a peer certificate record and invokes this function to process that record.
	 */
	protected boolean processRecord(Object h, SSLiteRecord record, byte[] data) {
		if (debug) {
			System.out.println(decode("") + h + "");
		}

		return (((HandshakeState) h).handleRecord(record));
	}

	/**
	 * Verify a peer certificate chain. The chain is checked against the platform's default trust managers when
	 * neither key managers nor trust managers are configured.
	 */
	protected boolean verifyChain(Object h, SSLiteSession chain) {
		if (debug) {
			System.out.println(decode("") + h + "");
		}

		TrustManager managers[] = trustManagers;
		if (keyManagers == null && trustManagers == null)
			managers = platformTrustManagers();

		/*
		 * Ask the trust managers; the first one that accepts the chain decides.
		 */
		java.security.cert.X509Certificate peerChain[] = toJavaCertificates(chain);

		if (((HandshakeState) h).isClient) {
			for (int i = 0; (managers != null)
					&& (i < managers.length); i++) {
				if (managers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) managers[i]).checkServerTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				} else if (managers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) managers[i])
								.checkServerTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		} else {
			for (int i = 0; (managers != null)
					&& (i < managers.length); i++) {
				if (managers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) managers[i]).checkClientTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				} else if (managers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) managers[i])
								.checkClientTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Obtain the trust managers of the platform's default trust manager factory.
	 */
	private TrustManager[] platformTrustManagers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * The handshake layer has received no peer certificate chain and is trying to determine if that is alright.
	 */
	protected boolean verifyEmptyChain(Object h) {
		if (debug) {
			System.out.println(decode("") + h + "");
		}
		if (((HandshakeState) h).isClient) {
			if (debug) {
				System.out.println(decode(""));
			}
			for (int i = 0; (trustManagers != null)
					&& (i < trustManagers.length); i++) {
				if (trustManagers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustManagers[i])
								.checkServerTrusted(null, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		} else if (clientAuthMode == 1) {
			return true;
		}
		return false;
	}

	/**
	 * An internal chain of certificates is received by the handshake layer and converted to a java.security.cert chain.
	 */
	protected boolean verifyPeerCertificates(Object h, SSLiteSession chain) {
		if (debug) {
			System.out.println(decode("") + h + "");
		}
		/*
		 * Ask the trust managers; the first one that accepts the chain decides.
		 */
		java.security.cert.X509Certificate peerChain[] = toJavaCertificates(chain);

		if (((HandshakeState) h).isClient) {
			for (int i = 0; (trustManagers != null)
					&& (i < trustManagers.length); i++) {
				if (trustManagers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) trustManagers[i]).checkServerTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				} else if (trustManagers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustManagers[i])
								.checkServerTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		} else {
			for (int i = 0; (trustManagers != null)
					&& (i < trustManagers.length); i++) {
				if (trustManagers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) trustManagers[i]).checkClientTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				} else if (trustManagers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustManagers[i])
								.checkClientTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		}
		return false;
	}

	protected boolean verifyCertificatesWithBounds(Object h, SSLiteSession chain, SSLiteSession bound,
			SSLiteAlertException e) {

		if (debug) {
			System.out.println(decode("") + h + "");
		}
		java.security.cert.X509Certificate peerChain[] = toJavaCertificates(chain);
		if (((HandshakeState) h).isClient) {
			for (int i = 0; (trustManagers != null)
					&& (i < trustManagers.length); i++) {
				if (trustManagers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) trustManagers[i]).checkServerTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e2) {
					}
				} else if (trustManagers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustManagers[i])
								.checkServerTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e2) {
					}
				}
			}
		} else {
			for (int i = 0; (trustManagers != null)
					&& (i < trustManagers.length); i++) {
				if (trustManagers[i] instanceof JsseTrustManager) {
					try {
						((JsseTrustManager) trustManagers[i]).checkClientTrusted(
								peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e2) {
					}
				} else if (trustManagers[i] instanceof X509TrustManager) {
					try {
						((X509TrustManager) trustManagers[i])
								.checkClientTrusted(peerChain, authType);
						return true;
					} catch (java.security.cert.CertificateException e2) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Convert an internal peer certificate chain into an java.security.cert.X509Certificate[] for provider interaction.
	 */
	private java.security.cert.X509Certificate[] toJavaCertificates(SSLiteSession chain) {
		java.security.cert.X509Certificate certificates[] = null;
		if (chain != null) {
			int count = 1;
			SSLiteSession current = chain;
			SSLiteSession entry;
			while ((entry = current.getNext()) != null && current != entry) {
				current = entry;
				count++;
			}
			certificates = new java.security.cert.X509Certificate[count];
			try {

				CertificateFactory factory = CertificateFactory.getInstance(decode(""));
				for (int i = 0; i < count; i++) {
					certificates[i] = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(
							chain.getEncoded()));
					chain = chain.getNext();
				}
				return certificates;
			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
			}
		}
		return certificates;
	}

	/**
	 * Map the cipher spec algorithm onto an authentication type name.
	 */
	private String mapAuthType(String algorithm) {
		String type = null;
		if (algorithm.indexOf(decode("")) != -1) {
			type = decode("");
		} else if (algorithm.indexOf(decode("")) != -1) {
			type = decode("");
		} else if (algorithm.indexOf(decode("")) != -1) {
			type = decode("");
		} else if (algorithm.indexOf(decode("")) != -1) {
			type = decode("");
		} else {
			if (debug) {
				System.out.println(decode("") + algorithm);
			}

			type = decode("");
		}
		return type;
	}

	/**
	 * Set the protocol flags for the given mode.
	 */
	private void setModeFlags(int mode) {
		switch (mode) {
		case MODE_NONE:
			primaryProtocolEnabled = true;
			secondaryProtocolEnabled = true;
			additionalProtocolsEnabled = false;
			break;
		case MODE_A:
			primaryProtocolEnabled = true;
			secondaryProtocolEnabled = false;
			additionalProtocolsEnabled = false;
			break;
		case MODE_B:
			primaryProtocolEnabled = true;
			secondaryProtocolEnabled = true;
			additionalProtocolsEnabled = true;
			break;
		case MODE_C:
			primaryProtocolEnabled = false;
			secondaryProtocolEnabled = true;
			additionalProtocolsEnabled = false;
			break;
		case MODE_D:
			primaryProtocolEnabled = false;
			secondaryProtocolEnabled = false;
			additionalProtocolsEnabled = true;
			break;
		}

	}

	/**
	 * Decode a string.
	 * 
	 * @param s
	 *            the string to be decoded
	 * @return the decoded string
	 */
	private static String decode(String s) {
		char string[] = s.toCharArray();
		int length = string.length;
		int i = 0;

		// The first character is always transformed, so an empty string is rejected.
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 14;
				break;
			case 2:
				mask = 48;
				break;
			case 3:
				mask = 87;
				break;
			default:
				mask = 94;
				break;
			}
			string[i] = (char) (string[i] ^ mask);
			i++;
		} while (i < length);

		return new String(string);
	}

}
