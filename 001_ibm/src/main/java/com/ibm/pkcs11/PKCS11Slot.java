package com.ibm.pkcs11;

/**
 * A slot of a PKCS#11 library.
 * <p>
 * This constructor is protected so no objects can be created directly
 * from this class; the library's binding supplies the subclass.
 */
public abstract class PKCS11Slot
	{
	protected PKCS11Slot()
		{
		}
	} // end of class
