package com.ibm.sslite;

import java.io.InputStream;
import java.io.IOException;

/**
 * An input stream class returned by SSLite sockets.
 */
final class SocketInputStream extends InputStream
{
    /*
     * Used in read() in order to only read one byte at a time.
     */
    private byte singleByte[];

	/** The socket parent of this stream. */
	private SSLiteConnection connection;


	SocketInputStream(SSLiteConnection parent) throws IOException
		{
		connection = parent;
        singleByte = new byte[ 1 ];
		}

	/**
	 * Read from the stream into the whole buffer.
	 * 
	 * @param b
	 *            A buffer of data
	 */
	public int read(byte[] b) throws IOException
		{
		return (read(b, 0, b.length));
		}

	public synchronized int read() throws IOException
		{
  	    if (read(singleByte, 0, 1) == -1) return -1;
		return (singleByte[ 0 ] & 0x00ff);
		}

	public int read(byte[] b, int offset, int len) throws IOException
		{
		SSLiteConnection conn;
		if ((conn = connection) == null) throw new IOException(decodeString( "" ));
		return (conn.readData(b, offset, len));
		}

	public int available() throws IOException
		{
		SSLiteConnection conn;
		if ((conn = connection) == null) throw new IOException(decodeString( "" ));
		return (conn.availableData());
		}

	/**
	 * Reads and throws away n bytes from the socket
	 * 
	 * @param n
	 *            Number of bytes to skip
	 */
	public synchronized long skip(long n) throws IOException
		{
		long i;
		for (i = 0; i < n && this.read() >= 0; i++);
		return i;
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
				charArray[ index ] = (char)( currentCharacter ^ 0x68 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x1d );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x23 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x1e );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x2a );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
} // end of class
