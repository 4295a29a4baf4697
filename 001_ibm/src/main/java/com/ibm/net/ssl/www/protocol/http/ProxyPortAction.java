package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the proxy port into the holder, 80 when the property is set
 * but not a number; leaves the holder as it is when the property is unset.
 */
class ProxyPortAction implements PrivilegedAction {
    private final int[] portHolder;

    ProxyPortAction(HttpUrlConnection connection, int[] portHolder) {
        this.portHolder = portHolder;
    }

    public Object run() {
        if (System.getProperty("") != null) {
            portHolder[0] = Integer.getInteger("", 80);
        }
        return null;
    }
}
