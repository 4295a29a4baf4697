package com.ibm.pkcs11;

/**
 * An object used to access PKCS#11 functions.
 * <p>
 * This constructor is protected so no objects can be created directly
 * from this class; a subclass must be instantiated instead.
 *
 */
public abstract class PKCS11
{
	protected PKCS11()
		{
		}

	public abstract PKCS11Info getInfo() throws PKCS11Exception;

	public void libInitialize() throws PKCS11Exception
		{
		}

	public void libFinalize() throws PKCS11Exception
		{
		}

	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

	public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception
		{
		PKCS11Slot[] slots = getSlotList( true );
		return (slots.length > 0) ? slots[ 0 ] : null;
		}

	public abstract PKCS11Slot waitForSlotEvent(boolean blocking) throws PKCS11Exception;
	
	public String toString()
		{
		try {
			return getInfo().toString();
			}
		catch ( PKCS11Exception e )
			{ throw new RuntimeException( e.toString() ); }
		}

	protected void finalize()
		{
		try {
			this.libFinalize();
		} catch (Throwable e) {
		}
		}


	/**
	 * Returns list of PKCS#11 flags set in a String containing an array of
	 * masks and string names.
	 * 
	 * @param flags The flags to convert
	 * @param masks The mask values
	 * @param names The names to use (should be same length as masks)
	 * @param separator The separator between flags
	 * @return Flags combined into a string
	 */
	 
	static String flagsToString(int flags, int[] masks, String[] names, String separator)
		{
		if (flags == 0) return decodeString( "" );
		StringBuffer str = new StringBuffer(64);
		String sep = "";
		for (int i = 0; i < masks.length; i++)
			if ((flags & masks[i]) != 0)
				{
				str.append(sep).append(names[i]);
				flags = flags & (~masks[i]);
				sep = separator;
				}
		if (flags != 0) {
			str.append(sep).append(decodeString( "" )).append(Integer.toString(flags,16));
		}
		
		return str.toString();
		}
	/**
	 * Converts a PKCS#11 version number to a String
	 */
	static String versionString(int version)
		{
		StringBuffer str = new StringBuffer();
		int major = version >> 8;
		int minor = version & 0xFF;
		str.append(major);
		str.append(".");
		str.append(minor / 10);
		if (minor % 10 != 0) str.append(minor % 10);
		return str.toString();
		}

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
				charArray[ index ] = (char)( currentCharacter ^ 0x7d );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x6a );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x34 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x21 );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x5e );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
} // end of class
