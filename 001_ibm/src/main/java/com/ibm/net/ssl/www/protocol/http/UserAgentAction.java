package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the property that names the user agent.
 */
class UserAgentAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("");
    }
}
