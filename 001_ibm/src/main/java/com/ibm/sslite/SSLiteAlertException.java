/*
 * Signals an alert by carrying one of the REASON_ codes in the reason field inherited from
 * SSLiteException. getMessage builds its text from a fixed prefix returned by decodeString3,
 * followed by that code.
 */
package com.ibm.sslite;

/**
 * Exception carrying a numeric alert reason.
 */

public class SSLiteAlertException extends SSLiteException
{
  /**
   * Codes come in three groups, 1–3, 10–15 and 20–26; no values between the groups are defined
   * here.
   */
  public static final int REASON_1 = 1;
  public static final int REASON_2 = 2;
  public static final int REASON_3 = 3;

  public static final int REASON_10 = 10;
  public static final int REASON_11 = 11;
  public static final int REASON_12 = 12;
  public static final int REASON_13 = 13;
  public static final int REASON_14 = 14;
  public static final int REASON_15 = 15;

  public static final int REASON_20 = 20;
  public static final int REASON_21 = 21;
  public static final int REASON_22 = 22;
  public static final int REASON_23 = 23;
  public static final int REASON_24 = 24;
  public static final int REASON_25 = 25;
  public static final int REASON_26 = 26;

  public SSLiteAlertException() {
  }

  public SSLiteAlertException(int r) {
    // Stores the code in the public reason field declared by SSLiteException, so both classes read
    // the same value.
    reason = r;
  }

  public String getMessage()
  {
    // The parent prints the code as unsigned hex, but this prints it in signed decimal, so
    // REASON_21 yields the prefix followed by 21.
    return decodeString3( "" ) + reason;
  }

	// Decodes an obfuscated string literal by XOR with a repeating 5-character key
	private static String decodeString3( String p_encodedString )
		{
		final char[] charArray = p_encodedString.toCharArray();
		final int length = charArray.length;
		int index = 0;
		do
			{
			final char currentCharacter = charArray[ index ];
			// The key byte is chosen by position modulo 5, so index 7 is XORed with 0x1b.
			switch ( index % 5 )
				{
			case 0:
				charArray[ index ] = (char)( currentCharacter ^ 0x42 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x2b );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x1b );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x1c );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x33 );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
}
