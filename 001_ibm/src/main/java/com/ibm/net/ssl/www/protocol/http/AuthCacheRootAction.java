package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property whose value ends the default user agent.
 * Its key is one of the part's hidden strings, blank here.
 */
class AuthCacheRootAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("");
    }
}
