/*
 * Wraps the connection's stream so that a caller reading to the end stops where this response's
 * body stops. Each successful read or skip adds to bytesRead and reports the new position against
 * contentLength through registryKey.setRange. Closing marks the stream closed, takes its entry out
 * of ConnectionRegistry and closes the wrapped stream, once only.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of known length: reads no further than the length given
 * in its registry entry and counts the bytes read into that entry.
 */
public class FixedLengthInputStream extends FilterInputStream {
    protected ConnectionInfo registryKey;
    protected int contentLength;
    protected int bytesRead;
    protected boolean closed;

    public FixedLengthInputStream(InputStream in, ConnectionInfo info) {
        super(in);
        registryKey = info;
        contentLength = info.firstSize;
    }

    /**
     * The cast keeps the count exact because every caller passes at most contentLength -
     * bytesRead.
     */
    private void count(long n) {
        bytesRead += (int) n;
        registryKey.setRange(bytesRead, contentLength);
    }

    public int read() throws IOException {
        // Past the length, -1 comes back without touching the wrapped stream, so bytes after this
        // body stay unread on the connection.
        if (closed || bytesRead >= contentLength)
            return -1;
        int b = in.read();
        if (b != -1)
            count(1);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int remaining = contentLength - bytesRead;
        if (closed || remaining <= 0)
            return -1;
        // With contentLength 100, bytesRead 90 and len 50, only 10 bytes are asked for.
        int n = in.read(b, off, len < remaining ? len : remaining);
        if (n > 0)
            count(n);
        return n;
    }

    public long skip(long n) throws IOException {
        int remaining = contentLength - bytesRead;
        if (closed || remaining <= 0)
            return 0;
        long skipped = in.skip(n < remaining ? n : remaining);
        count(skipped);
        return skipped;
    }

    public int available() throws IOException {
        if (closed)
            return 0;
        int available = in.available();
        int remaining = contentLength - bytesRead;
        return available < remaining ? available : remaining;
    }

    public void close() throws IOException {
        if (closed)
            return;
        // Set first, so a second close returns at once and never removes or closes twice.
        closed = true;
        ConnectionRegistry.instance.remove(registryKey);
        in.close();
    }
}
