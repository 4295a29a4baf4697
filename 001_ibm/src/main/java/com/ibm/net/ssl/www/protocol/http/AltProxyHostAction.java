package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the other property that may name the proxy host.
 * Its key is one of the part's hidden strings, blank here.
 */
class AltProxyHostAction implements PrivilegedAction {
    AltProxyHostAction(HttpUrlConnection connection) {
    }

    public Object run() {
        return System.getProperty("");
    }
}
