package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes strings and numbers into the byte form that SSLiteSerializer reads.
 */
public final class SSLiteCodec
{
	private SSLiteCodec()
		{
		}

	/**
	 * Returns a string as its length in two bytes followed by its characters in modified UTF-8
	 * (the form of DataOutput.writeUTF).
	 */
	public static byte[] stringToBytes(String s)
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(s);
			}
		catch (IOException e)
			{
			throw new IllegalArgumentException(e.getMessage());
			}
		return bytes.toByteArray();
		}

	/**
	 * Writes an int into four bytes, high byte first.
	 */
	public static void writeInt(int value, byte[] b, int offset)
		{
		b[ offset ] = (byte)(value >>> 24);
		b[ offset + 1 ] = (byte)(value >>> 16);
		b[ offset + 2 ] = (byte)(value >>> 8);
		b[ offset + 3 ] = (byte)value;
		}
} // end of class SSLiteCodec
