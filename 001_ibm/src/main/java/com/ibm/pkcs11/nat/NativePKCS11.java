package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;

/**
 * A class used to access a PKCS#11 library on the system via JNI.
 *
 */

public class NativePKCS11 extends PKCS11
	{
	protected long functionList; // native handle of the loaded library's function list

	/**
	 * This constructor is protected so no object can be created from this class
	 * directly. A function list must be loaded and passed to this constructor.
	 */
	 
	protected NativePKCS11(long functionList)
		{
		System.loadLibrary( decodeString( "" ) );
		this.functionList = functionList;
		}


	/**
	 * Load the PKCS#11 library into memory.
	 * 
	 * @param filename The name of the PKCS#11 library to load
	 * @throws UnsatisfiedLinkError
	 *             if the library cannot be found or loaded
	 */
	public NativePKCS11(String filename)
		{
		System.loadLibrary( decodeString( "" ) );
		functionList = loadPKCS11Library(filename);
		}

 

	public native PKCS11Info getInfo() throws PKCS11Exception;

	public native void libInitialize() throws PKCS11Exception;
	public native void libFinalize() throws PKCS11Exception;

	 
	public native PKCS11Slot[] getSlotList(boolean tokenPresent)
		throws PKCS11Exception;

	public native PKCS11Slot waitForSlotEvent(boolean blocking)
		throws PKCS11Exception;
		
	protected static native long loadPKCS11Library(String filename)
		throws PKCS11Exception;

	// Decodes an obfuscated string literal by XOR with a repeating 5-character key
	private static String decodeString( String p_encodedString )
		{
		final char[] charArray = p_encodedString.toCharArray();
		final int length = charArray.length;
		int index = 0;
		do
			{
			final char currentCharacter = charArray[ index ];
			switch ( index % 5 )
				{
			case 0:
				charArray[ index ] = (char)( currentCharacter ^ 0x49 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x26 );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x05 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x18 );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x72 );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
} // end of class
