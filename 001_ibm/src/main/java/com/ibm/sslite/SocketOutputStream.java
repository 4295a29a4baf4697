package com.ibm.sslite;

import java.io.OutputStream;
import java.io.IOException;

/**
 * An output stream class returned by SSLite sockets.
 */
final class SocketOutputStream extends OutputStream
{
	/*
	 * Used in write(int) in order to only write one byte at a time.
	 */
	private byte singleByte[] = new byte[ 1 ];

	/** The socket parent of this stream. */
	private SSLiteConnection connection;

	SocketOutputStream(SSLiteConnection parent) throws IOException
		{
		connection = parent;
		singleByte = new byte[ 1 ];
		}

	/**
	 * Closes the connection.
	 */
	public void close() throws IOException
		{
        SSLiteConnection conn;
		if ((conn = connection) != null)
			{
		    connection = null;
			conn.closeConnection();
			}
		}

	public void flush() throws IOException
		{
		SSLiteConnection conn;
		if ( (conn = connection) == null ) throw new IOException(decodeString( "" ));
		conn.socketOutput.flush();		
		}

	public synchronized void write(int b) throws IOException
		{
		singleByte[ 0 ] = (byte)b;
		this.write(singleByte, 0, 1);
		}

	public void write(byte[] b) throws IOException
		{
		this.write(b, 0, b.length);
		}

	/**
	 * Writes the given data directly to the underlying stream in pass-through
	 * mode, otherwise as a record of type 23.
	 * 
	 * @param b
	 *            array of data to write
	 * @param offset
	 *            index into b to start writing from
	 * @param len
	 *            amount of data to write
	 */
	public void write(byte[] b, int offset, int len) throws IOException
		{
		SSLiteConnection conn;
		if ( (conn = connection) == null ) throw new IOException(decodeString( "" ));
		if (conn.passThrough)
			{
			conn.socketOutput.write(b, offset, len);
			return;
			}
		conn.writeRecord(23, b, offset, len, 1);		
		}

    // Overridden to do nothing; the stream is only closed explicitly
    protected void finalize()
        {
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
				charArray[ index ] = (char)( currentCharacter ^ 0x2d );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x74 );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x64 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x66 );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x7a );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		}
} // end of final class SocketOutputStream
