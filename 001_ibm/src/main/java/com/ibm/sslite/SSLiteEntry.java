package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a session: data kept under a key.
 */
public class SSLiteEntry
{
	/** The name of the session the entry belongs to. */
	final String session;

	final String key;

	final byte[] data;

	/** True while the entry is in use. */
	boolean open;

	public SSLiteEntry(String session, String key, byte[] data)
		{
		this.session = session;
		this.key = key;
		this.data = data;
		}

	/**
	 * Returns the serialized form of the entry: its session's name, its key and its data.
	 */
	public byte[] toBytes()
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(SSLiteSerializer.ENTRY);
			out.writeUTF(session);
			out.writeUTF(key);
			out.writeInt(data.length);
			out.write(data);
			}
		catch (IOException e)
			{
			throw new IllegalStateException(e.getMessage());
			}
		return bytes.toByteArray();
		}

	/**
	 * Reads an entry written by toBytes, after its leading type byte.
	 */
	static SSLiteEntry read(DataInputStream in) throws IOException
		{
		String session = in.readUTF();
		String key = in.readUTF();
		byte[] data = new byte[ in.readInt() ];
		in.readFully(data);
		return new SSLiteEntry(session, key, data);
		}
} // end of class SSLiteEntry
