package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property that names the proxy host.
 */
class ProxyHostAction implements PrivilegedAction {
    ProxyHostAction(HttpUrlConnection connection) {
    }

    public Object run() {
        return System.getProperty("");
    }
}
