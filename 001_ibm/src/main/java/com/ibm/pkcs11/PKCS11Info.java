package com.ibm.pkcs11;

/**
 * General information about a PKCS#11 library.
 */
public class PKCS11Info
	{
	private final int cryptokiVersion;
	private final String manufacturerID;
	private final String libraryDescription;
	private final int libraryVersion;

	/**
	 * @param cryptokiVersion The version of the PKCS#11 interface, major version in the high byte
	 * @param manufacturerID The library's manufacturer
	 * @param libraryDescription The library's description
	 * @param libraryVersion The library's version, major version in the high byte
	 */
	public PKCS11Info(int cryptokiVersion, String manufacturerID, String libraryDescription, int libraryVersion)
		{
		this.cryptokiVersion = cryptokiVersion;
		this.manufacturerID = manufacturerID;
		this.libraryDescription = libraryDescription;
		this.libraryVersion = libraryVersion;
		}

	public String toString()
		{
		return manufacturerID + " " + libraryDescription + " " + PKCS11.versionString(libraryVersion)
			+ " (PKCS#11 " + PKCS11.versionString(cryptokiVersion) + ")";
		}
	} // end of class
