package com.ibm.pkcs11;

/**
 * An error of a PKCS#11 function, carrying its return code.
 */
public class PKCS11Exception extends RuntimeException
	{
	private final int code;

	public PKCS11Exception(int code)
		{
		super("0x" + Integer.toHexString(code));
		this.code = code;
		}

	/**
	 * Returns the PKCS#11 return code.
	 */
	public int getCode()
		{
		return code;
		}
	} // end of class
