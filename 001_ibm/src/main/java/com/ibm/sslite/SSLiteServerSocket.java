package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The ServerSocket class for the SSLite implementation.
 * <p>
 * Accepted connections are wrapped in SSLite sockets that use the handler
 * and context given to this server socket.
 *  
 */
public class SSLiteServerSocket extends ServerSocket
{
	private SSLiteHandler handler;

	private Object context;

	public SSLiteServerSocket(int port, SSLiteHandler handler, Object context)
		throws IOException
		{
		super(port);
		this.handler = handler;
		this.context = context;
		}

	public SSLiteServerSocket(
		int port,
		int backlog,
		InetAddress addr,
		SSLiteHandler handler,
		Object context)
		throws IOException
		{
		super(port, backlog, addr);
		this.handler = handler;
		this.context = context;
		}

	public SSLiteServerSocket(
		int port,
		int backlog,
		SSLiteHandler handler,
		Object context)
		throws IOException
		{
		super(port, backlog);
		this.handler = handler;
		this.context = context;
		}

	public Socket accept() throws IOException
		{
		return (new SSLiteConnection(super.accept(), false, handler, true, context));
		}

	/**
	 * Returns a reference to the handler for the sockets obtained from
	 * this server socket.
	 * 
	 * @return The handler given to the sockets
	 */
	public SSLiteHandler getHandler()
		{
		return handler;
		}
	/**
	 * Returns a reference to the context for the sockets obtained from
	 * this server socket.
	 * 
	 * @return The context given to the sockets
	 */
	public Object getContext()
		{
		return context;
		}


	public String toString()
		{
		return (decodeString( "" ) + super.toString() + "");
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
				charArray[ index ] = (char)( currentCharacter ^ 0x59 );
				break;
			case 1:
				charArray[ index ] = (char)( currentCharacter ^ 0x69 );
				break;
			case 2:
				charArray[ index ] = (char)( currentCharacter ^ 0x51 );
				break;
			case 3:
				charArray[ index ] = (char)( currentCharacter ^ 0x2a );
				break;
			default:
				charArray[ index ] = (char)( currentCharacter ^ 0x32 );
				break;
				}
			index++;
			}
		while ( index < length );

		return new String( charArray );
		} 
} // end of class SSLiteServerSocket
