/*
 * Connects an SSLiteConnection client over loopback to an SSLiteServerSocket and checks that the
 * accepted socket reads back every byte the client wrote, then sees the end of the stream once the
 * client closes.
 */
package com.ibm.sslite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class SSLiteServerSocketTest
{
	@Test(timeout = 10000)
	public void acceptedSocketReadsWhatTheClientWrites() throws Exception
		{
		SSLiteServerSocket server = new SSLiteServerSocket(0, 1, InetAddress.getLoopbackAddress(), null, null);
		try {
			Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			plain.setSoTimeout(5000);
			Socket client = new SSLiteConnection(plain, true, null, true, null);
			Socket accepted = server.accept();

			// 70000 bytes is more than one record carries (at most 0xffff data bytes), so
			// writeRecord splits it into a 65535-byte record and a 4465-byte record.
			byte[] data = new byte[ 70000 ];
			for (int i = 0; i < data.length; i++)
				data[ i ] = (byte)i;
			OutputStream out = client.getOutputStream();
			out.write(data);
			out.flush();

			DataInputStream in = new DataInputStream(accepted.getInputStream());
			byte[] read = new byte[ data.length ];
			in.readFully(read);
			assertArrayEquals(data, read);

			// The client was built with autoClose true, so closing it also closes the plain
			// socket, and the accepted side then reads -1.
			client.close();
			assertEquals(-1, in.read());
			accepted.close();
			}
		finally
			{
			server.close();
			}
		}
}
