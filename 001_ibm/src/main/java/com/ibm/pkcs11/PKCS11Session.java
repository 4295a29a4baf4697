package com.ibm.pkcs11;

/**
 * A session with a token of a PKCS#11 library, from which its objects come.
 * <p>
 * This constructor is protected so no objects can be created directly
 * from this class; the library's binding supplies the subclass.
 */
public abstract class PKCS11Session
	{
	protected PKCS11Session()
		{
		}
	} // end of class
