/*
 * Reads a response body of known length on top of FixedLengthInputStream and decides on close
 * whether the connection can be reused. close skips an unread rest that is already available and
 * releases the connection; if the rest is not available it disconnects. drain can pull the whole
 * rest into memory early, after which reads come from that copy and close does not release again.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpFixedLengthStream extends FixedLengthInputStream implements Drainable {

	HttpUrlConnection connection;
	boolean buffered = false; // set once the rest of the body has been read into memory

	public HttpFixedLengthStream(InputStream in, ConnectionInfo info,
			HttpUrlConnection connection) {
		super(in, info);
		this.connection = connection;
	}

	public void close() throws IOException {
		try {
			if (this.contentLength > this.bytesRead) { // we haven't reached the end of the
										// response

				long remaining = this.contentLength - this.bytesRead;
				// Skipping only when the whole rest is available avoids blocking on a slow peer;
				// otherwise the connection is dropped.
				if (remaining <= this.available()) {
					long skipped = 0;
					for (; skipped < remaining; remaining -= skipped, skipped = this.skip(remaining))
						;

				} else
					connection.disconnect();
			}

			if (!super.closed && !buffered)
				connection.release();

		} finally {
			// Runs even if skip or release throws, so the registry entry and the stream and
			// connection references are always dropped.
			ConnectionRegistry.instance.remove(registryKey);
			in = null;
			connection = null;
			closed = true;
		}
	}

	public boolean markSupported() {
		return false;
	}

	public void mark(int i) {
	}

	public void reset() throws IOException {
		throw new IOException(
				decode(""));//$NON-NLS-N$
	}

	/**
	 * Succeeds only when the whole remainder is already available. It is read with readFully and
	 * swapped in as a ByteArrayInputStream, and buffered is set so close skips release. A closed
	 * or fully read stream gives false, as does an IOException.
	 */
	public synchronized boolean drain() {
		try {
			if (this.closed || this.bytesRead >= this.contentLength)
				return false;
			if (this.in.available() < this.contentLength - this.bytesRead)
				return false;
			byte remaining[] = new byte[this.contentLength - this.bytesRead];
			DataInputStream dataIn = new DataInputStream(in);
			dataIn.readFully(remaining);
			in = new ByteArrayInputStream(remaining);
			buffered = true;
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	 
    private static String decode(String s) {
        // XOR each character with a five-character key
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        int i2 = 0;
        do {
                // The key position repeats with the index modulo 5.
                switch (i2 % 5) {
                
                case 0:
                        charArray[i2] ^= 31;
                        break;
                
                case 1:
                        charArray[i2] ^= 31;
                        break;
                
                case 2:
                        charArray[i2] ^= 101;
                        break;
                
                case 3:
                        charArray[i2] ^= 103;
                        break;
                
                case 4:
                        charArray[i2] ^= 68;
                        break;
                }
                i2++;
        } while (i2 < length);
        return new String(charArray);
    }
}
