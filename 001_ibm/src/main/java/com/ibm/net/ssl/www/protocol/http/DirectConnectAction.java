package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the connection's own socket to the host, as for an HTTP or HTTPS URL.
 */
class DirectConnectAction implements PrivilegedExceptionAction {
    final HttpUrlConnection connection;
    final String host;
    final int port;

    DirectConnectAction(HttpUrlConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws IOException {
        connection.connect(host, port);
        return null;
    }
}
