package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property that turns keep-alive on or off.
 */
class KeepAlivePropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("");
    }
}
