package com.ibm.net.ssl.www.protocol.http;

/**
 * The proxy host and port that a URL connection was made for.
 */
class ConnectionConfig {
    String host;
    int port;

    ConnectionConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    int getDefaultPort() {
        return HttpUrlConnection.DEFAULT_PORT;
    }
}
