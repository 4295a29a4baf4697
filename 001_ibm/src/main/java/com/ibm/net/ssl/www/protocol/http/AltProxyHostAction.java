package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the other property that may name the proxy host.
 */
class AltProxyHostAction implements PrivilegedAction {
    AltProxyHostAction(HttpUrlConnection connection) {
    }

    public Object run() {
        return System.getProperty("");
    }
}
