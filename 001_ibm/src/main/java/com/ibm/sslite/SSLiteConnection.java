package com.ibm.sslite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An SSLite socket: a connection over an underlying socket that carries its data in records.
 * <p>
 * It has no handshake and no protection of its own: the handler and context it is given are not used,
 * and a record is written as its type in one byte, the length of its data in two bytes, and its data.
 */
public class SSLiteConnection extends Socket
{
	/** The underlying socket's streams. */
	InputStream socketInput;

	OutputStream socketOutput;

	/** True to read and write the underlying streams directly, without records. */
	boolean passThrough;

	private final Socket socket;

	private final boolean autoClose;

	/** Reads the records from socketInput. */
	private final DataInputStream records;

	/** The data left to read in the current record. */
	private int remaining;

	/**
	 * @param socket
	 *            The underlying socket
	 * @param client
	 *            True on the client side
	 * @param autoClose
	 *            True to close the underlying socket with this one
	 */
	public SSLiteConnection(Socket socket, boolean client, SSLiteHandler handler, boolean autoClose,
		Object context) throws IOException
		{
		this.socket = socket;
		this.autoClose = autoClose;
		socketInput = socket.getInputStream();
		socketOutput = socket.getOutputStream();
		records = new DataInputStream(socketInput);
		}

	public InputStream getInputStream() throws IOException
		{
		return new SocketInputStream(this);
		}

	public OutputStream getOutputStream() throws IOException
		{
		return new SocketOutputStream(this);
		}

	public void close() throws IOException
		{
		closeConnection();
		}

	/**
	 * Reads data from the records, or from the underlying stream in pass-through mode.
	 * 
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	int readData(byte[] b, int offset, int len) throws IOException
		{
		synchronized (socketInput)
			{
			if (passThrough) return socketInput.read(b, offset, len);
			if (len == 0) return 0;
			while (remaining == 0)
				{
				if (records.read() < 0) return -1;
				remaining = records.readUnsignedShort();
				}
			int n = records.read(b, offset, Math.min(len, remaining));
			if (n > 0) remaining -= n;
			return n;
			}
		}

	/**
	 * Returns the number of bytes that can be read without blocking.
	 */
	int availableData() throws IOException
		{
		int n = socketInput.available();
		return passThrough ? n : Math.min(n, remaining);
		}

	/**
	 * Writes data as records of the given type.
	 * 
	 * @param flush
	 *            Not 0 to flush the underlying stream afterwards
	 */
	void writeRecord(int type, byte[] b, int offset, int len, int flush) throws IOException
		{
		synchronized (socketOutput)
			{
			while (len > 0)
				{
				int n = Math.min(len, 0xffff);
				socketOutput.write(new byte[] { (byte)type, (byte)(n >> 8), (byte)n });
				socketOutput.write(b, offset, n);
				offset += n;
				len -= n;
				}
			if (flush != 0) socketOutput.flush();
			}
		}

	/**
	 * Closes the connection, and the underlying socket if it closes with it.
	 */
	void closeConnection() throws IOException
		{
		if (autoClose) socket.close();
		}
} // end of class SSLiteConnection
