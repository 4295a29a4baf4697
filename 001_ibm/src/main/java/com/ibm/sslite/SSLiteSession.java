package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A session: its name, its state, its entries, and the peer's certificate chain, of which the session
 * is the first link.
 */
public class SSLiteSession
{
	/** The state of the session: 0 when new. */
	int state;

	/** Set to 1 when a store opens the session. */
	int storeFlag;

	String name;

	/** The encoded certificate of this link of the chain. */
	private final byte[] encoded;

	/** The next link of the chain, or null. */
	private final SSLiteSession next;

	/** The session's entries. */
	final Vector entries = new Vector();

	public SSLiteSession(String name, byte[] encoded, SSLiteSession next)
		{
		this.name = name;
		this.encoded = encoded;
		this.next = next;
		}

	public SSLiteSession getNext()
		{
		return next;
		}

	public byte[] getEncoded()
		{
		return encoded;
		}

	public SSLiteEntry[] getEntries()
		{
		SSLiteEntry[] es = new SSLiteEntry[ entries.size() ];
		entries.copyInto(es);
		return es;
		}

	/**
	 * Returns the serialized form of the session: its name and the encoded certificates of its chain.
	 */
	public byte[] toBytes()
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(SSLiteSerializer.SESSION);
			out.writeUTF(name == null ? "" : name);
			int count = 0;
			for (SSLiteSession s = this; s != null; s = s.next)
				count++;
			out.writeInt(count);
			for (SSLiteSession s = this; s != null; s = s.next)
				{
				out.writeInt(s.encoded.length);
				out.write(s.encoded);
				}
			}
		catch (IOException e)
			{
			throw new IllegalStateException(e.getMessage());
			}
		return bytes.toByteArray();
		}

	/**
	 * Reads a session written by toBytes, after its leading type byte.
	 */
	static SSLiteSession read(DataInputStream in) throws IOException
		{
		String name = in.readUTF();
		byte[][] chain = new byte[ in.readInt() ][];
		for (int i = 0; i < chain.length; i++)
			{
			chain[ i ] = new byte[ in.readInt() ];
			in.readFully(chain[ i ]);
			}
		SSLiteSession session = null;
		for (int i = chain.length - 1; i >= 0; i--)
			session = new SSLiteSession(name, chain[ i ], session);
		return session;
		}
} // end of class SSLiteSession
