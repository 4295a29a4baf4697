/*
 * Unchecked exception holding an int reason code, normally one of the ERROR_CODE_ constants.
 * getMessage appends that code in hexadecimal to a fixed prefix returned by decodeString.
 * SSLiteAlertException extends this class and reuses the same reason field.
 */
package com.ibm.sslite;

/**
 * Runtime exception carrying a numeric reason code.
 */

public class SSLiteException extends RuntimeException
{
  // Reason codes
  public static final int ERROR_CODE_01 = -2147483627;

  /**
   * Every code here is a negative int with the sign bit set, just above Integer.MIN_VALUE.
   */
  public static final int ERROR_CODE_02 = -2147483647;

  public static final int ERROR_CODE_03 = -2147483646;

  public static final int ERROR_CODE_04 = -2147483645;

  public static final int ERROR_CODE_05 = -2147483640;

  public static final int ERROR_CODE_06 = -2147483643;

  public static final int ERROR_CODE_07 = -2147483626;

  public static final int ERROR_CODE_08 = -2147483625;

  public static final int ERROR_CODE_09 = -2147483636;

  public static final int ERROR_CODE_10 = -2147483624;
		  
  public static final int ERROR_CODE_11 = -2147483623;

  /**
   * Public and mutable; the no-argument constructor leaves it at 0.
   */
  public int reason;

  public SSLiteException() {
  }

  public SSLiteException(int r) {
    reason = r;
  }

  public String getMessage()
  {
    // Masking with 0xFFFFFFFFL widens the int without sign extension, so ERROR_CODE_02
    // (-2147483647) prints as 80000001 rather than as a negative number.
    return decodeString( "" ) + Long.toString(reason & 0x00000000FFFFFFFFL, 16);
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
			// The key byte depends only on index modulo 5; because XOR undoes itself, running the
			// method twice gives back the input.
			switch ( index % 5 )
				{
			case 0:
				charArray[ index ] = (char)( currentCharacter ^ 0x60 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x3d );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x2d );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x21 );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x07 );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
}
