/*
 * Decodes an HTTP chunked body read from the source stream. Raw bytes land in lineBuffer, and
 * parseChunks, a state machine over size line, chunk data, chunk CRLF and trailers, moves payload
 * into chunkBuffer and trailer fields into the shared HeaderSet until STATE_DONE. read and
 * available take bytes from chunkBuffer, refilling through fillBlocking or fillAvailable. When the
 * final empty trailer line is parsed, or on close, drainAndRelease calls release on the connection
 * if the body finished without error, and disconnect if it cannot be drained. The public methods
 * synchronize on the stream.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.HeaderSet;

public class ChunkedInputStream extends InputStream implements Drainable {
    // source stream
    private InputStream source;
    /**
     * Gets release or disconnect from drainAndRelease, which then nulls source so the connection
     * is not handed back twice.
     */
    private HttpUrlConnection connection;
    // trailer headers
    private HeaderSet trailers;
    // chunk data
    private int chunkSize;
    private int chunkRead;
    /**
     * Decoded payload waiting for the caller lies between chunkPos and chunkEnd; the array grows
     * when a chunk does not fit.
     */
    private byte chunkBuffer[] = new byte[4096];
    private int chunkPos;
    private int chunkEnd;
    // line buffer (chunk overhead)
    private byte lineBuffer[] = new byte[32];
    /**
     * Unparsed wire bytes lie between linePos and lineEnd; ensureLineCapacity compacts or grows
     * the 32-byte start size.
     */
    private int linePos;
    private int lineEnd;
    // state
    private boolean error;
    private boolean closed;
    static final int STATE_CHUNK_SIZE = 1;
    static final int STATE_CHUNK_DATA = 2;
    static final int STATE_CHUNK_CRLF = 3;
    static final int STATE_TRAILER = 4;
    static final int STATE_DONE = 5;
    /**
     * Starts at STATE_CHUNK_SIZE; STATE_DONE is reached only after the empty line that ends the
     * trailers.
     */
    private int state;

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException(decode("")); //$NON-NLS-N$
        }
    }

    /**
	 * Make sure that the line buffer has room for at least needed more bytes
	 * between linePos (inclusive) and lineEnd (exclusive).
	 */
    private void ensureLineCapacity(int needed) {
        // if the end is too far out, move back to the beginning
        if (lineEnd + needed > lineBuffer.length) {
            // Acts only when the tail lacks room. With 32 bytes, linePos 20, lineEnd 30 and needed
            // 8, the 10 unread bytes move to the front and lineEnd becomes 10; with needed 30 a
            // 40-byte array is allocated instead.
            int lineCount = lineEnd - linePos;
            if (lineCount + needed > lineBuffer.length) {
                // grow to count + needed
                byte[] newBuffer = new byte[lineCount + needed];
                if (lineCount > 0)
                    System.arraycopy(lineBuffer, linePos, newBuffer, 0, lineCount);
                lineBuffer = newBuffer;
            }
            else {
                if (lineCount > 0)
                    System.arraycopy(lineBuffer, linePos, lineBuffer, 0, lineCount);
            }
            lineEnd = lineCount;
            linePos = 0;
        }
    }

    /**
	 * Release the source stream when it has finished reading. If we release the
	 * stream before we are done we must disconnect it.
	 */
    private void drainAndRelease() throws IOException {
        // A null source means release or disconnect has already happened.
        if (source == null)
            return;
        // A finished, error-free body lets the connection be released for reuse. Otherwise one
        // non-blocking drain is tried; if that parses to the end, parseChunks itself calls back
        // here and releases, and only a failed drain disconnects.
        if (!error && state == STATE_DONE) {
            connection.release();
        }
        else if (!drain()) {
            connection.disconnect();
        }
        source = null;
    }

    /**
	 * Read a chunk of data from the source directly into the specified buffer.
	 * This is used to avoid copying reads through our internal chunk buffer.
	 */
    private int readChunkData(byte[] b, int off, int len) throws IOException {
        // Skips chunkBuffer and reads at most the rest of the current chunk into the caller's
        // array: chunkSize 100, chunkRead 90 and len 50 read up to 10 bytes. Reaching the chunk
        // end switches to STATE_CHUNK_CRLF so the next fill expects the CRLF.
        int available = chunkSize - chunkRead;
        int count = available < len ? available : len;
        if (count > 0) {
            int read;
            try {
                read = source.read(b, off, count);
            } catch (IOException e) {
                error = true;
                throw e;
            }
            // Zero bytes or end of stream before the chunk is complete is treated as a broken
            // body.
            if (read > 0) {
                chunkRead += read;
                if (chunkRead >= chunkSize) {
                    state = STATE_CHUNK_CRLF;
                }
                return read;
            }
            else {
                error = true;
                throw new IOException(decode("")); //$NON-NLS-N$
            }
        }
        return 0;
    }

    /**
	 * Parse chunks out from the line buffer.
	 */
    private void parseChunks() throws IOException {
        // Keeps moving through states until one runs out of buffered bytes and returns, or the
        // body is done.
        while (state != STATE_DONE) {
            switch (state) {
            // expecting a chunk header
                case STATE_CHUNK_SIZE: {
                    // Scans for LF; without one the size line is incomplete and the method waits
                    // for more bytes.
                    int end = linePos;
                    while (end < lineEnd) {
                        if (lineBuffer[end] == '\n')
                            break;
                        else
                            ++end;
                    }
                    if (end < lineEnd) {
                        String line = new String(lineBuffer, linePos, end - linePos + 1);
                        // Only the leading hex digits are parsed, so a chunk extension and the
                        // CRLF are ignored: 1a;x=y followed by CRLF gives 26. No digits, or a
                        // value above 7fffffff, makes parseInt fail, which becomes an IOException.
                        int bytePos = 0;
                        while (bytePos < line.length()) {
                            if (Character.digit(line.charAt(bytePos), 16) == -1)
                                break;
                            ++bytePos;
                        }
                        try {
                            chunkSize = Integer.parseInt(line.substring(0, bytePos), 16);
                        } catch (NumberFormatException e) {
                            error = true;
                            throw new IOException(decode("")); //$NON-NLS-N$
                        }
                        linePos = end + 1;
                        chunkRead = 0;
                        // Size 0 marks the last chunk, after which only trailers follow.
                        if (chunkSize > 0)
                            state = STATE_CHUNK_DATA;
                        else
                            state = STATE_TRAILER;
                    }
                    else {
                        // chunk header incomplete
                        return;
                    }
                    break;
                }
                // expecting chunk data
                case STATE_CHUNK_DATA: {
                    // Copies as much of the chunk as is already buffered; a partial chunk returns
                    // and waits for more bytes.
                    if (linePos >= lineEnd)
                        return;
                    int count = chunkSize - chunkRead;
                    int available = lineEnd - linePos;
                    if (count > available) {
                        count = available;
                    }
                    // Makes room by moving unread payload to the front of chunkBuffer or, if that
                    // is not enough, allocating exactly dataCount + count bytes.
                    if (chunkBuffer.length < chunkEnd + count) {
                        int dataCount = chunkEnd - chunkPos;
                        if (chunkBuffer.length < dataCount + count) {
                            byte newBuffer[] = new byte[dataCount + count];
                            System.arraycopy(chunkBuffer, chunkPos, newBuffer, 0, dataCount);
                            chunkBuffer = newBuffer;
                        }
                        else {
                            System.arraycopy(chunkBuffer, chunkPos, chunkBuffer, 0, dataCount);
                        }
                        chunkPos = 0;
                        chunkEnd = dataCount;
                    }
                    System.arraycopy(lineBuffer, linePos, chunkBuffer, chunkEnd, count);
                    linePos += count;
                    chunkEnd += count;
                    chunkRead += count;
                    if (chunkSize - chunkRead <= 0)
                        state = STATE_CHUNK_CRLF;
                    else
                        return;
                    break;
                }
                // expecting a CRLF after a chunk
                case STATE_CHUNK_CRLF: {
                    // Waits until both bytes are present; only CR followed by LF is accepted.
                    if (linePos + 1 < lineEnd) {
                        if (lineBuffer[linePos] != '\r') {
                            error = true;
                            throw new IOException(decode("")); //$NON-NLS-N$
                        }
                        else if (lineBuffer[linePos + 1] != '\n') {
                            error = true;
                            throw new IOException(decode("")); //$NON-NLS-N$
                        }
                        else {
                            linePos += 2;
                            state = STATE_CHUNK_SIZE;
                        }
                    }
                    else {
                        return;
                    }
                    break;
                }
                // expecting a trailer header or CRLF
                case STATE_TRAILER: {
                    // Each trailer line must end in CRLF. A line that is only CRLF ends the body
                    // and releases the connection; other lines split at the first colon into a
                    // trimmed name and value. An LF without a preceding CR is an error.
                    int end = linePos;
                    while (end < lineEnd) {
                        if (lineBuffer[end] == '\n')
                            break;
                        else
                            ++end;
                    }
                    if (end < lineEnd) {
                        if (end == linePos) {
                            error = true;
                            throw new IOException(decode("")); //$NON-NLS-N$
                        }
                        else if (lineBuffer[end - 1] != '\r') {
                            error = true;
                            throw new IOException(decode("")); //$NON-NLS-N$
                        }
                        else if (end == linePos + 1) {
                            state = STATE_DONE;
                            drainAndRelease();
                            return;
                        }
                        String line = new String(lineBuffer, linePos, end - linePos);
                        int colon = line.indexOf(':');
                        if (colon == -1)
                            throw new IOException(decode("")); //$NON-NLS-N$
                        String name = line.substring(0, colon).trim();
                        String value = line.substring(colon + 1, line.length()).trim();
                        trailers.add(name, value);
                        linePos = end + 1;
                    }
                    else {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
	 * Fill upto available bytes without blocking
	 */
    private int fillAvailable() throws IOException {
        // only read available bytes without blocking
        int available = source.available();
        // Reads only what source.available reports, growing lineBuffer to fit, so the call does
        // not block; with nothing available it just reports what chunkBuffer holds.
        if (available > 0) {
            ensureLineCapacity(available);
            int read;
            try {
                read = source.read(lineBuffer, lineEnd, available);
            } catch (IOException e) {
                error = true;
                throw e;
            }
            // End of stream here sets error and returns -1; available() then reports the bytes
            // still buffered.
            if (read < 0) {
                error = true;
                return -1;
            }
            lineEnd += read;
            parseChunks();
        }
        return chunkEnd - chunkPos;
    }

    /**
	 * Fill at least one more byte blocking
	 */
    private int fillBlocking() throws IOException {
        // Loops because a read may deliver only framing bytes and no payload; returns -1 when
        // STATE_DONE is reached with nothing buffered.
        while (state != STATE_DONE) {
            ensureLineCapacity(32);
            int read;
            try {
                read = source.read(lineBuffer, lineEnd, lineBuffer.length - lineEnd);
            } catch (IOException e) {
                error = true;
                throw e;
            }
            // End of stream before STATE_DONE means the body was cut short.
            if (read < 0) {
                error = true;
                throw new IOException(decode("")); //$NON-NLS-N$
            }
            lineEnd += read;
            parseChunks();
            if (chunkEnd > 0) {
                return chunkEnd - chunkPos;
            }
        }
        return -1;
    }

    /**
	 * Fill the input stream.
	 */
    private int fill(boolean block) throws IOException {
        // Nothing more is read once the body is complete.
        if (state == STATE_DONE)
            return -1;
        // An emptied chunkBuffer is rewound to offset 0 so new payload is copied to the front.
        if (chunkPos >= chunkEnd) {
            chunkPos = chunkEnd = 0;
        }
        if (block)
            return fillBlocking();
        else
            return fillAvailable();
    }

    public ChunkedInputStream(InputStream in, HttpUrlConnection connection, HeaderSet trailers) throws IOException {
        this.source = in;
        this.trailers = trailers;
        this.connection = connection;
        state = STATE_CHUNK_SIZE;
    }

    /**
	 * read
	 */
    public synchronized int read() throws IOException {
        checkOpen();
        if (chunkPos >= chunkEnd) {
            if (fill(true) <= 0)
                return -1;
        }
        // Masking keeps the result in 0..255, so byte 0xFF returns 255 and not the end-of-stream
        // value -1.
        return chunkBuffer[chunkPos++] & 0xff;
    }

    /**
	 * read
	 */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return 0;
        // With chunkBuffer empty in the middle of a chunk, bytes go straight to the caller;
        // otherwise a blocking fill decodes more. The copy is limited to what is buffered, so
        // fewer than len bytes can come back.
        int available = chunkEnd - chunkPos;
        if (available <= 0) {
            if (state == STATE_CHUNK_DATA) {
                return readChunkData(b, off, len);
            }
            else {
                available = fill(true);
                if (available < 0)
                    return -1;
            }
        }
        int count = available < len ? available : len;
        System.arraycopy(chunkBuffer, chunkPos, b, off, count);
        chunkPos += count;
        return count;
    }

    /**
	 * available
	 */
    public synchronized int available() throws IOException {
        checkOpen();
        // A non-blocking fill; if it returns -1 because the body is done or the stream ended, the
        // bytes still buffered are reported.
        int available = fill(false);
        if (available < 0)
            return chunkEnd - chunkPos;
        else
            return available;
    }

    /**
	 * close
	 */
    public synchronized void close() throws IOException {
        // A second close does nothing; the connection is released or disconnected before the
        // stream is marked closed.
        if (closed)
            return;
        // read remaining data
        drainAndRelease();
        closed = true;
    }

    /**
	 * Reads what is available without blocking and tells whether the whole
	 * body, trailers included, has been parsed.
	 */
    public synchronized boolean drain() {
        // Returns false once the source is released or an error is recorded; otherwise does one
        // non-blocking fill and succeeds only if that reached STATE_DONE. Exceptions are turned
        // into false.
        if (source == null || error)
            return false;
        try {
            fill(false);
        } catch (Exception e) {
            return false;
        }
        if (error)
            return false;
        else {
            return state == STATE_DONE;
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
                        charArray[i2] ^= 77;
                        break;
                
                case 1:
                        charArray[i2] ^= 36;
                        break;
                
                case 2:
                        charArray[i2] ^= 49;
                        break;
                
                case 3:
                        charArray[i2] ^= 41;
                        break;
                
                case 4:
                        charArray[i2] ^= 39;
                        break;
                }
                i2++;
        } while (i2 < length);
        return new String(charArray);
    }
 
}
