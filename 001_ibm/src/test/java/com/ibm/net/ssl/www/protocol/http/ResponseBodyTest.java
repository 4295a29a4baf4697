package com.ibm.net.ssl.www.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import com.ibm.net.ssl.www.protocol.https.HeaderSet;

/**
 * The response body streams that HttpUrlConnection.readResponse puts over
 * the socket. HttpUrlConnection itself cannot load (its hidden strings are
 * blank), so the streams get no connection: the tests stay off the paths
 * that hand the connection back.
 */
public class ResponseBodyTest {

    private static byte[] bytes(String s) throws IOException {
        return s.getBytes("ISO-8859-1");
    }

    private static String read(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[count];
        int done = 0;
        while (done < count) {
            int n = in.read(buffer, done, count - done);
            if (n <= 0)
                break;
            done += n;
        }
        return new String(buffer, 0, done, "ISO-8859-1");
    }

    @Test
    public void chunkedBodyIsDecodedWhenTheSocketGivesFewBytesAtATime() throws IOException {
        InputStream socket = new FilterInputStream(new ByteArrayInputStream(
                bytes("4\r\nWiki\r\n5;name=value\r\npedia\r\nE\r\n in\r\n\r\nchunks.\r\n"))) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, len < 2 ? len : 2);
            }
        };
        ChunkedInputStream body = new ChunkedInputStream(socket, null, new HeaderSet());

        assertEquals("Wikipedia in\r\n\r\nchunks.", read(body, 23));
    }

    private static HttpFixedLengthStream body(InputStream socket) {
        ConnectionInfo info = new ConnectionInfo("/index.html", null);
        info.setRange(0, 11);
        return new HttpFixedLengthStream(socket, info, null);
    }

    @Test
    public void fixedLengthBodyEndsAtItsLengthAndDrainTakesInOnlyItsRest() throws IOException {
        // the next response stays on the socket for the kept-alive connection
        ByteArrayInputStream socket = new ByteArrayInputStream(bytes("hello worldHTTP/1.1 200 OK"));
        assertEquals("hello world", read(body(socket), 100));
        assertEquals("HTTP/1.1 200 OK", read(socket, 100));

        socket = new ByteArrayInputStream(bytes("hello worldHTTP/1.1 200 OK"));
        HttpFixedLengthStream body = body(socket);
        assertEquals("hello", read(body, 5));
        assertTrue(body.drain());
        assertEquals("HTTP/1.1 200 OK", read(socket, 100));
        assertEquals(" world", read(body, 100));
        assertEquals(-1, body.read());
        body.close();

        // the rest of the body has not come yet
        assertFalse(body(new ByteArrayInputStream(bytes("hel"))).drain());
    }
}
