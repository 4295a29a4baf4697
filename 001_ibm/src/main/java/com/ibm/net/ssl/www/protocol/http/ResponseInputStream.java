package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The response body handed to the caller; closing it settles the
 * connection's pending authentication entries.
 */
class ResponseInputStream extends FilterInputStream {
    private final SslHttpURLConnection connection;

    ResponseInputStream(SslHttpURLConnection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    public void close() throws IOException {
        try {
            super.close();
        } finally {
            SslHttpURLConnection.updateAuthCacheFor(connection, true);
        }
    }
}
