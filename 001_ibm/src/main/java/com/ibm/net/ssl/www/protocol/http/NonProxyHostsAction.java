package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property that lists the hosts reached without the proxy.
 */
class NonProxyHostsAction implements PrivilegedAction {
    NonProxyHostsAction(HttpUrlConnection connection) {
    }

    public Object run() {
        return System.getProperty("");
    }
}
