package com.ibm.sslite;

/**
 * A protocol handler whose sessions and entries can be serialized to a byte
 * array and restored from one.
 */
public class SessionStore extends ProtocolHandler
{
	private static final byte[] prefix = SSLiteCodec.stringToBytes(decodeString( "" ));

	/**
	 * Rejects every update of a key.
	 */
	public void rejectUpdate(String key, byte[] oldData, byte[] newData)
		{
		throw new SSLiteAlertException(1);
		}

	/**
	 * Open a session from this store.
	 * 
	 * @param store
	 *            The session to open; it must be in state 0
	 */
	public SSLiteSession openSession(SSLiteSession store, String name)
		{
		if ((store.state != 0) || (store.state == 5))
			throw new SSLiteAlertException(1);
		store = super.openSession(store, name);
		store.storeFlag = 1;
		return store;
		}

	/**
	 * Restores this handler with the values from the serialized form.
	 * 
	 * @param ser
	 *            serialized form
	 */
	public synchronized void restore(byte[] ser)
		throws SSLiteAlertException
		{
		Object[] objects = SSLiteSerializer.deserialize(ser);

		if (objects == null) throw new SSLiteAlertException(2);

		// Create the sessions before doing any entries
		for (int i = 0, sz = objects.length; i < sz; i++)
			{
			Object o;
			if ((o = objects[i]) == null) continue;
			if (o instanceof SSLiteSession)
				this.registerSession(openSession((SSLiteSession)o, null), 1);
			}

		// Now do the entries
		for (int i = 0, sz = objects.length; i < sz; i++)
			{
			Object o;
			if ((o = objects[i]) == null) continue;
			if (o instanceof SSLiteEntry)
				try {
					this.putEntry((SSLiteEntry)o, true);
					}
				catch (SSLiteAlertException sae)
					{
					// ignore entries that are rejected
					}
			}
		}

	/**
	 * Return a serialized form of this store.
	 */
	public synchronized byte[] serialize() throws SSLiteAlertException
		{
		byte bs[] = new byte[ 3 * 1024 * sessionCount ];
		byte[] p = prefix;
		SSLiteEntry[] es = null;
		int sno = 0, eno = 0, offset = 0, phase = -1;

		while (true)
			{
			int plen = (p == null ? 0 : p.length);
			if (((offset + plen) >= bs.length) || (phase >= sessionCount))
				{
				// grow the buffer, or trim it once all sessions are done
				byte[] resized;
				if (phase < sessionCount) resized = new byte[ bs.length + (10 * 1024) ];
				else resized = new byte[ offset + plen + 10 ];
				System.arraycopy(bs, 0, resized, 0, offset);
				bs = resized;
				}

			if (plen > 0)
				{
				System.arraycopy(p, 0, bs, offset, p.length);
				}
			offset += plen;

			// if sessions not done, do another
			if (sno < sessionCount)
				{
				p = sessions[ sno++ ].toBytes();
				continue;
				}

			// done with sessions, if no phase, write the 4-byte marker
			if (phase < 0)
				{
				SSLiteCodec.writeInt(41344, bs, offset);
				offset += 4;
				phase = 0;
				}

			// phase indicates which session's entries we are serializing
			if ((phase >= sessionCount) && ((es == null) || (eno >= es.length))) break;

			// get the next entry vector if needed
			if ((es == null) || (eno >= es.length))
				{
				p = null;
				eno = 0;
				es = sessions[ phase++ ].getEntries();
				}

			// if there is an entry remaining, serialize it
			if ((es == null) || (eno >= es.length))
				{
				// need another table/session
				continue;
				}

			// Serialize only open entries!
			p = (es[ eno ].open ? es[ eno ].toBytes() : null);
			eno++;
			}

		bs[ bs.length - 8 ] = 49;
		return bs;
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
				charArray[ index ] = (char)( currentCharacter ^ 0x13 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x59 );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x68 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x2b );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x54 );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 

} // end of class SessionStore
