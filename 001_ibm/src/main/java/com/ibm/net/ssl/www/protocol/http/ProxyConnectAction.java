package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;

/**
 * Opens a plain HttpConnection socket to the host, as for a URL of another protocol.
 */
class ProxyConnectAction extends DirectConnectAction {
    ProxyConnectAction(HttpUrlConnection connection, String host, int port) {
        super(connection, host, port);
    }

    public Object run() throws IOException {
        HttpUrlConnection.connectUnproxiedFor(connection, host, port);
        return null;
    }
}
