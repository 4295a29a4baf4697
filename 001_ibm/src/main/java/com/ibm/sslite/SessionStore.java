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
		throw new SSLiteAlertException(SSLiteAlertException.REASON_1);
		}

	/**
	 * Open a session from this store.
	 * 
	 * @param session
	 *            The session to open; it must be in state 0
	 */
	public SSLiteSession openSession(SSLiteSession session, String name)
		{
		if ((session.state != 0) || (session.state == 5))
			throw new SSLiteAlertException(SSLiteAlertException.REASON_1);
		session = super.openSession(session, name);
		session.storeFlag = 1;
		return session;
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

		if (objects == null) throw new SSLiteAlertException(SSLiteAlertException.REASON_2);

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
		byte buffer[] = new byte[ 3 * 1024 * sessionCount ];
		byte[] piece = prefix;
		SSLiteEntry[] entries = null;
		int sno = 0, eno = 0, offset = 0, phase = -1;

		while (true)
			{
			int pieceLength = (piece == null ? 0 : piece.length);
			if (((offset + pieceLength) >= buffer.length) || (phase >= sessionCount))
				{
				// grow the buffer, or trim it once all sessions are done
				byte[] resized;
				if (phase < sessionCount) resized = new byte[ buffer.length + (10 * 1024) ];
				else resized = new byte[ offset + pieceLength + 10 ];
				System.arraycopy(buffer, 0, resized, 0, offset);
				buffer = resized;
				}

			if (pieceLength > 0)
				{
				System.arraycopy(piece, 0, buffer, offset, piece.length);
				}
			offset += pieceLength;

			// if sessions not done, do another
			if (sno < sessionCount)
				{
				piece = sessions[ sno++ ].toBytes();
				continue;
				}

			// done with sessions, if no phase, write the 4-byte marker
			if (phase < 0)
				{
				SSLiteCodec.writeInt(SSLiteSerializer.MARKER, buffer, offset);
				offset += 4;
				phase = 0;
				}

			// phase indicates which session's entries we are serializing
			if ((phase >= sessionCount) && ((entries == null) || (eno >= entries.length))) break;

			// get the next entry vector if needed
			if ((entries == null) || (eno >= entries.length))
				{
				piece = null;
				eno = 0;
				entries = sessions[ phase++ ].getEntries();
				}

			// if there is an entry remaining, serialize it
			if ((entries == null) || (eno >= entries.length))
				{
				// need another table/session
				continue;
				}

			// Serialize only open entries!
			piece = (entries[ eno ].open ? entries[ eno ].toBytes() : null);
			eno++;
			}

		buffer[ buffer.length - 8 ] = 49;
		return buffer;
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
