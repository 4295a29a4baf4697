package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads the serialized form of a SessionStore back into its sessions and entries.
 * <p>
 * The form is: a prefix string (SSLiteCodec.stringToBytes), the sessions, the marker 41344 in four
 * bytes, the entries, and a trailer whose first byte is 0. Each session and entry starts with a byte
 * that tells its kind.
 */
public final class SSLiteSerializer
{
	/** The first byte of a serialized session. */
	static final int SESSION = 1;

	/** The first byte of a serialized entry. */
	static final int ENTRY = 2;

	/** The marker between the sessions and the entries. */
	static final int MARKER = 41344;

	private SSLiteSerializer()
		{
		}

	/**
	 * Returns the sessions and entries of a serialized store, or null if the form is broken.
	 */
	public static Object[] deserialize(byte[] ser)
		{
		if (ser == null) return null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ser));
		Vector objects = new Vector();
		try {
			in.readUTF();
			while (true)
				{
				in.mark(4);
				if (in.readInt() == MARKER) break;
				in.reset();
				if (in.readUnsignedByte() != SESSION) return null;
				objects.addElement(SSLiteSession.read(in));
				}
			while (in.readUnsignedByte() == ENTRY)
				objects.addElement(SSLiteEntry.read(in));
			}
		catch (IOException e)
			{
			return null;
			}
		Object[] result = new Object[ objects.size() ];
		objects.copyInto(result);
		return result;
		}
} // end of class SSLiteSerializer
