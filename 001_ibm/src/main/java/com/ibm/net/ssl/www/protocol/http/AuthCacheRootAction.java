package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property whose value ends the default user agent.
 */
class AuthCacheRootAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("");
    }
}
