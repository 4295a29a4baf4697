package com.ibm.sslite;

/**
 * A certificate record read in the handshake.
 */
public class SSLiteRecord
{
	/** The algorithm of the certificate's key. */
	private final String algorithm;

	public SSLiteRecord(String algorithm)
		{
		this.algorithm = algorithm;
		}

	public String getAlgorithm()
		{
		return algorithm;
		}
} // end of class SSLiteRecord
