package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a plain socket to the connection's proxy; the SSL socket is layered
 * over it once the tunnel is made.
 */
class ProxySocketAction implements PrivilegedExceptionAction {
    private final HttpsConnection connection;

    ProxySocketAction(HttpsConnection connection) {
        this.connection = connection;
    }

    public Object run() throws IOException {
        return new Socket(HttpsConnection.proxyHostOf(connection), HttpsConnection.proxyPortOf(connection));
    }
}
